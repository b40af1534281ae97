/*
 * Draws two chat HUD pieces each frame: an overlay listing recent chat messages and a sliding
 * popup for the newest message. rysuj is the single entry point. It bails out when the HUD is
 * hidden, the chat module is off, or a chat or menu screen is open, and otherwise wraps both
 * pieces in Rysuj.start/koniec. The overlay keeps only messages younger than the configured time
 * and fades each one during its last second. The popup lives POW_MS from Czat.powiadomienieOd,
 * slides in and out from the nearer screen edge, and clears itself through
 * Czat.schowajPowiadomienie. In HUD editor mode both pieces show fixed sample messages, so they
 * can be positioned even when nothing real is showing.
 */
package pl.talmelix.czat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.menu.MenuTemerii;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Rysuj;

/**
 * HUD czatu: nakładka z ostatnimi wiadomościami (element {@code CZAT} w
 * {@link pl.talmelix.hud.HudUklad}; "czatNakladka" gasi ją) oraz powiadomienie
 * o nowej wiadomości.
 */
public final class CzatHud {

    /** Szerokość nakładki. */
    public static final int SZER = 460;
    private static final int MARGINES = 16;
    /** Ile ostatnich wiadomości pokazać w nakładce. */
    private static final int WIADOMOSCI = 6;

    private static final int POW_SZER = 380;
    private static final int POW_MS = 6000;
    private static final int WJAZD_MS = 220;
    /** Wysokość podglądu gifa w nakładce. */
    private static final int GIF_H = 96;

