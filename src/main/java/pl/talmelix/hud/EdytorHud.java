/*
 * Shows a non-pausing overlay that frames every HUD element drawn in the last moments and lets the
 * user rearrange them. A left drag moves an element and snaps it to margins or the screen centre.
 * Dragging the corner handle or scrolling changes its scale, a right click resets one element, and
 * a button resets all of them. Window pixels are divided by Rysuj.SKALA so the cursor and
 * HudUklad.prostokat rectangles share units. A click sets ciagniety or skalowany, mouseDragged
 * acts on it, and mouseReleased clears it and saves the config.
 */
package pl.talmelix.hud;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.ping.Rysuj;

/**
 * Edytor HUD-a — przeciągasz elementy tam, gdzie mają stać.
 *
 * <p>Ekran nie pauzuje gry i tylko lekko ją przyciemnia. Każdy widoczny
 * element dostaje dookoła ramkę; element pod kursorem — podpis i uchwyt
 * do zmiany skali.
 *
 * <p>Pozycje zapisywane są w ułamkach ekranu, nie w pikselach.
 */
public final class EdytorHud extends Screen {

    private static final int OBRYS = 0x66FFFFFF;
    private static final int OBRYS_AKTYWNY = 0xFFF2C94C;
    private static final int ETYKIETA_TLO = 0xE60D1016;
    private static final int PROWADNICA = 0xAAF2C94C;

    private static final int TEKST = 0xFFE8ECF1;
    private static final int DRUGI = 0xFF8B93A1;

    /** Odstęp od krawędzi ekranu, do którego element się przyciąga. */
    private static final int MARGINES = 16;
    /** Odległość, z jakiej element „przykleja się” do krawędzi lub środka. */
    private static final int PRZYCIAGANIE = 10;
    /**
     * Screen shown again by onClose.
     */
    private final Screen poprzedni;

    /** Element, który ciągnę, i gdzie go chwyciłem. */
    private HudUklad.Element ciagniety;
    /**
     * Element whose scale handle is being dragged. skX and skY hold its top-left corner and skW
     * and skH its size at scale 1.0, all fixed at the click so every drag step scales from the
     * same base.
     */
    private HudUklad.Element skalowany;
    private float skX, skY, skW, skH;
    private static final int UCHWYT = 14;
    /**
     * Offset from the element's top-left corner to the cursor at the press, so the element moves
     * with the cursor instead of snapping its corner under it.
     */
    private float chwytX, chwytY;
    /** Linia, do której element został przyciągnięty (NaN = brak). */
    private float prowadnicaX = Float.NaN, prowadnicaY = Float.NaN;

    /** Kursor myszy w jednostkach układu HUD-a. */
    private float mx, my;

    /** Przycisk „przywróć wszystko” — null, gdy nie jest rysowany. */
    private float[] przycisk;

    public EdytorHud(Screen poprzedni) {
        super(Component.literal("HUD"));
        this.poprzedni = poprzedni;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the editor instead of pausing.
        return false;
    }

