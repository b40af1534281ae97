/*
 * Draws three parts of a tabbed in-game menu screen: a modal update panel, a changelog tab built
 * from release entries plus any pending update manifest, and a locked account tab with a key
 * field. Every draw pass appends hit rectangles to kliki, so what can be clicked follows whatever
 * the last frame drew. Layout is in GUI units, and text is drawn at double scale, so wrap widths
 * are halved before font.split. The scroll offset przewin is shared by the changelog drawing, its
 * scrollbar callback and pokazChangelog.
 */
package pl.talmelix.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import pl.talmelix.Dostep;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.aktualizacje.Aktualizator;
import pl.talmelix.aktualizacje.Changelog;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Przekaznik;
import pl.talmelix.ping.Rysuj;

public final class MenuTemerii extends Screen {

    /**
     * Each tab carries an icon key and looks up its display name under "menu.zakladka." plus the
     * constant name, so CHANGELOG reads "menu.zakladka.CHANGELOG".
     */
    private enum Zakladka {
        DRUZYNA("menu_druzyna"),
        MAPA("menu_mapa"),
        STATY("menu_staty"),
        MODULY("menu_moduly"),
        KOSMETYKI("menu_kosmetyki"),
        PINGI("menu_pingi"),
        KONTO("menu_konto"),
        OGLOSZENIA("menu_ogloszenia"),
        CHANGELOG("menu_changelog");

        final String ikona;

        Zakladka(String ikona) {
            this.ikona = ikona;
        }

        String nazwa() {
            return Jezyk.t("menu.zakladka." + name());
        }
    }

    /**
     * Prostokąt klikalny z akcją wywoływaną po trafieniu.
     */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        /**
         * All four edges are inclusive, so a point exactly at x + w or y + h still counts as a
         * hit.
         */
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * Hit rectangles are gathered during drawing: every panel, button and field drawn here adds
     * its own entry with the action to run.
     */
    private final List<Klik> kliki = new ArrayList<>();
    private final List<Pasek> paski = new ArrayList<>();
    private float[] obszar;
    // bieżący kursor
    private float mx;
    private float my;

    /**
     * Scroll offset of the changelog list; drawing clamps it between 0 and the content height
     * minus the visible height.
     */
    private float przewin;
    private EditBox poleKlucza;
    private KartaSocjalna karta;
    private boolean listaJezykow;
    /**
     * True while the update panel is open; its backdrop click and its close button set it back to
     * false.
     */
    private boolean panelAkt;

