/*
 * Static drawing helpers for the ping HUD panels, shared by the panel views. Every panel is drawn
 * between start and koniec: start pushes the pose, scales it by SKALA, remembers the graphics
 * object in rysuje and opens HudUklad's scale, and koniec undoes these steps in reverse order.
 * Inside that scope, coordinates are panel units, so the text helpers and the szerokosc/wysokosc
 * measurements scale by skala / BAZA. With the default multiplier, a skala of 1 gives ordinary GUI
 * size. odswiezSkale must run whenever the configured GUI scale or the window changes, since SKALA
 * is a plain static field that nothing else updates.
 */
package pl.talmelix.ping;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;

/**
 * Prymitywy rysowania dla widoków pingów. Panele rysowane są między
 * {@link #start} i {@link #koniec}, w skali {@link #SKALA}.
 */
public final class Rysuj {

    /** Skala rysowania paneli HUD. */
    public static float SKALA = 0.5f;

    /** Bazowa skala, z której wyprowadzana jest {@link #SKALA} (SKALA = BAZA × mnożnik). */
    public static final float BAZA = 0.5f;

    /** Globalny mnożnik rozmiaru widoków (auto-fit do ekranu): 1.0 = bez zmian. */
    private static float mnoznik = 1.0f;

    public static final int TOOLTIP_TLO = -267386864;
    public static final int TOOLTIP_RAMKA = -11853888;
    public static final int ZLOTO = -865972;
    public static final int ZLOTO_CIEMNE = -3562969;
    public static final int SZARY = -5723992;

    /**
     * Przelicza {@link #SKALA}: mnożnik to wybrana skala GUI (ograniczona do
     * {@link #maxSkala()}) podzielona przez bieżącą skalę GUI okna.
     */
    public static void odswiezSkale() {
        // The multiplier m stays 1 when there is no config, guiSkala is 0 or negative, or there is
        // no window, which leaves SKALA equal to BAZA.
        Minecraft mc = Minecraft.getInstance();
        Konfig k = TalmelixClient.konfig;
        float m = 1.0f;
        if (k != null && k.guiSkala > 0 && mc.getWindow() != null) {
            // Clamping the rounded window GUI scale to at least 1 keeps the division below from
            // dividing by zero.
            int gs = Math.max(1, Math.round(mc.getWindow().getGuiScale()));
            int n = Math.min(k.guiSkala, maxSkala());
            // Example: guiSkala 3, maxSkala 4 and window GUI scale 2 give n = 3 and m = 1.5, so
            // SKALA = 0.5 × 1.5 = 0.75.
            m = (float) n / gs;
        }
        mnoznik = m;
        SKALA = BAZA * m;
    }

    /**
     * Górna granica `guiSkala` (1..6), przy której okno 320×240 wirtualnych px
     * wciąż mieści się w ekranie.
     */
    public static int maxSkala() {
        // Without a window the limit falls back to 4.
        Window w = Minecraft.getInstance().getWindow();
        if (w == null) return 4;
        int n = 1;
        // n grows while the window's pixel size divided by n + 1 still holds 320×240, with integer
        // division. Example: for 1920×1080, steps 2, 3 and 4 pass (480×270 at 4), but 5 fails
        // (1080 / 5 = 216), so the result is 4.
        while (n < 6
                && w.getWidth() / (n + 1) >= 320
                && w.getHeight() / (n + 1) >= 240) n++;
        return n;
    }

    /** Aktualny mnożnik rozmiaru. */
    public static float mnoznik() { return mnoznik; }

    /**
     * Set only between start and koniec, and null outside that span.
     */
    private static GuiGraphicsExtractor rysuje;

    private Rysuj() {}

    /** Zacznij rysować panel na skali HUD. */
    public static void start(GuiGraphicsExtractor g) {
        // Pushing the pose before scaling lets koniec's popMatrix restore the caller's transform
        // exactly, so every start needs exactly one koniec.
        g.pose().pushMatrix();
        g.pose().scale(SKALA);
        rysuje = g;
        HudUklad.zacznijSkale(g);
    }