    /** Lekkie przyciemnienie — gra ma zostać czytelna. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, this.width, this.height, 0x40000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int myszX, int myszY, float delta) {
        // Ten sam układ co przy rysowaniu HUD-a — mysz liczona w jego jednostkach,
        // nie w pikselach okna.
        mx = myszX / Rysuj.SKALA;
        // Refreshed every frame in HUD units, the same units as the rectangles from
        // HudUklad.prostokat and as the hover test on the reset button.
        my = myszY / Rysuj.SKALA;
        float w = this.width / Rysuj.SKALA, h = this.height / Rysuj.SKALA;
        Font font = this.font;

        // All drawing for this frame sits between Rysuj.start and Rysuj.koniec, in HUD units.
        Rysuj.start(g);

        // Linie prowadzące rysowane pod elementami.
        if (ciagniety != null) {
            // Guides are drawn only while dragging; NaN means no snap on that axis. Each guide is
            // a bar 2 units thick across the whole screen.
            if (!Float.isNaN(prowadnicaX))
                g.fill(Math.round(prowadnicaX), 0, Math.round(prowadnicaX) + 2, Math.round(h), PROWADNICA);
            if (!Float.isNaN(prowadnicaY))
                g.fill(0, Math.round(prowadnicaY), Math.round(w), Math.round(prowadnicaY) + 2, PROWADNICA);
        }

        // Aktywny: skalowany, potem ciągnięty, a w końcu ten pod kursorem.
        HudUklad.Element nad = pod(mx, my);
        // The element being scaled or dragged keeps the highlight even after the cursor leaves it.
        HudUklad.Element aktywny = skalowany != null ? skalowany : (ciagniety != null ? ciagniety : nad);

        // Każdy widoczny element dostaje dookoła ramkę.
        for (HudUklad.Element e : HudUklad.Element.values()) {
            // A null rectangle means the element was not drawn within the last 150 ms, so it gets
            // no frame.
            float[] r = HudUklad.prostokat(e);
            if (r == null || e == aktywny) continue; // aktywny rysowany osobno
            // Frames sit 4 units outside the rectangle on every side, hence −4 on the position and
            // +8 on the size.
            Rysuj.ramka(g, Math.round(r[0]) - 4, Math.round(r[1]) - 4,
                    Math.round(r[2]) + 8, Math.round(r[3]) + 8, 2, OBRYS);
        }

        /* Aktywny dostaje rozjaśnione wnętrze, złoty obrys, uchwyt skali w rogu
           i podpis z nazwą. */
        float[] r = aktywny == null ? null : HudUklad.prostokat(aktywny);
        if (r != null) {
            int x = Math.round(r[0]) - 4, y = Math.round(r[1]) - 4;
            // Same 4-unit padding as the plain frames, tinted inside and then outlined.
            int fw = Math.round(r[2]) + 8, fh = Math.round(r[3]) + 8;
            g.fill(x, y, x + fw, y + fh, 0x1AF2C94C);
            Rysuj.ramka(g, x, y, fw, fh, 2, OBRYS_AKTYWNY);
            // Uchwyt zmiany skali — kwadrat z ciemnym środkiem.
            float[] u = uchwyt(r);
            // Handle square of side UCHWYT at the position from uchwyt, with a dark inner square
            // inset by 4 units.
            g.fill(Math.round(u[0]), Math.round(u[1]), Math.round(u[0] + UCHWYT), Math.round(u[1] + UCHWYT), OBRYS_AKTYWNY);
            g.fill(Math.round(u[0] + 4), Math.round(u[1] + 4), Math.round(u[0] + UCHWYT - 4), Math.round(u[1] + UCHWYT - 4), 0xFF1A1405);
            /* Podpis nad obrysem, a gdy element jest u samej góry ekranu — pod nim. */
            /* Procent skali pokazywany tylko, gdy różny od 100%. */
            int proc = Math.round(HudUklad.skala(aktywny) * 100);
            // Label is the name, then the percentage when not 100 (a scale of 1.25 shows 125%),
            // then the default marker when there is no stored position and the scale is 100.
            Component n = Component.literal(aktywny.nazwa()
                    + (proc != 100 ? " · " + proc + "%" : "")
                    + (!HudUklad.wlasna(aktywny) && proc == 100 ? " · " + Jezyk.t("edytor.domyslne") : ""));
            float nw = Rysuj.szerokosc(font, n, 1.0f) + 16;
            // Sits 26 units above the frame when that stays on screen, otherwise 4 units below it.
            float ny = (y - 26 >= 0) ? y - 26 : y + fh + 4;
            // Shifted left when needed so the label's right edge stays on screen.
            float nx = Math.min(x, w - nw);
            g.fill(Math.round(nx), Math.round(ny), Math.round(nx + nw), Math.round(ny + 22), ETYKIETA_TLO);
            Rysuj.tekstL(g, font, n, nx + 8, ny + 3, 1.0f, OBRYS_AKTYWNY);
        }