    /**
     * The changes section appears only when a manifest exists and the state is none of NAJNOWSZA,
     * BLAD or SPRAWDZAM. The panel height is summed before drawing from the same steps that y
     * advances by later, so both places must change together.
     */
    private void panelAktualizacji(GuiGraphicsExtractor g, float ekranW, float ekranH, float a) {
        Aktualizator.Manifest m = Aktualizator.najnowszy();
        Aktualizator.Stan st = Aktualizator.stan();
        boolean zmiany = m != null && st != Aktualizator.Stan.NAJNOWSZA
                && st != Aktualizator.Stan.BLAD && st != Aktualizator.Stan.SPRAWDZAM;
        float pw = Math.min(600, ekranW - 40);
        float maxTekst = pw - 48;
        List<FormattedCharSequence> linie = new ArrayList<>();
        if (zmiany) {
            for (String l : m.zmiany(Jezyk.kod()).split("\n")) {
                // linia draws at scale 2, so wrapping at half the width keeps lines inside
                // maxTekst; with pw 600, maxTekst is 552 and lines wrap at 276.
                linie.addAll(font.split(Component.literal(l), Math.round(maxTekst * 0.5F)));
            }
            // zmiany cięte do tego, co mieści się na ekranie
            int max = (int) Math.max(3, (ekranH - 320) / 20);
            // The limit is never below 3; for example, ekranH 720 allows (720 - 320) / 20 = 20
            // lines.
            if (linie.size() > max) linie = new ArrayList<>(linie.subList(0, max));
        }
        String[] stan = stanAktualizacji();
        List<FormattedCharSequence> linieStanu = font.split(Component.literal(stan[0]),
                Math.round((pw - 70) * 0.5F));
        // 62 for the title, 20 per status line plus 14, then optionally 30 for the heading, 20 per
        // change line and 10, then 64 for the mode row and 52 for the buttons.
        float ph = 62 + linieStanu.size() * 20 + 14 + (zmiany ? 30 + linie.size() * 20 + 10 : 0) + 64 + 52;
        float px = parzyste((ekranW - pw) / 2);
        float py = parzyste(Math.max(10, (ekranH - ph) / 2));

        g.fill(0, 0, Math.round(ekranW), Math.round(ekranH), Rysuj.alfa(0x88000000, a));
        // The oversized rectangle covers any screen size, so a click outside the panel closes it.
        kliki.add(new Klik(0, 0, 100000, 100000, () -> panelAkt = false));

        Rysuj.sprite(g, "panel", px - 2, py + 4, pw + 4, ph, Rysuj.alfa(0x66000000, a));
        Rysuj.sprite(g, "panel", px, py, pw, ph, Rysuj.alfa(0xFF1B1F29, a));
        Rysuj.sprite(g, "panel_obrys", px, py, pw, ph, Rysuj.alfa(0x33FFFFFF, a));
        kliki.add(new Klik(px, py, pw, ph, () -> {
        })); // klik w panel nie zamyka go

        float x = px + 24;
        float y = py + 22;
        tb(g, Jezyk.t("akt.tytul"), x, y, 1, 0xFFE8ECF1, a);
        String v = "v" + Aktualizator.wersja();
        t(g, v, px + pw - 24 - szer(v), y, 0xFF8B93A1, a);
        y += 40;

        // stan[1] is a one-letter colour code from stanAktualizacji; any code other than "z", "g"
        // or "c" gets the grey default.
        int kolor = switch (stan[1]) {
            case "z" -> 0xFF5FD38D;
            case "g" -> 0xFFF2C94C;
            case "c" -> 0xFFFF6B6B;
            default -> 0xFF8B93A1;
        };
        Rysuj.sprite(g, "kolo", x + 2, y + 5, 10, 10, Rysuj.alfa(kolor, a));
        for (FormattedCharSequence l : linieStanu) {
            linia(g, l, x + 22, y, 0xFFE8ECF1, a);
            y += 20;
        }
        y += 14;

        if (zmiany) {
            tb(g, Jezyk.t("akt.co_nowego", m.wersja()), x, y, 1, 0xFFF2C94C, a);
            y += 30;
            for (FormattedCharSequence l : linie) {
                linia(g, l, x, y, 0xFFE8ECF1, a);
                y += 20;
            }
            y += 10;
        }

        g.fill(Math.round(px + 16), Math.round(y), Math.round(px + pw - 16), Math.round(y + 1),
                Rysuj.alfa(0x12FFFFFF, a));

        // tryb sprawdzania aktualizacji
        Konfig k = TalmelixClient.konfig;
        String[] tryby = Aktualizator.TRYBY;
        String[] nazwy = new String[tryby.length];
        for (int j = 0; j < tryby.length; j++) nazwy[j] = Jezyk.t("akt.tryb." + tryby[j].toLowerCase());
        float prawo = px + pw - 24;
        // The chips are right-aligned at prawo, and the highlighted chip is the mode equal to the
        // saved setting.
        chipy(g, prawo, y + 17, a, nazwy,
                indeks -> tryby[indeks].equals(k.aktualizacje),
                indeks -> {
                    // An immediate check runs only when the mode moves away from WYLACZONE;
                    // switching between two enabled modes does not trigger one.
                    boolean bylo = "WYLACZONE".equals(k.aktualizacje);
                    k.aktualizacje = tryby[indeks];
                    if (bylo && !"WYLACZONE".equals(k.aktualizacje)) {
                        // właśnie włączone – sprawdź od razu
                        Aktualizator.sprawdz(false);
                    }
                });
        // The row's label text is limited to the space left of the chips, so the two never
        // overlap.
        wiersz(g, px + 6, y + 3, Jezyk.t("akt.tryb"), Jezyk.t("akt.tryb.opis"), prawo - szerChipow(nazwy), a);
        y += 64;

        String zamknij = Jezyk.t("akt.zamknij");
        float zw = Math.max(110, szerB(zamknij) + 36);
        przycisk(g, px + pw - 24 - zw, y + 4, zw, zamknij, a, () -> {
            panelAkt = false;
            Dzwieki.klik();
        });
        // The install button appears only in state DOSTEPNA and is disabled while
        // Aktualizator.pracuje() is true. Otherwise a check button is shown; it skips the check
        // while work is running but still plays the click sound.
        if (st == Aktualizator.Stan.DOSTEPNA) {
            String inst = Jezyk.t("akt.zainstaluj");
            przyciskGlowny(g, x, y + 4, Math.max(160, szerB(inst) + 36), inst, !Aktualizator.pracuje(), a, () -> {
                Aktualizator.sprawdz(true);
                Dzwieki.klik();
            });
        } else {
            String spr = Jezyk.t("akt.sprawdz");
            przycisk(g, x, y + 4, Math.max(150, szerB(spr) + 36), spr, a, () -> {
                if (!Aktualizator.pracuje()) Aktualizator.sprawdz(false);
                Dzwieki.klik();
            });
        }
    }