    /** Zakończ rysowanie panelu (przywrócenie skali ekranu). */
    public static void koniec(GuiGraphicsExtractor g) {
        // The steps run in reverse of start: clear the current graphics, close HudUklad's scale,
        // then pop the pose.
        rysuje = null;
        HudUklad.zakonczSkale(g);
        g.pose().popMatrix();
    }

    /** Bieżący korpus rysowania (null, gdy poza panelem). */
    public static GuiGraphicsExtractor rysuje() { return rysuje; }

    /** Ramka prostokąta, t = grubość. */
    public static void ramka(GuiGraphicsExtractor g, int x, int y, int w, int h, int t, int kolor) {
        g.fill(x, y, x + w, y + t, kolor); // góra
        g.fill(x, y + h - t, x + w, y + h, kolor); // dół
        // The left and right strips run only between the top and bottom strips, so corners are
        // never filled twice, which would darken translucent colours.
        g.fill(x, y + t, x + t, y + h - t, kolor); // lewa
        g.fill(x + w - t, y + t, x + w, y + h - t, kolor); // prawa
    }

    /** Kwadrat slotu z centrum w (cx, cy). */
    public static void slot(GuiGraphicsExtractor g, float cx, float cy, int bok, int tlo, int ramka, int t) {
        // The top-left corner is rounded so that a side of bok lies centred on (cx, cy). Example:
        // cx = 10 and bok = 5 give x = round(7.5) = 8.
        int x = Math.round(cx - bok / 2f), y = Math.round(cy - bok / 2f);
        g.fill(x, y, x + bok, y + bok, tlo);
        ramka(g, x, y, bok, bok, t, ramka);
    }

    /** Romb (kwadrat obrócony o 45°) z centrum w (cx, cy); przekątna = rozmiar kształtu. */
    public static void romb(GuiGraphicsExtractor g, float cx, float cy, float przekatna, int tlo, int ramka, int t) {
        // The side comes from the diagonal divided by √2. Example: a diagonal of 20 gives
        // round(14.14) = 14.
        int bok = Math.round(przekatna / (float) Math.sqrt(2));
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate((float) (Math.PI / 4.0));
        // h is integer half, so an odd side spans unevenly. Example: bok 15 runs from -7 to 8
        // around the rotated centre.
        int h = bok / 2;
        // The fill is skipped when the background's alpha byte is zero, and the border when t is 0
        // or less.
        if ((tlo >>> 24) != 0) g.fill(-h, -h, bok - h, bok - h, tlo);
        if (t > 0) ramka(g, -h, -h, bok, bok, t, ramka);
        g.pose().popMatrix();
    }

    /**
     * Ikonka 16×16 pomnożona przez skalę, z centrum w (cx, cy).
     * Kolor to mnożnik ARGB tekstury.
     */
    public static void ikona(GuiGraphicsExtractor g, String nazwa, float cx, float cy, float skala, int kolor) {
        // Passing r as both the drawn size and the texture size maps the whole texture into an r×r
        // square. Example: skala 3 gives 48.
        int r = Math.round(16f * skala);
        g.blit(RenderPipelines.GUI_TEXTURED, tekstura(nazwa),
                Math.round(cx - r / 2f), Math.round(cy - r / 2f), 0, 0, r, r, r, r, kolor);
    }

    /** Identyfikator tekstury widoku `textures/gui/ping/<nazwa>.png`. */
    public static Identifier tekstura(String nazwa) {
        return TalmelixClient.id("textures/gui/ping/" + nazwa + ".png");
    }