    private CzatHud() {}

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden() || !Modul.CZAT.wlaczony()) return;
        if (mc.gui.screen() instanceof CzatEkran || mc.gui.screen() instanceof MenuTemerii) return;

        // Every return above happens before start, and nakladka/powiadomienie only return inside,
        // so koniec always runs after start.
        Rysuj.start(g);
        // Editor mode forces the overlay on even when the config has it off, so the element can
        // still be dragged.
        if (TalmelixClient.konfig.czatNakladka || HudUklad.edycja()) {
            nakladka(g, mc);
        }
        powiadomienie(g, mc);
        Rysuj.koniec(g);
    }

    /** Miejsce nakładki czatu (przesuwalny element {@code CZAT}). */
    public static float[] miejsceNakladki(float w, float h, float ekranW, float ekranH) {
        // The default spot is MARGINES from the left, with the panel's bottom 300 units above the
        // screen bottom; HudUklad.miejsce receives it with the size and screen bounds.
        return HudUklad.miejsce(HudUklad.Element.CZAT, w, h,
                MARGINES, ekranH - 300 - h, ekranW, ekranH);
    }

    // -- nakładka -----------------------------------------------------------

    private static void nakladka(GuiGraphicsExtractor g, Minecraft mc) {
        long teraz = System.currentTimeMillis();
        // czatCzas is in seconds, so 10 becomes 10000 ms of visibility per message.
        long czas = TalmelixClient.konfig.czatCzas * 1000L;

        List<Czat.Wiadomosc> lista;
        if (HudUklad.edycja()) {
            lista = List.of(
                    new Czat.Wiadomosc("a", "Gracz42", true, Jezyk.t("czat.przyklad1"), teraz, null),
                    new Czat.Wiadomosc("b", "Kolega", false, Jezyk.t("czat.przyklad2"), teraz, null));
        } else {
            lista = new ArrayList<>();
            // Only the last WIADOMOSCI messages are considered, and any whose age has reached czas
            // are dropped.
            for (Czat.Wiadomosc w : Czat.ostatnie(WIADOMOSCI)) {
                if (teraz - w.kiedy() < czas) lista.add(w);
            }
            // The early return still leaves rysuj to call Rysuj.koniec.
            if (lista.isEmpty()) return; // nic świeżego → nakładka gaśnie
        }

        Font font = mc.font;
        // Screen size is divided by Rysuj.SKALA so it shares units with SZER, MARGINES and LINIA.
        float ekranW = g.guiWidth() / Rysuj.SKALA;
        float ekranH = g.guiHeight() / Rysuj.SKALA;

        // do trzech wierszy na wiadomość, każdy z własną przezroczystością
        List<FormattedCharSequence> linie = new ArrayList<>();
        // These lists run parallel to linie, one entry per drawn row, and the drawing loop reads
        // them by the same index.
        List<Float> alfy = new ArrayList<>();
        List<Boolean> prywatne = new ArrayList<>();
        List<String> gify = new ArrayList<>(); // gif w ostatnim wierszu wiadomości (albo null)
        // Starting at MARGINES gives half a margin above the first row (see ly) and half below the
        // last.
        float h = MARGINES;
        for (Czat.Wiadomosc w : lista) {
            // The alpha is the remaining lifetime in seconds, capped at 1, so a message stays
            // opaque until its last second and then fades linearly; with czas 10000 and age 9500
            // it is 0.5.
            float a = HudUklad.edycja() ? 1f
                    : Math.min(1f, (czas - (teraz - w.kiedy())) / 1000f);
            List<FormattedCharSequence> l = CzatWidok.zawin(font, CzatWidok.linia(w, false), 424f);
            String gif = Gify.doPokazania(w);
            // Rows past the third are dropped, so a long message shows truncated.
            int ile = Math.min(3, l.size());
            for (int i = 0; i < ile; i++) {
                linie.add(l.get(i));
                alfy.add(a);
                // The purple marker goes only on a private message's first row.
                prywatne.add(w.prywatna() && i == 0);
                // A gif is tied to the last kept row, so its preview is drawn right after the
                // message text.
                gify.add(i == ile - 1 ? gif : null);
                // For example, a two-row message plus a one-row message with a gif gives h = 16 +
                // 3·20 + 102 = 178.
                h += CzatWidok.LINIA + (i == ile - 1 && gif != null ? GIF_H + 6 : 0);
            }
        }
        float[] p = miejsceNakladki(SZER, h, ekranW, ekranH);
        float x = p[0], y = p[1];
        // tło gaśnie razem z najświeższą wiadomością
        float maxA = 0;
        for (float a : alfy) maxA = Math.max(maxA, a);
        // The background uses the largest row alpha, so the panel fades only with the freshest
        // message.
        Rysuj.sprite(g, "panel", x, y, SZER, h, Rysuj.alfa(0x990D1016, maxA));
        g.fill(Math.round(x), Math.round(y + 10), Math.round(x + 4), Math.round(y + h - 10),
                Rysuj.alfa(0xCCF2C94C, maxA));

        float ly = y + MARGINES / 2f;
        for (int i = 0; i < linie.size(); i++) {
            float a = alfy.get(i);
            if (prywatne.get(i)) {
                // pasek na początku prywatnej wiadomości
                g.fill(Math.round(x), Math.round(ly), Math.round(x + 4), Math.round(ly + CzatWidok.LINIA),
                        Rysuj.alfa(CzatWidok.PRYWATNA, a)); // fiolet
            }
            CzatWidok.rysujLinie(g, font, linie.get(i), x + MARGINES, ly + 2, Rysuj.alfa(0xFFFFFFFF, a));
            ly += CzatWidok.LINIA;
            if (gify.get(i) != null) {
                // The preview takes the panel width minus three margins (412) and fades with its
                // message's alpha.
                Gify.rysuj(g, gify.get(i), x + MARGINES, ly + 2,
                        SZER - 3 * MARGINES, GIF_H, a, Gify.animuj(false));
                ly += GIF_H + 6;
            }
        }
    }

    // -- powiadomienie ------------------------------------------------------

    private static void powiadomienie(GuiGraphicsExtractor g, Minecraft mc) {
        Czat.Wiadomosc w = Czat.powiadomienie();
        boolean edycja = HudUklad.edycja();

        long trwa;
        // With no real notification in the editor, a sample is drawn with elapsed time fixed at
        // 3000, mid-lifetime.
        if (w == null && edycja) {
            // w edytorze rysujemy przykładowe, żeby dało się je ustawić
            w = new Czat.Wiadomosc("p", "Kolega", false, Jezyk.t("czat.przyklad3"),
                    System.currentTimeMillis(), Czat.ja());
            trwa = 3000;
        } else {
            if (w == null) return;
            trwa = System.currentTimeMillis() - Czat.powiadomienieOd();
            // Once POW_MS has passed, the notification is cleared in Czat and this frame draws
            // nothing.
            if (trwa >= POW_MS) { Czat.schowajPowiadomienie(); return; }
        }
        // The first easeOut argument reaches 1 after WJAZD_MS from the start and the second falls
        // below 1 only in the last WJAZD_MS, so the minimum slides in, holds, then slides out; at
        // trwa 5890 the second argument is 0.5.
        float wjazd = edycja ? 1f
                : Math.min(Rysuj.easeOut(trwa / (float) WJAZD_MS),
                Rysuj.easeOut((POW_MS - trwa) / (float) WJAZD_MS));

        Font font = mc.font;
        // gif pokazujemy jako etykietę zamiast treści
        String tresc = Gify.doPokazania(w) != null ? Jezyk.t("gif.etykieta") : w.tekst();
        List<FormattedCharSequence> linie = CzatWidok.zawin(font, Component.literal(tresc),
                POW_SZER - 90);
        // subList caps the text at two rows.
        if (linie.size() > 2) linie = linie.subList(0, 2); // max 2 wiersze, reszta ucięta

        // The height grows with the text, so two rows give 62 + 40 = 102.
        float h = 62 + linie.size() * CzatWidok.LINIA;
        float ekranW = g.guiWidth() / Rysuj.SKALA;
        float ekranH = g.guiHeight() / Rysuj.SKALA;
        // The default spot is MARGINES from the right edge, with the bottom 120 units above the
        // screen bottom.
        float[] p = HudUklad.miejsce(HudUklad.Element.POWIADOMIENIE, POW_SZER, h,
                ekranW - MARGINES - POW_SZER, ekranH - 120 - h, ekranW, ekranH);
        boolean prawo = p[0] + POW_SZER / 2f > ekranW / 2f;
        // wjazd od bliższej krawędzi ekranu
        float x = p[0] + (1f - wjazd) * (prawo ? (ekranW - p[0] + 10) : -(p[0] + POW_SZER + 10));
        float y = p[1];

        int akcent = w.prywatna() ? CzatWidok.PRYWATNA : Rysuj.ZLOTO;
        // The shadow is the same panel shifted 2 left and 4 down and made 4 wider.
        Rysuj.sprite(g, "panel", x - 2, y + 4, POW_SZER + 4, h, 0x55000000);
        Rysuj.sprite(g, "panel", x, y, POW_SZER, h, CzatWidok.TLO);
        // The accent keeps its RGB but gets a fixed alpha byte for the outline.
        Rysuj.sprite(g, "panel_obrys", x, y, POW_SZER, h, (akcent & 0xFFFFFF) | 0x99000000);

        // avatar autora
        CzatWidok.glowa(g, font, w.autor(), x + MARGINES, y + MARGINES, 40, 1f);
        // kropka w kolorze akcentu
        Rysuj.sprite(g, "kolo", x + MARGINES + 30, y + MARGINES - 4, 12, 12, akcent);

        // -- prawy górny róg: kanał / "prywatna" jako zaokrąglony znaczek (pill)
        String kanal = w.prywatna() ? Jezyk.t("czat.prywatna") : CzatWidok.nazwa("");
        // The pill is the label width plus 16, leaving 8 on each side because the text starts at
        // kx + 8.
        float kw = Rysuj.szerokosc(font, Component.literal(kanal), 1f) + 16;
        float kh = 24;
        float kx = x + POW_SZER - 14 - kw, ky = y + MARGINES - 4;
        Rysuj.sprite(g, "maly", kx, ky, kw, kh, (akcent & 0xFFFFFF) | 0x26000000);
        Rysuj.tekstL(g, font, Component.literal(kanal), kx + 8, ky + 3, 1f, akcent);

        // -- nick pogrubiony, w kolorze zależnym od rangi
        String nick = CzatWidok.przytnij(font, w.autor(), POW_SZER - 90 - kw - 12);
        Rysuj.tekstL(g, font, Component.literal(nick).withStyle(ChatFormatting.BOLD),
                x + 54 + 16, y + MARGINES - 2, 1f, CzatWidok.kolorNicku(w.oficer()));

        // -- treść
        float ty = y + 40;
        for (FormattedCharSequence l : linie) {
            CzatWidok.rysujLinie(g, font, l, x + 16 + 54, ty,
                    w.prywatna() ? CzatWidok.PRYWATNA_TEKST : CzatWidok.TEKST);
            ty += CzatWidok.LINIA;
        }

        // The reply hint names whatever key is currently bound to klawiszCzat.
        String klawisz = TalmelixClient.klawiszCzat.getTranslatedKeyMessage().getString();
        Rysuj.tekstL(g, font, Component.literal(Jezyk.t("czat.odpowiedz", klawisz)),
                x + 16 + 54, y + h - 22, 1f, CzatWidok.DRUGI);

        // odliczanie (pasek postępu u dołu)
        float zostalo = edycja ? 0.5f : (1f - trwa / (float) POW_MS);
        g.fill(Math.round(x + MARGINES), Math.round(y + h - 4),
                Math.round(x + MARGINES + (POW_SZER - 2 * MARGINES) * zostalo),
                Math.round(y + h - 2), (akcent & 0xFFFFFF) | 0x99000000);
    }
}
