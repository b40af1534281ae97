/*
 * Draws the music HUD every frame: a now-playing card with title, artist and progress bar, and a
 * pill showing the current lyric line, or the title plus a lyrics status when there is no line.
 * rysuj records in static fields when the track changed and when it was paused, and passes one
 * visibility factor to both elements. HudUklad gives both positions and may move either element.
 * kartaProst publishes the card's last rectangle. All drawing sits between Rysuj.start and
 * Rysuj.koniec.
 */
package pl.talmelix.muzyka;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.mixin.BossOverlayAccessor;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Rysuj;

/** HUD muzyki: karta "Teraz gra" oraz pastylka z bieżącą linią tekstu piosenki. */
public final class MuzykaHud {
    private static final int TEKST = 0xFFE8ECF1, PASTYLKA_TLO = 0xD90E0B16;
    /**
     * PO_PAUZIE is how long the HUD stays after a pause before it fades. KARTA_PO_ZMIANIE is how
     * long ZMIANA mode keeps the card after a track change.
     */
    private static final long PO_PAUZIE = 2500, KARTA_PO_ZMIANIE = 8000;

    /**
     * Animation timing carried between frames; pauzaOd 0 means not paused.
     */
    private static String ostatniUtwor = "";
    private static long zmianaUtworu, pauzaOd;
    private static Teksty.Linia ostatniaLinia;
    private static long zmianaLinii;
    /** Prostokąt ostatnio narysowanej karty (x1, y1, x2, y2) w skali GUI; null, gdy karty nie ma. */
    static volatile float[] kartaProst;

    private MuzykaHud() {}

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Cleared first so that every early return leaves no stale rectangle.
        kartaProst = null;
        if (!Modul.MUZYKA.wlaczony() || mc.player == null || mc.gui.hud.isHidden()) return;

        Odtwarzacz.Utwor u = Odtwarzacz.utwor();
        long teraz = System.currentTimeMillis();
        // W edycji układu oba elementy pokazują się z przykładowym utworem, nawet gdy nic nie gra.
        boolean edycja = HudUklad.edycja();
        boolean pokazowy = u == null && edycja;
        if (pokazowy)
            u = new Odtwarzacz.Utwor("Pieśń Temerii", "Talmelix", "", 200_000, true, 80_000, teraz);
        if (u == null) return;

        // A new track key restarts both the card slide-in and the pill fade-in.
        if (!u.klucz().equals(ostatniUtwor)) { ostatniUtwor = u.klucz(); zmianaUtworu = teraz; }
        if (u.gra()) pauzaOd = 0;
        else if (pauzaOd == 0) pauzaOd = teraz;
        // The fade runs over 400 ms after PO_PAUZIE. At 2700 ms into a pause this gives 1 -
        // 200/400 = 0.5, and from 2900 ms the value is 0 or less, so nothing is drawn.
        float widoczny = u.gra() ? 1 : 1 - Math.max(0, Math.min(1, (float) (teraz - pauzaOd - PO_PAUZIE) / 400f));
        if (widoczny <= 0) return;

        Konfig k = TalmelixClient.konfig;
        Motyw m = Motyw.zNazwy(k.muzMotyw);
        long t = u.teraz();
        List<Teksty.Linia> linie = pokazowy ? null : Teksty.dla(u);
        Teksty.Linia linia = linie == null ? null : Teksty.biezaca(linie, t);
        Rysuj.start(g);

        if (!"WYL".equals(k.muzKarta)) karta(g, mc, u, m, k, teraz, widoczny);
        if (k.muzPastylka) pastylka(g, mc, u, linia, pokazowy ? null : stanTekstu(u, linie), m, t, teraz, widoczny);