        // Podpowiedź i przycisk resetu — tylko gdy nic nie jest ciągnięte ani skalowane.
        przycisk = null;
        // przycisk was reset just above, so mouseClicked hits the reset button only if it was
        // drawn in the last frame.
        if (ciagniety == null && skalowany == null) {
            String podpowiedz = Jezyk.t("edytor.pomoc");
            String reset = Jezyk.t("edytor.reset_wszystko");
            Component cp = Component.literal(podpowiedz);
            Component cr = Component.literal(reset).withStyle(ChatFormatting.BOLD);
            float pw = Rysuj.szerokosc(font, cp, 1.0f);
            float rw = Rysuj.szerokosc(font, cr, 1.0f) + 24;
            // Panel width is the hint text plus the button plus fixed padding.
            float sz = pw + 24 + 12 + rw + 12;
            // Centred horizontally, 40 units below the vertical middle, and rounded to whole
            // units.
            float px = Math.round(w / 2f - sz / 2f);
            float py = Math.round(h * 0.5f + 40);
            Rysuj.sprite(g, "panel", px, py, sz, 46, 0xEB0D1016);
            Rysuj.sprite(g, "panel_obrys", px, py, sz, 46, 0x40F2C94C);
            Rysuj.tekstL(g, font, cp, px + 14, py + 14, 1.0f, DRUGI);
            float bx = px + 14 + pw + 12, by = py + 8;
            // Hover uses the same rectangle that is stored in przycisk below.
            boolean hover = mx >= bx && mx <= bx + rw && my >= by && my <= by + 30;
            Rysuj.sprite(g, "maly", bx, by, rw, 30, hover ? 0xFF3A3F4B : 0xFF2A2F3A);
            Rysuj.sprite(g, "maly_obrys", bx, by, rw, 30, 0x40FFFFFF);
            Rysuj.tekstL(g, font, cr, bx + 12, by + 6, 1.0f, TEKST);
            // Stored as [x, y, width, height] for the hit test in mouseClicked.
            przycisk = new float[] { bx, by, rw, 30 };
        }