    /**
     * Linia tekstu rysowana w podwójnej skali.
     */
    private void linia(GuiGraphicsExtractor g, FormattedCharSequence l, float x, float y, int kolor, float a) {
        // Push and pop keep the translate and scale from leaking into later drawing; each scaled
        // line is 20 units tall, which is why callers step y by 20.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(2.0F);
        g.text(font, l, 0, 0, Rysuj.alfa(kolor, a), false);
        g.pose().popMatrix();
    }

    private static int kolorRodzaju(String rodzaj) {
        // Any kind other than "nowe" or "poprawki" falls back to the third colour.
        return switch (rodzaj) {
            case "nowe" -> 0xFF5FD38D;
            case "poprawki" -> 0xFF7DB4FF;
            default -> 0xFFB98CFF;
        };
    }

    private static boolean nowyChangelog() {
        String teraz = Aktualizator.wersja();
        // True only when the running version differs from the one last seen and the changelog has
        // an entry for it, so a version without an entry never shows the dot.
        return !teraz.equals(TalmelixClient.konfig.changelogWidziany)
                && Changelog.wpis(teraz) != null;
    }

    /**
     * Each card is laid out in advance: the kinds it shows, then for each kind its points, each
     * point already split into wrapped lines, plus its flags and total height h.
     */
    private record KartaZmian(Changelog.Wydanie w, List<String> rodzaje,
            List<List<List<FormattedCharSequence>>> punkty,
            boolean twoja, boolean nowa, boolean akcja, float h) {
    }