    /** Tekst wyśrodkowany poziomo w x, z cieniem. */
    public static void tekst(GuiGraphicsExtractor g, Font font, Component c, float x, float y, float skala, int kolor) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // The panel is already scaled by SKALA, so scaling by skala / BAZA makes skala relative to
        // the base panel scale.
        g.pose().scale(skala / BAZA);
        // Offsetting by minus half the width, with integer division, centres the text on x.
        g.text(font, c, -font.width(c) / 2, 0, kolor, true);
        g.pose().popMatrix();
    }

    /** Tekst lewostronny (startuje w x), bez cienia. */
    public static void tekstL(GuiGraphicsExtractor g, Font font, Component c, float x, float y, float skala, int kolor) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(skala / BAZA);
        g.text(font, c, 0, 0, kolor, false);
        g.pose().popMatrix();
    }

    /** Sprajt `menu/<nazwa>` z atlasu GUI, w prostokącie (x, y, w, h). */
    public static void sprite(GuiGraphicsExtractor g, String nazwa, float x, float y, float w, float h, int kolor) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED,
                TalmelixClient.id("menu/" + nazwa),
                Math.round(x), Math.round(y), Math.round(w), Math.round(h), kolor);
    }

    // — Wygodne przeciążenia po String —
    public static void tekst(GuiGraphicsExtractor g, Font font, String s, float x, float y, float skala, int kolor) {
        tekst(g, font, Component.literal(s), x, y, skala, kolor);
    }
    public static void gruby(GuiGraphicsExtractor g, Font font, String s, float x, float y, float skala, int kolor) {
        // Same centred, shadowed drawing as tekst, with the whole string set bold.
        tekst(g, font, Component.literal(s).withStyle(ChatFormatting.BOLD), x, y, skala, kolor);
    }

    /** Szerokość tekstu po skali panelu. */
    public static float szerokosc(Font font, Component c, float skala) {
        // Measured in panel units, using the same skala / BAZA factor as the drawing helpers.
        // Example: a font width of 40 at skala 0.75 gives 60.
        return font.width(c) * skala / BAZA;
    }

    /** Wysokość linii po skali panelu. */
    public static float wysokosc(Font font, float skala) {
        return font.lineHeight * skala / BAZA;
    }

    /** Dymek z dwiema liniami tekstu (druga mniejsza i szara), wyśrodkowany w (cx, cy). */
    public static void tooltip(GuiGraphicsExtractor g, Font font, String l1, int k1, String l2, float cx, float cy,
                               int ramka) {
        Component c1 = Component.literal(l1);
        Component c2 = Component.literal(l2);
        float s1 = 1f, s2 = 0.75f;
        // The box is the wider line plus 28 units of padding. With a line height of 9, the height
        // is 18 + 13.5 + 22 = 53.5.
        float w = Math.max(szerokosc(font, c1, s1), szerokosc(font, c2, s2)) + 28f;
        float h = wysokosc(font, s1) + wysokosc(font, s2) + 22f;
        int x = Math.round(cx - w / 2f), y = Math.round(cy - h / 2f);
        g.fill(x, y, x + Math.round(w), y + Math.round(h), TOOLTIP_TLO);
        // The border sits 3 units inside the background and is 2 units thick.
        ramka(g, x + 3, y + 3, Math.round(w) - 6, Math.round(h) - 6, 2, ramka);
        tekst(g, font, c1, cx, y + 10, s1, k1);
        // The second line starts one first-line height plus 2 below the first line, which itself
        // begins 10 below the top.
        tekst(g, font, c2, cx, y + 10 + wysokosc(font, s1) + 2f, s2, SZARY);
    }

    /** Kolor z kanałem alfa przemnożonym przez a (obcięte do 0..1). */
    public static int alfa(int kolor, float a) {
        int bazowa = kolor >>> 24;
        // Only the existing alpha byte is scaled, with a clamped to 0..1, and the RGB bits are
        // kept. Example: alpha 128 with a = 0.5 gives 64.
        return Math.round(bazowa * Math.max(0f, Math.min(1f, a))) << 24 | kolor & 0xFFFFFF;
    }

    /** Wygładzenie sześcienne (ease-out) dla t w 0..1. */
    public static float easeOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        float u = 1f - t;
        // Example: t = 0.5 gives u = 0.5, so the result is 1 − 0.125 = 0.875.
        return 1f - u * u * u;
    }
}