        Rysuj.koniec(g);
    }

    /** Narożnik, w którym siedzi uchwyt skali — prawy dolny. */
    private static float[] uchwyt(float[] r) {
        // Handle centred on the frame's bottom-right corner: the rectangle corner plus the 4-unit
        // padding, minus half of UCHWYT. For r = [100, 50, 40, 20], that gives 100 + 40 + 4 − 7 =
        // 137 and 50 + 20 + 4 − 7 = 67.
        return new float[] { r[0] + r[2] + 4 - UCHWYT / 2f, r[1] + r[3] + 4 - UCHWYT / 2f };
    }

    private static boolean naUchwycie(float[] r, float x, float y) {
        float[] u = uchwyt(r);
        // Hit area reaches 4 units beyond the drawn handle on every side.
        return x >= u[0] - 4 && x <= u[0] + UCHWYT + 4 && y >= u[1] - 4 && y <= u[1] + UCHWYT + 4;
    }

    /**
     * Zmienia skalę elementu; lewy górny róg zostaje w miejscu.
     *
     * <p>{@code baseW}/{@code baseH} to rozmiar przy skali 1.0. Skala jest
     * ograniczana tak, żeby element nie wyszedł poza ekran.
     */
    void skaluj(HudUklad.Element e, float x, float y, float baseW, float baseH, float nowaSkala) {
        // Screen size in HUD units.
        float w = this.width / Rysuj.SKALA, h = this.height / Rysuj.SKALA;
        // dopuszczalny zakres skali ograniczamy tak, by nie wyjść poza ekran
        float maxS = Math.min((w - x) / baseW, (h - y) / baseH);
        // Only the upper bound is applied here: maxS is the largest scale whose bottom-right
        // corner still fits. For x = 300, w = 400 and baseW = 50, it is 2.0 horizontally.
        // ustawSkale adds the lower bound and the rounding.
        nowaSkala = Math.min(nowaSkala, maxS);
        HudUklad.ustawSkale(e, nowaSkala);
        // Reads the scale back after ustawSkale has clamped and rounded it, so the stored position
        // uses the size that will actually be drawn.
        float s = HudUklad.skala(e);
        // Re-anchors from the unchanged top-left and the new size, which keeps the corner in
        // place.
        HudUklad.ustaw(e, x, y, baseW * s, baseH * s, w, h);
    }

    /** Kółko = skala elementu pod kursorem, krokiem 0.1. */
    @Override
    public boolean mouseScrolled(double px, double py, double dx, double dy) {
        float x = (float) (px / Rysuj.SKALA);
        float y = (float) (py / Rysuj.SKALA);
        // Scrolling over no element is passed on to Screen.
        HudUklad.Element el = pod(x, y);
        if (el == null || dy == 0) return super.mouseScrolled(px, py, dx, dy);
        float[] r = HudUklad.prostokat(el);
        float s = HudUklad.skala(el);
        float krok = 0.1f;
        // r holds the scaled size, so dividing by s gives the size at scale 1.0. Each scroll event
        // changes the scale by exactly 0.1 whatever the size of dy, for example 1.0 to 1.1.
        skaluj(el, r[0], r[1], r[2] / s, r[3] / s, s + (dy > 0 ? krok : -krok));
        pl.talmelix.TalmelixClient.konfig.zapisz();
        return true;
    }

    /** Który element leży najwyżej pod kursorem. */
    private HudUklad.Element pod(float mx, float my) {
        HudUklad.Element[] e = HudUklad.Element.values();
        // Scans from the last enum constant backwards, so later constants win when rectangles
        // overlap.
        for (int i = e.length - 1; i >= 0; i--) {
            float[] r = HudUklad.prostokat(e[i]);
            if (r == null) continue;
            // Uses the same 4-unit padding as the frame, so clicking the frame itself also counts.
            if (mx >= r[0] - 4 && mx <= r[0] + r[2] + 4 && my >= r[1] - 4 && my <= r[1] + r[3] + 4) return e[i];
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        float mx = (float) (e.x() / Rysuj.SKALA), my = (float) (e.y() / Rysuj.SKALA);

        // The reset-all button is checked first, using the rectangle from the last rendered frame.
        if (e.button() == 0 && przycisk != null
                && mx >= przycisk[0] && mx <= przycisk[0] + przycisk[2]
                && my >= przycisk[1] && my <= przycisk[1] + przycisk[3]) {
            for (HudUklad.Element el : HudUklad.Element.values()) HudUklad.resetuj(el);
            pl.talmelix.TalmelixClient.konfig.zapisz();
            pl.talmelix.ping.Dzwieki.klik();
            return true;
        }

        HudUklad.Element el = pod(mx, my);
        // Skalowanie: LPM na uchwycie — tylko uchwyt elementu pod kursorem
        // (albo dowolny, gdy kursor nie jest nad żadnym elementem).
        for (HudUklad.Element k : HudUklad.Element.values()) {
            float[] r = HudUklad.prostokat(k);
            // The handle extends beyond the element's padded hit area, so a press on its outer
            // part finds no element; in that case any element's handle may be taken, otherwise
            // only the hovered element's.
            if (e.button() == 0 && r != null && (k == el || el == null) && naUchwycie(r, mx, my)) {
                float s = HudUklad.skala(k);
                // Base size at scale 1.0 is the drawn size divided by the current scale.
                skalowany = k; skX = r[0]; skY = r[1]; skW = r[2] / s; skH = r[3] / s;
                return true;
            }
        }
        // Clicks that hit no element and no handle fall through to Screen.
        if (el == null) return super.mouseClicked(e, podwojny);
        if (e.button() == 1) {
            // PPM przywraca domyślne położenie i skalę.
            HudUklad.resetuj(el);
            pl.talmelix.TalmelixClient.konfig.zapisz();
            pl.talmelix.ping.Dzwieki.klik();
            return true;
        }
        if (e.button() == 0) {
            float[] r = HudUklad.prostokat(el);
            ciagniety = el;
            // Grip offset is taken from the rectangle's current top-left corner.
            chwytX = mx - r[0];
            chwytY = my - r[1];
            return true;
        }
        return super.mouseClicked(e, podwojny);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Skalowanie ma pierwszeństwo przed przeciąganiem.
        if (skalowany != null) {
            float mx = (float) (e.x() / Rysuj.SKALA), my = (float) (e.y() / Rysuj.SKALA);
            // Silniejsza z osi — nie trzeba trafiać dokładnie w róg.
            float s = Math.max((mx - skX) / skW, (my - skY) / skH);
            // Scale is the larger of the two ratios of cursor offset to base size. With a base of
            // 50×20 at (100, 100) and the cursor at (160, 140), the ratios are 1.2 and 2.0, so 2.0
            // is used, then limited by skaluj and ustawSkale.
            skaluj(skalowany, skX, skY, skW, skH, s);
            return true;
        }
        if (ciagniety == null) return super.mouseDragged(e, dx, dy);
        float[] r = HudUklad.prostokat(ciagniety);
        // If the element stopped being drawn, the drag is still consumed but nothing moves.
        if (r == null) return true;
        // New top-left is the cursor minus the grip offset.
        przesun(ciagniety, (float) (e.x() / Rysuj.SKALA) - chwytX, (float) (e.y() / Rysuj.SKALA) - chwytY, r[2], r[3]);
        return true;
    }

    /**
     * Ustawia element, przyciągając go do marginesów i do środka ekranu,
     * i nie pozwala mu wyjść poza ekran.
     */
    void przesun(HudUklad.Element el, float x, float y, float w, float h) {
        float mw = this.width / Rysuj.SKALA, mh = this.height / Rysuj.SKALA;
        // Guides are cleared on every move and set again only when a snap happens.
        prowadnicaX = Float.NaN; prowadnicaY = Float.NaN;

        // Pary: {pozycja elementu, położenie linii prowadzącej} — lewy margines, prawy margines, środek.
        float[][] x0 = { { MARGINES, MARGINES }, { mw - MARGINES - w, mw - MARGINES }, { (mw - w) / 2, mw / 2 } };
        // Candidates are the left margin, the right margin and the centre, and the first one
        // closer than PRZYCIAGANIE wins. With mw = 640, w = 100 and x = 265, the centre target
        // (640 − 100) / 2 = 270 is 5 away, so x becomes 270 and the guide sits at 320.
        for (float[] c : x0)
            if (Math.abs(x - c[0]) < PRZYCIAGANIE) { x = c[0]; prowadnicaX = c[1]; break; }

        float[][] y0 = { { MARGINES, MARGINES }, { mh - MARGINES - h, mh - MARGINES }, { (mh - h) / 2, mh / 2 } };
        // Same snapping vertically: top margin, bottom margin, then centre.
        for (float[] c : y0)
            if (Math.abs(y - c[0]) < PRZYCIAGANIE) { y = c[0]; prowadnicaY = c[1]; break; }

        // Element nie ucieka za ekran.
        x = Math.max(0, Math.min(mw - w, x));
        // Clamping comes after snapping so the result is always on screen; an element larger than
        // the screen ends up pinned at 0.
        y = Math.max(0, Math.min(mh - h, y));
        // Converts the final rectangle into a fractional anchor stored in the config.
        HudUklad.ustaw(el, x, y, w, h, mw, mh);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // A release without an active drag or scale goes to Screen.
        if (ciagniety == null && skalowany == null) return super.mouseReleased(e);
        ciagniety = null;
        skalowany = null;
        // The config is saved once on release, not on every drag step.
        pl.talmelix.TalmelixClient.konfig.zapisz();
        pl.talmelix.ping.Dzwieki.klik();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Klawisz menu też zamyka edytor.
        if (pl.talmelix.TalmelixClient.klawiszMenu.matches(e)) { onClose(); return true; }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        // The layout is saved before the previous screen is put back.
        pl.talmelix.TalmelixClient.konfig.zapisz();
        this.minecraft.gui.setScreen(poprzedni);
    }

    /** Tylko do testów: skaluje element tą samą ścieżką co uchwyt i zapisuje konfig. */
    public void testSkaluj(HudUklad.Element el, float nowaSkala) {
        float[] r = HudUklad.prostokat(el);
        // Fails when the element was not drawn recently, since there is no rectangle to scale
        // from.
        if (r == null) throw new IllegalStateException("Element " + el + " nie jest rysowany");
        float s = HudUklad.skala(el);
        skaluj(el, r[0], r[1], r[2] / s, r[3] / s, nowaSkala);
        pl.talmelix.TalmelixClient.konfig.zapisz();
    }

    /** Tylko do testów: przesuwa element tą samą ścieżką co przeciąganie i zapisuje konfig. */
    public void testPrzesun(HudUklad.Element el, float x, float y) {
        float[] r = HudUklad.prostokat(el);
        if (r == null) throw new IllegalStateException("Element " + el + " nie jest rysowany");
        // Uses the current scaled size, so snapping and clamping apply exactly as in a drag.
        przesun(el, x, y, r[2], r[3]);
        pl.talmelix.TalmelixClient.konfig.zapisz();
    }
}