    /**
     * Zakładka z listą wydań i ich zmian.
     */
    private void changelog(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        // The changelog is refreshed before it is read. Marking it as seen saves the config only
        // once, because nowyChangelog is false from then on.
        Changelog.odswiez();
        String teraz = Aktualizator.wersja();
        // wejście w changelog = "przeczytane", kropka znika
        if (nowyChangelog()) {
            TalmelixClient.konfig.changelogWidziany = teraz;
            TalmelixClient.konfig.zapisz();
        }

        float ky = naglowek(g, Zakladka.CHANGELOG.nazwa(),
                przytnij(Jezyk.t("zmiany.opis", teraz), w), x, y, a);

        // czekająca aktualizacja bez wpisu w changelogu dostaje wpis z manifestu na górze
        List<Changelog.Wydanie> lista = new ArrayList<>(Changelog.wydania());
        Aktualizator.Manifest m = Aktualizator.najnowszy();
        Aktualizator.Stan st = Aktualizator.stan();
        // An update is waiting when the manifest is newer than the running version and the state
        // is DOSTEPNA, POBIERAM or GOTOWA.
        boolean czeka = m != null && Aktualizator.nowsza(m.wersja(), teraz)
                && (st == Aktualizator.Stan.DOSTEPNA || st == Aktualizator.Stan.POBIERAM
                || st == Aktualizator.Stan.GOTOWA);
        if (czeka && Changelog.wpis(m.wersja()) == null) {
            List<String> p = new ArrayList<>();
            for (String l : m.zmiany(Jezyk.kod()).split("\n"))
                if (!l.isBlank()) p.add(l.trim());
            // The synthetic entry has an empty date and text only for the current language. All
            // non-blank lines go under "nowe", and the entry is put first in the list.
            lista.add(0, new Changelog.Wydanie(m.wersja(), "",
                    Map.of(Jezyk.kod(), Map.of("nowe", p))));
        }

        float pad = 18;
        float tekstW = w - pad * 2 - 18;
        // rozbij punkty już na wiersze, żeby znać wysokość zanim narysuje się choćby jedna karta
        List<KartaZmian> karty = new ArrayList<>();
        float calosc = 0;
        for (Changelog.Wydanie wyd : lista) {
            boolean nowa = Aktualizator.nowsza(wyd.wersja(), teraz);
            // Neither version is newer than the other, so the entry matches the running version.
            boolean twoja = !nowa && !Aktualizator.nowsza(teraz, wyd.wersja());
            // Only the entry whose version equals the manifest version exactly gets the install or
            // status row.
            boolean akcja = czeka && nowa && !Aktualizator.nowsza(m.wersja(), wyd.wersja())
                    && !Aktualizator.nowsza(wyd.wersja(), m.wersja());
            List<String> rodzaje = new ArrayList<>();
            List<List<List<FormattedCharSequence>>> punkty = new ArrayList<>();
            // The card height mirrors kartaZmian: 48 for the header, 30 per kind, 20 per line plus
            // 4 per point, 8 per kind, 42 for the action row and 6 of padding. One kind with a
            // single two-line point gives 48 + 30 + 44 + 8 + 6 = 136.
            float kh = 48;
            for (String r : Changelog.RODZAJE) {
                List<String> pp = wyd.punkty(Jezyk.kod(), r);
                if (pp.isEmpty()) continue;
                rodzaje.add(r);
                List<List<FormattedCharSequence>> zaw = new ArrayList<>();
                kh += 30;
                for (String p : pp) {
                    List<FormattedCharSequence> l = font.split(Component.literal(p),
                            Math.round(tekstW * 0.5F));
                    zaw.add(l);
                    kh += l.size() * 20 + 4;
                }
                punkty.add(zaw);
                kh += 8;
            }
            if (akcja) kh += 42;
            kh = parzyste(kh + 6);
            karty.add(new KartaZmian(wyd, rodzaje, punkty, twoja, nowa, akcja, kh));
            calosc += kh + 10;
        }
        // Each card adds a 10-unit gap after itself; the trailing gap is removed, and an empty
        // list stays at 0.
        calosc = Math.max(0, calosc - 10);
        float dolOkna = y + h;

        if (!Changelog.zSieci() && st == Aktualizator.Stan.BLAD) {
            t(g, przytnij(Jezyk.t("zmiany.offline"), w), x, ky - 8, 0xFF8B93A1, a);
            ky += 22;
        }
        if (karty.isEmpty()) {
            t(g, Jezyk.t("zmiany.pusto"), x, ky, 0xFF8B93A1, a);
            return;
        }
        // With content 900 tall and a visible area of 500, the offset is clamped to 0..400, which
        // also corrects a value set by pokazChangelog.
        przewin = Math.max(0, Math.min(przewin, Math.max(0, calosc - (dolOkna - ky))));

        // wszystko, co wystaje poza okno, przycina obszar
        obszar(g, x - 4, ky - 4, x + w + 4, dolOkna);
        float cy = ky - parzyste(przewin);
        for (KartaZmian k : karty) {
            // The loop stops at the first card starting below the window. Cards wholly above the
            // window are skipped, but cy still advances past them.
            if (cy > dolOkna) break;
            if (cy + k.h() >= ky - 4) kartaZmian(g, k, x, cy, w, pad, a, st);
            cy += k.h() + 10;
        }
        koniecObszaru(g);

        // The scrollbar adds its own hit rectangles and writes the dragged value back into
        // przewin.
        pasek(g, kliki, paski, x + w + 8, ky, dolOkna - ky, calosc, przewin, a, mx, my, v -> przewin = v);
    }