        Rysuj.koniec(g);
    }

    // ── Karta "Teraz gra" — zwykle po lewej, przy krawędzi ─────────────────────────

    private static void karta(GuiGraphicsExtractor g, Minecraft mc, Odtwarzacz.Utwor u, Motyw m,
                              Konfig k, long teraz, float widoczny) {
        Font font = mc.font;
        // During layout editing this value is pinned at 1000, so the card stays fully slid in and
        // ZMIANA mode never hides it.
        long odZmiany = HudUklad.edycja() ? 1000 : teraz - zmianaUtworu;
        float a = widoczny;
        if ("ZMIANA".equals(k.muzKarta) && !HudUklad.edycja()) {
            // In ZMIANA mode the card fades over the 500 ms after KARTA_PO_ZMIANIE. At 8250 ms
            // alpha is halved, and after 8500 ms the card is not drawn.
            if (odZmiany > KARTA_PO_ZMIANIE + 500) return;
            a *= 1 - Math.max(0, Math.min(1, (float) (odZmiany - KARTA_PO_ZMIANIE) / 500));
        }
        float wjazd = Rysuj.easeOut(odZmiany / 450f);
        a *= wjazd;

        float ekranW = g.guiWidth() / Rysuj.SKALA, ekranH = g.guiHeight() / Rysuj.SKALA;
        String tytul = przytnij(font, u.tytul(), 140, true);
        String wyk = przytnij(font, u.wykonawca(), 260, false);
        // The title width is multiplied by 4 to match its 4x draw scale. The card is at least 300
        // wide and 102 tall.
        float wTytulu = Napis.szerokosc(font, tytul, true) * 4f;
        float wWyk = Napis.szerokosc(font, wyk, false) * 2f;
        float szer = Math.max(300, Math.max(wTytulu, wWyk));
        boolean prawo = "PRAWO".equals(k.muzStrona);
        // "PRAWO" wyznacza tylko miejsce domyślne; po przesunięciu liczy się ramka.
        float[] p = HudUklad.miejsce(HudUklad.Element.KARTA_MUZYKI, szer, 102,
                prawo ? ekranW - 32 - szer : 32, Math.round(ekranH * 0.58f) - 120, ekranW, ekranH);
        float x = p[0], y = p[1];
        // Wjazd idzie od tej strony, po której stoi — gdziekolwiek ją ktoś przestawi.
        prawo = x + szer / 2 > ekranW / 2;
        // Set before the alpha check, so the rectangle exists even while the card is invisible.
        kartaProst = new float[] { x, y, x + szer, y + 102 };
        if (a <= 0.01f) return;
        x += (1 - wjazd) * (prawo ? 40 : -40);

        Rysuj.tekstL(g, font, Component.literal(Jezyk.t("muz.teraz")), x, y, 1, Rysuj.alfa(0xD9E8ECF1, a));
        float faza = Motyw.dryf(teraz, 9000);
        g.pose().pushMatrix();
        g.pose().translate(x, y + 24);
        g.pose().scale(4f);
        Napis.rysuj(g, font, tytul, 0, 0, true, m, tytul.length(), faza, a, Napis.Reszta.PRZYGASZONA, false);
        g.pose().popMatrix();
        Rysuj.tekstL(g, font, Component.literal(wyk), x, y + 68, 1, Rysuj.alfa(TEKST, a));

        float py = y + 98;
        // Played fraction: 0 for a length of zero or less, capped at 1.
        float proc = u.dlugosc() <= 0 ? 0 : Math.min(1, (float) u.teraz() / u.dlugosc());
        int bx = Math.round(x), bw = Math.round(szer);
        // Półprzezroczysty tor paska postępu; wypełnienie w kolorach motywu.
        g.fill(bx, Math.round(py), bx + bw, Math.round(py) + 4, Rysuj.alfa(0x40FFFFFF, a));
        int zrobione = Math.round(bw * proc);
        // The filled part is drawn in 4-wide strips, each colored by its position on the full bar.
        // With bw 300 at half progress, zrobione is 150, and min clips the last strip at 150.
        for (int i = 0; i < zrobione; i += 4) {
            int kol = m.kolor(i / (float) bw, faza);
            g.fill(bx + i, Math.round(py), bx + Math.min(zrobione, i + 4), Math.round(py) + 4,
                    Rysuj.alfa(kol, a));
        }
    }

    // ── Pastylka — to, co śpiewa ─────────────────────────────────────────────────

    /** Opis stanu tekstu, gdy nie ma linii do pokazania; null, gdy linie są. */
    private static String stanTekstu(Odtwarzacz.Utwor u, List<Teksty.Linia> linie) {
        // A null list means the lyrics are still being searched for. An empty list means there are
        // none, and state -3 picks the server message.
        if (linie == null) return Jezyk.t("muz.szukam");
        if (!linie.isEmpty()) return null;
        return Teksty.stan(u) == -3
                ? Jezyk.t("muz.serwer_padl") : Jezyk.t("muz.niedostepne");
    }

    private static void pastylka(GuiGraphicsExtractor g, Minecraft mc, Odtwarzacz.Utwor u,
                                 Teksty.Linia linia, String brakTekstu, Motyw m, long t, long teraz,
                                 float widoczny) {
        Font font = mc.font;
        // Compared by reference, so any new line object restarts the text slide.
        if (linia != ostatniaLinia) { ostatniaLinia = linia; zmianaLinii = teraz; }

        // Bez bieżącej linii pastylka pokazuje tytuł i wykonawcę, a obok ewentualnie stan tekstu.
        String tekst;
        float zaspiewane;
        float faza;
        if (linia != null) {
            tekst = przytnij(font, linia.tekst(), 230, false);
            zaspiewane = linia.zaspiewane(t);
            // The phase follows the sung fraction of the line, scaled by 0.9 as in kolor, on top
            // of a 12 s drift.
            faza = zaspiewane / Math.max(1, linia.tekst().length()) * 0.9f + Motyw.dryf(teraz, 12000);
        } else {
            String tytul = przytnij(font, u.tytul() + "  ·  " + u.wykonawca(),
                    brakTekstu == null ? 230 : 150, false);
            tekst = brakTekstu == null ? tytul : tytul + "  ·  " + brakTekstu;
            // Only the title counts as sung, so the status appended after it is drawn dimmed.
            zaspiewane = tytul.length();  // tytuł cały bez "wybijania"
            faza = Motyw.dryf(teraz, 9000);
        }

        // Pastylka rośnie z tekstem i stoi pod paskami bossów oraz pod rozkazem.
        float wTekstu = Napis.szerokosc(font, tekst, false) * 2f;
        // The width is the padding, the bar area, the text and the right padding, with a minimum
        // of 220.
        float szer = Math.max(220, 18 + 36 + wTekstu + 22), wys = 40;
        int bossbary = ((BossOverlayAccessor) mc.gui.hud.getBossOverlay()).talmelix$events().size();
        // With boss bars present, the top goes below them: their height is divided by SKALA and 6
        // is added.
        float gora = bossbary == 0 ? 10 : (12 + 19 * bossbary) / Rysuj.SKALA + 6;
        float[] rozkaz = HudUklad.prostokat(HudUklad.Element.ROZKAZ);
        // The command element pushes the pill down only while it is not placed by the user. Its
        // bottom is taken as the second plus the fourth entry, plus 8.
        if (rozkaz != null && !HudUklad.wlasna(HudUklad.Element.ROZKAZ))
            gora = Math.max(gora, rozkaz[1] + rozkaz[3] + 8);
        float ekranW = g.guiWidth() / Rysuj.SKALA, ekranH = g.guiHeight() / Rysuj.SKALA;
        float[] p = HudUklad.miejsce(HudUklad.Element.PASEK_MUZYKI, szer, wys,
                Math.round(ekranW / 2 - szer / 2), Math.round(gora), ekranW, ekranH);
        float x = p[0], y = p[1];

        float a = widoczny * (HudUklad.edycja() ? 1 : Rysuj.easeOut((teraz - zmianaUtworu) / 350f));
        Rysuj.sprite(g, "panel", x, y, szer, wys, Rysuj.alfa(PASTYLKA_TLO, a));
        // The outline uses the RGB of theme color b with a fixed alpha.
        Rysuj.sprite(g, "panel_obrys", x, y, szer, wys, Rysuj.alfa(0x59000000 | (m.b & 0x00FFFFFF), a));

        // 4 słupki korektora — falują, gdy utwór gra
        float ex = x + 18;
        for (int i = 0; i < 4; i++) {
            // While playing, each bar swings between 6 and 20 on a sine wave with its own period
            // and phase. When paused the bars are 4 high. All bars grow upward from a shared
            // baseline.
            float h = u.gra() ? 6 + 14 * (0.5f + 0.5f * (float) Math.sin(teraz / (140.0 + i * 37) + i * 1.7))
                    : 4;
            int kol = m.kolor(i / 4f, Motyw.dryf(teraz, 9000));
            g.fill(Math.round(ex + i * 6), Math.round(y + wys / 2 + 10 - h),
                    Math.round(ex + i * 6 + 4), Math.round(y + wys / 2 + 10), Rysuj.alfa(kol, a));
        }

        // Tekst — wjeżdża przy zmianie linii
        float wjazd = Rysuj.easeOut((teraz - zmianaLinii) / 260f);
        float tx = x + 18 + 34;
        // The text starts 8 lower and eases into place over 260 ms after a line change.
        float ty = y + wys / 2 - 9 + (1 - wjazd) * 8;
        // Clips the sliding text and any overflow to the pill.
        g.enableScissor(Math.round(x), Math.round(y), Math.round(x + szer), Math.round(y + wys));
        g.pose().pushMatrix();
        g.pose().translate(tx, ty);
        g.pose().scale(2f);
        Napis.rysuj(g, font, tekst, 0, 0, false, m, zaspiewane, faza, a * wjazd,
                Napis.Reszta.PRZYGASZONA, false);
        g.pose().popMatrix();
        g.disableScissor();
    }

    static String przytnij(Font font, String s, int max, boolean gruby) {
        if (Napis.szerokosc(font, s, gruby) <= max) return s;
        // Removes one character at a time until the prefix plus the ellipsis fits. At least one
        // character always stays, so the result can still be wider than max.
        int i = s.length();
        while (i > 1 && Napis.szerokosc(font, s.substring(0, i) + "…", gruby) > max) i--;
        return s.substring(0, i).trim() + "…";
    }
}