    private void kartaZmian(GuiGraphicsExtractor g, KartaZmian k, float x, float y, float w, float pad,
            float a, Aktualizator.Stan st) {
        Rysuj.sprite(g, "panel", x, y, w, k.h(), Rysuj.alfa(0xFF171B24, a));
        if (k.nowa()) Rysuj.sprite(g, "panel", x, y, w, k.h(), Rysuj.alfa(0x14F2C94C, a));
        Rysuj.sprite(g, "panel_obrys", x, y, w, k.h(),
                Rysuj.alfa(k.nowa() ? 0xB3F2C94C : (k.twoja() ? 0x66F2C94C : 0x1AFFFFFF), a));

        float hx = x + pad;
        float hy = y + 16;
        String v = "v" + k.w().wersja();
        tb(g, v, hx, hy, 1, k.nowa() || k.twoja() ? 0xFFF2C94C : 0xFFE8ECF1, a);
        float px = hx + szerB(v) + 12;
        if (k.nowa()) {
            String n = Jezyk.t("zmiany.nowa").toUpperCase();
            float pw = szerB(n) + 16;
            Rysuj.sprite(g, "maly", px, hy - 4, pw, 24, Rysuj.alfa(0xFFF2C94C, a));
            tb(g, n, px + 8, hy, 1, 0xFF1A1405, a);
        } else if (k.twoja()) {
            String n = Jezyk.t("zmiany.twoja");
            float pw = szer(n) + 16;
            Rysuj.sprite(g, "maly", px, hy - 4, pw, 24, Rysuj.alfa(0x26F2C94C, a));
            Rysuj.sprite(g, "maly_obrys", px, hy - 4, pw, 24, Rysuj.alfa(0x66F2C94C, a));
            t(g, n, px + 8, hy, 0xFFF2C94C, a);
        }
        if (!k.w().data().isEmpty()) {
            String d = data(k.w().data());
            t(g, d, x + w - pad - szer(d), hy, 0xFF8B93A1, a);
        }

        // The vertical steps here must stay equal to those used for kh in changelog, or the cards
        // overlap or leave gaps.
        float yy = y + 48;
        for (int i = 0; i < k.rodzaje().size(); i++) {
            String r = k.rodzaje().get(i);
            int kolor = kolorRodzaju(r);
            String n = Jezyk.t("zmiany." + r).toUpperCase();
            float pw = szerB(n) + 16;
            // The badge keeps the kind colour's RGB and replaces its alpha with 0x2E for a
            // translucent background.
            Rysuj.sprite(g, "maly", hx, yy, pw, 22, Rysuj.alfa(0x2E000000 | (kolor & 0xFFFFFF), a));
            tb(g, n, hx + 8, yy + 2, 1, kolor, a);
            yy += 30;
            for (List<FormattedCharSequence> linie : k.punkty().get(i)) {
                Rysuj.sprite(g, "kolo", hx + 4, yy + 6, 6, 6, Rysuj.alfa(kolor, a));
                for (FormattedCharSequence l : linie) {
                    linia(g, l, hx + 18, yy, 0xFFE8ECF1, a);
                    yy += 20;
                }
                yy += 4;
            }
            yy += 8;
        }

        if (k.akcja()) {
            if (st == Aktualizator.Stan.DOSTEPNA) {
                String inst = Jezyk.t("akt.zainstaluj");
                przyciskGlowny(g, hx, yy, Math.max(160, szerB(inst) + 36), inst, !Aktualizator.pracuje(), a,
                        () -> {
                            Aktualizator.sprawdz(true);
                            Dzwieki.klik();
                        });
            } else {
                // In every other waiting state, the status line from stanAktualizacji is shown
                // instead of a button.
                Rysuj.sprite(g, "kolo", hx + 2, yy + 10, 10, 10, Rysuj.alfa(0xFFF2C94C, a));
                t(g, przytnij(stanAktualizacji()[0], w - pad * 2 - 24), hx + 22, yy + 6,
                        0xFFF2C94C, a);
            }
        }
    }

    /**
     * Data ISO (rrrr-mm-dd) zamieniona na dd.mm.rrrr dla języków innych niż angielski.
     */
    private static String data(String iso) {
        String[] p = iso.split("-");
        // Input that does not split into exactly three parts is returned unchanged; otherwise
        // "a-b-c" becomes "c.b.a" for any language but "en".
        return p.length == 3 && !"en".equals(Jezyk.kod()) ? p[2] + "." + p[1] + "." + p[0] : iso;
    }

    /**
     * Przełącza na changelog przewinięty o podaną wartość.
     */
    public void pokazChangelog(float ile) {
        // The language list is closed so the changelog is not covered by it; the offset given is
        // clamped on the next draw.
        listaJezykow = false;
        przelacz(Zakladka.CHANGELOG);
        przewin = ile;
    }

    /**
     * Czy pokazać kropkę nowego changelogu.
     */
    public static boolean kropkaChangelogu() {
        return nowyChangelog();
    }

    /**
     * Wzór kłódki, 8 kolumn na 9 wierszy.
     */
    private static final String[] KLODKA = {
            "..####..",
            ".##..##.",
            ".#....#.",
            ".#....#.",
            "########",
            "###..###",
            "###..###",
            "########",
            "########",
    };

    /**
     * Rysuje kłódkę z wzoru {@link #KLODKA}; s to mnożnik rozmiaru piksela wzoru.
     */
    private static void klodka(GuiGraphicsExtractor g, float x, float y, int s, int kolor, float a) {
        // Each pattern cell is drawn as a square 2 * s pixels wide; with s = 3 the lock is 48 by
        // 54 pixels.
        int p = 2 * s;
        int c = Rysuj.alfa(kolor, a);
        int x0 = Math.round(x);
        int y0 = Math.round(y);
        for (int r = 0; r < KLODKA.length; r++) {
            for (int k = 0; k < 8; k++) {
                if (KLODKA[r].charAt(k) != '#') continue;
                g.fill(x0 + k * p, y0 + r * p, x0 + (k + 1) * p, y0 + (r + 1) * p, c);
            }
        }
    }

    /**
     * Zakładka konta, gdy dostęp jest zablokowany – powód i pole na klucz.
     */
    private void kontoZablokowane(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        float ky = naglowek(g, Zakladka.KONTO.nazwa(), Jezyk.t("blokada.opis"), x, y, a);
        Dostep.Stan stan = Dostep.stan();
        Przekaznik p = TalmelixClient.przekaznik;

        karta(g, x, ky, w, 110, a);
        Rysuj.sprite(g, "maly", x + 18, ky + 18, 74, 74, Rysuj.alfa(0x14F2C94C, a));
        klodka(g, x + 31, ky + 28, 3, 0xFFF2C94C, a);

        tb(g, Jezyk.t("blokada.tytul"), x + 110, ky + 20, 1, 0xFFE8ECF1, a);
        // SPRAWDZAM shows the checking text only while the relay reports no error; otherwise it
        // shows the no-connection text. Every state other than ODRZUCONY and SPRAWDZAM falls back
        // to the missing-key text.
        String powod = switch (stan) {
            case ODRZUCONY -> Jezyk.t("blokada.odrzucony");
            case SPRAWDZAM -> p.blad().isEmpty()
                    ? Jezyk.t("blokada.sprawdzam")
                    : Jezyk.t("blokada.brak_polaczenia");
            default -> Jezyk.t("blokada.brak_klucza");
        };
        akapit(g, powod, x + 110, ky + 46, w - 128,
                stan == Dostep.Stan.ODRZUCONY
                        ? 0xFFFF6B6B : 0xFF8B93A1, a);
        ky += 122;

        karta(g, x, ky, w, 168, a);
        float ry = ky + 16;
        // Three numbered steps are drawn 34 apart, and each step's text is trimmed to the card
        // width.
        for (int i = 1; i <= 3; i++) {
            Rysuj.sprite(g, "maly", x + 18, ry, 26, 26, Rysuj.alfa(0x26F2C94C, a));
            tb(g, String.valueOf(i), x + 31 - szerB(String.valueOf(i)) / 2, ry + 4, 1, 0xFFF2C94C, a);
            t(g, przytnij(Jezyk.t("blokada.krok" + i), w - 72), x + 56, ry + 4, 0xFFE8ECF1, a);
            ry += 34;
        }

        // pole i przycisk stoją obok siebie
        float pw = w - 36 - 150;
        Rysuj.sprite(g, "maly", x + 18, ry + 6, pw, 38,
                Rysuj.alfa(poleKlucza.isFocused() ? 0x1FFFFFFF : 0x12FFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", x + 18, ry + 6, pw, 38,
                Rysuj.alfa(poleKlucza.isFocused() ? 0x80F2C94C : 0x33FFFFFF, a));
        // The hint is set on every frame, so a language change shows up at once.
        poleKlucza.setHint(Component.literal(Jezyk.t("blokada.podpowiedz"))
                .withStyle(ChatFormatting.DARK_GRAY));
        // The EditBox is placed in unscaled screen coordinates, so GUI positions are multiplied by
        // Rysuj.SKALA.
        poleKlucza.setX(Math.round((x + 30) * Rysuj.SKALA));
        poleKlucza.setY(Math.round((ry + 20) * Rysuj.SKALA));
        poleKlucza.setWidth(Math.round((pw - 24) * Rysuj.SKALA));
        // Clicking the field frame gives focus to both the screen and the box, so typing reaches
        // the field.
        kliki.add(new Klik(x + 18, ry + 6, pw, 38, () -> {
            setFocused(poleKlucza);
            poleKlucza.setFocused(true);
        }));
        // The connect button is enabled only while the field holds non-blank text.
        przyciskGlowny(g, x + w - 18 - 140, ry + 6, 140, Jezyk.t("blokada.polacz"),
                !poleKlucza.getValue().isBlank(), a, this::zapiszKlucz);
    }

    /**
     * Zapisuje wpisany klucz (także podany z prefiksem komendy "talmelix klucz") i łączy ponownie.
     */
    private void zapiszKlucz() {
        // An optional leading slash and "talmelix klucz" prefix are stripped, so "/talmelix klucz
        // abc" and "abc" both store "abc". Input that ends up empty changes nothing.
        String k = poleKlucza.getValue().trim().replaceFirst("^/?temeria\\s+klucz\\s+", "").trim();
        if (k.isEmpty()) return;
        TalmelixClient.konfig.klucz = k;
        TalmelixClient.konfig.zapisz();
        // The key is saved to the config before reconnecting; afterwards the field is cleared and
        // loses focus.
        TalmelixClient.przekaznik.polaczPonownie();
        poleKlucza.setValue("");
        poleKlucza.setFocused(false);
        Dzwieki.klik();
    }

}
