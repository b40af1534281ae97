/*
 * Draws three views of the in-game menu screen: the stats tab, the modules tab and the settings of
 * a single module. The stats tab shows a live-session card with a start or stop button, war
 * totals, and a scrolling history whose rows expand into a timeline detail. The modules tab lays
 * tiles in a scrolling grid, with admin locks, toggles and a gear that switches to that module's
 * settings. Clickable rectangles go into kliki and scrollbars into paski while drawing, and mx/my
 * drive the hover tests. A single offset, przewin, is shared by all scrolling views and clamped
 * again every frame.
 */
package pl.talmelix.menu;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import pl.talmelix.Jezyk;
import pl.talmelix.hud.EdytorHud;
import pl.talmelix.moduly.BlokadyAdmina;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.staty.Staty;

public final class MenuTemerii extends Screen {

    /**
     * Each tab holds an icon key and gets its label from Jezyk under "menu.zakladka." plus the
     * constant name, for example "menu.zakladka.STATY".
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

    /** Klikalny prostokąt zapamiętany przy rysowaniu. */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        /**
         * Bounds are inclusive on both edges, so Klik(10, 20, 30, 40) is hit for x from 10 to 40
         * and y from 20 to 60.
         */
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * The gear click in the modules grid sets this to the current time when it switches to a
     * module's settings.
     */
    private long zmiana = otwarte;
    /**
     * Drawing code appends a Klik for every button, history row, toggle and gear it paints, so
     * this list only holds what was actually drawn.
     */
    private final List<Klik> kliki = new ArrayList<>();
    private final List<Pasek> paski = new ArrayList<>();
    private float[] obszar;
    private float mx;
    private float my;
    /**
     * Scroll offset in pixels for whichever list is showing; each view clamps it to between zero
     * and content height minus visible height.
     */
    private float przewin;
    private KartaSocjalna karta;
    /**
     * Id of the expanded history session, or null; clicking the same row again sets it back to
     * null.
     */
    private String rozwinieta;
    /**
     * Module whose settings przewijane draws; set by the gear on a module tile.
     */
    private Modul ustawienia;

    /**
     * Content heights of the kill and visuals settings, which przewijane uses for their scroll
     * range.
     */
    private float zabWysokosc = 700;
    private float wizWysokosc = 600;

    private void staty(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        float ky = naglowek(g, Zakladka.STATY.nazwa(), Jezyk.t("staty.opis"), x, y, a);
        long teraz = System.currentTimeMillis();
        Staty.Sesja trwa = Staty.trwa();

        // --- sesja na żywo ---
        karta(g, x, ky, w, 64, a);
        if (trwa != null) {
            // Toggles every 600 ms: 1200 ms gives 2, which is even and picks the first color,
            // while 1800 ms gives 3 and picks the second.
            boolean mig = (teraz / 600) % 2 == 0;
            g.fill(Math.round(x + 18), Math.round(ky + 14), Math.round(x + 28), Math.round(ky + 24),
                    Rysuj.alfa(mig ? 0xFFFF6B6B : 0xFF7A2A2A, a));
            // For a war, the remaining time is start + planned − now, floored at zero so an
            // overrun shows 0:00 instead of a negative value.
            String opis = "WOJNA".equals(trwa.typ)
                    ? Jezyk.t("staty.wojna_trwa", godzina(trwa.start), czas(Math.max(0, trwa.start + trwa.planowany - teraz)))
                    : Jezyk.t("staty.reczne_trwa", godzina(trwa.start));
            tb(g, Jezyk.t("staty.na_zywo"), x + 36, ky + 10, 1.0F, 0xFFFF6B6B, a);
            // Manual sessions keep 230 px free on the right for the K/D text and the stop button,
            // while wars keep only 40.
            t(g, przytnij(opis, w - ("RECZNA".equals(trwa.typ) ? 230 : 40)), x + 18, ky + 36, 0xFF8B93A1, a);
            Staty.Gracz ja = trwa.mnie();
            // Shifted 90 px left for manual sessions so it clears the stop button; shows 0/0 when
            // the player has no entry.
            kdPrawo(g, ja == null ? 0 : ja.k, ja == null ? 0 : ja.d, x + w - 18 - ("RECZNA".equals(trwa.typ) ? 90 : 0), ky + 10, a);
            if ("RECZNA".equals(trwa.typ)) {
                przycisk(g, x + w - 18 - 78, ky + 17, 78, Jezyk.t("staty.stop"), a,
                        () -> { Staty.zatrzymaj(System.currentTimeMillis()); Dzwieki.klik(); });
            }
        } else {
            tb(g, Jezyk.t("staty.nie_licze"), x + 18, ky + 10, 1.0F, 0xFFE8ECF1, a);
            t(g, przytnij(Jezyk.t("staty.nie_licze_opis"), w - 230), x + 18, ky + 36, 0xFF8B93A1, a);
            String start = Jezyk.t("staty.zacznij");
            float bw = szerB(start) + 32;
            // Enabled only when minecraft.level is non-null, so a manual count can't be started
            // outside a world.
            przyciskGlowny(g, x + w - 18 - bw, ky + 17, bw, start, minecraft.level != null, a,
                    () -> { Staty.zacznijRecznie(System.currentTimeMillis()); Dzwieki.klik(); });
        }

        // --- historia: najnowsza na górze ---
        ArrayList<Staty.Sesja> sesje = new ArrayList<>(Staty.sesje());
        // The copy is reversed so the newest session is drawn first.
        Collections.reverse(sesje);
        // Totals count only war sessions; a war without the player's entry still raises the war
        // count but adds no kills or deaths.
        int sk = 0, sd = 0, wojen = 0;
        for (Staty.Sesja s : sesje) {
            if (!"WOJNA".equals(s.typ)) continue;
            wojen++;
            Staty.Gracz ja = s.mnie();
            if (ja != null) {
                sk += ja.k;
                sd += ja.d;
            }
        }
        float sy = ky + 76;
        t(g, Jezyk.t("staty.suma", wojen, sk, sd, kd(sk, sd)), x, sy, 0xFF8B93A1, a);
        float ly = sy + 28;
        // The list fills the space from below the summary line to the bottom of the panel.
        float lh = y + h - ly;

        if (sesje.isEmpty()) {
            t(g, Jezyk.t("staty.brak"), x, ly + 6, 0xFF8B93A1, a);
            return;
        }
        float wiersz = 44;
        float szczegoly = 132;
        float calosc = 0;
        // Content height is 44 per row plus 132 for the expanded one; for example, 5 sessions with
        // one expanded give 352, and with lh = 300 the scroll is capped at 52.
        for (Staty.Sesja s : sesje) calosc += wiersz + (s.id.equals(rozwinieta) ? szczegoly : 0);
        przewin = Math.max(0, Math.min(przewin, Math.max(0, calosc - lh)));

        // Clipping hides rows scrolled above or below the list band.
        g.enableScissor(Math.round(x), Math.round(ly), Math.round(x + w), Math.round(ly + lh));
        float ry = ly - przewin;
        for (Staty.Sesja s : sesje) {
            boolean otwarta = s.id.equals(rozwinieta);
            // Hover also requires the mouse inside the list band, so a row hidden by the clip does
            // not light up.
            boolean hover = najechane(x, ry, w, wiersz - 6) && my >= ly && my <= ly + lh;
            Rysuj.sprite(g, "maly", x, ry, w, wiersz - 6 + (otwarta ? szczegoly : 0),
                    Rysuj.alfa(hover || otwarta ? 0x14FFFFFF : 0x0AFFFFFF, a));
            String typ = Jezyk.t("WOJNA".equals(s.typ) ? "staty.typ_wojna" : "staty.typ_reczne");
            int kolorTypu = "WOJNA".equals(s.typ) ? 0xFFF2C94C : 0xFF7DB4FF;
            float tw = szer(typ) + 16;
            // The badge background keeps the type color's RGB and replaces its alpha byte with a
            // fixed low one.
            Rysuj.sprite(g, "maly", x + 10, ry + 6, tw, 26, Rysuj.alfa(kolorTypu & 0x00FFFFFF | 0x24000000, a));
            t(g, typ, x + 18, ry + 10, kolorTypu, a);
            // The date comes from s.start and the hours from s.od and s.koniec; an ongoing session
            // shows an ellipsis instead of an end hour.
            String kiedy = data(s.start) + " · " + godzina(s.od) + "–" + (s.trwa() ? "…" : godzina(s.koniec));
            t(g, przytnij(kiedy + "  " + s.serwer, w - tw - 210), x + 20 + tw, ry + 10, 0xFFE8ECF1, a);
            Staty.Gracz ja = s.mnie();
            kdPrawo(g, ja == null ? 0 : ja.k, ja == null ? 0 : ja.d, x + w - 12, ry + 10, a);

            // Rows become clickable only while the mouse is inside the list band; the rectangle's
            // top is clamped to ly and its height to what remains above the band's bottom.
            if (my >= ly && my <= ly + lh) {
                String id = s.id;
                // The id is copied into a local so the lambda toggles this row's session.
                kliki.add(new Klik(x, Math.max(ly, ry), w, Math.min(wiersz - 6, ly + lh - ry),
                        () -> { rozwinieta = id.equals(rozwinieta) ? null : id; Dzwieki.klik(); }));
            }
            // The detail sits directly under the 44 px row, inset 18 px on each side.
            if (otwarta) szczegoly(g, s, x + 18, ry + wiersz, w - 36, a);
            ry += wiersz + (otwarta ? szczegoly : 0);
        }
        g.disableScissor();
    }

    /** Rozwinięta sesja: oś czasu zabójstw i zgonów, bronie, nemezis i najlepsi gracze. */
    private void szczegoly(GuiGraphicsExtractor g, Staty.Sesja s, float x, float y, float w, float a) {
        long od = s.od;
        // For an ongoing session the timeline ends at the current time, so it stretches as time
        // passes.
        long doKiedy = s.trwa() ? System.currentTimeMillis() : s.koniec;

        // oś czasu z zabójstwami (nad osią) i zgonami (pod osią)
        float os = y + 18;
        g.fill(Math.round(x), Math.round(os), Math.round(x + w), Math.round(os + 2), Rysuj.alfa(0x33FFFFFF, a));
        t(g, godzina(od), x, os + 8, 0xFF8B93A1, a);
        String kon = godzina(doKiedy);
        t(g, kon, x + w - szer(kon), os + 8, 0xFF8B93A1, a);
        for (Staty.Zdarzenie z : s.moje) {
            // The fraction of the session is clamped to 0..1, and Math.max(1, …) avoids dividing
            // by zero; with od = 0, end = 600000 and t = 150000, px = x + w/4.
            float px = x + w * Math.max(0, Math.min(1, (float) (z.t() - od) / Math.max(1, doKiedy - od)));
            // A kill is an event whose killer matches s.ja, ignoring case; kills rise 10 px above
            // the axis and deaths drop 12 px below it.
            boolean kill = z.zabojca() != null && z.zabojca().equalsIgnoreCase(s.ja);
            int k = kill ? 0xFF5FD38D : 0xFFFF6B6B;
            g.fill(Math.round(px - 2), Math.round(os - (kill ? 10 : 0)), Math.round(px + 2),
                    Math.round(os + (kill ? 0 : 12)), Rysuj.alfa(k, a));
        }

        Staty.Gracz ja = s.mnie();
        float ry = os + 34;
        // Without the player's entry, only the timeline and a notice are shown.
        if (ja == null) {
            t(g, Jezyk.t("staty.bez_mnie"), x, ry, 0xFF8B93A1, a);
            return;
        }
        t(g, przytnij(Jezyk.t("staty.bronie", najczestsze(ja.bron, 3)), w), x, ry, 0xFFE8ECF1, a);
        t(g, przytnij(Jezyk.t("staty.nemezis", najczestsze(ja.zabojcy, 1), najczestsze(ja.ofiary, 1)), w),
                x, ry + 22, 0xFFE8ECF1, a);
        ArrayList<Staty.Gracz> top = new ArrayList<>(s.gracze.values());
        // Sorted by kills descending, with ties going to the player with fewer deaths; at most
        // three are listed.
        top.sort((p, q) -> p.k != q.k ? q.k - p.k : p.d - q.d);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            if (i > 0) sb.append(" · ");
            sb.append(i + 1).append(". ").append(top.get(i).nick).append(" ")
                    .append(top.get(i).k).append("/").append(top.get(i).d);
        }
        t(g, przytnij(Jezyk.t("staty.top", sb.toString()), w), x, ry + 44, 0xFF8B93A1, a);
    }

    /**
     * The bold width is measured so the text ends exactly at prawa; it is highlighted whenever k
     * >= d, including 0/0.
     */
    private void kdPrawo(GuiGraphicsExtractor g, int k, int d, float prawa, float y, float a) {
        String s = "K " + k + "  D " + d + "  " + kd(k, d);
        float sw = Rysuj.szerokosc(font, Component.literal(s)
                .withStyle(ChatFormatting.BOLD), 1.0F);
        tb(g, s, prawa - sw, y, 1.0F, k >= d ? 0xFF5FD38D : 0xFFE8ECF1, a);
    }

    private static String kd(int k, int d) {
        // With zero deaths the ratio is the kill count, so 5/0 gives "5.00" and 7/2 gives "3.50";
        // Locale.ROOT keeps a dot as the decimal separator.
        return String.format(Locale.ROOT, "%.2f", d == 0 ? (float) k : (float) k / d);
    }

    /**
     * Sorts entries by count descending, with ties kept in the map's iteration order since the
     * sort is stable, and joins the first ile as "name ×count"; an empty map gives a dash.
     */
    private static String najczestsze(Map<String, Integer> m, int ile) {
        if (m.isEmpty()) return "—";
        ArrayList<Map.Entry<String, Integer>> l = new ArrayList<>(m.entrySet());
        l.sort((p, q) -> q.getValue() - p.getValue());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(ile, l.size()); i++) {
            if (i > 0) sb.append(", ");
            sb.append(l.get(i).getKey()).append(" ×").append(l.get(i).getValue());
        }
        return sb.toString();
    }

    private static String godzina(long ms) {
        // Formatted in the system default time zone, as is data below.
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static String data(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
                .format(DateTimeFormatter.ofPattern("dd.MM"));
    }

    private static String czas(long ms) {
        // Whole minutes as h:mm with seconds dropped, for example 3725000 ms gives 62 minutes and
        // "1:02".
        long min = ms / 60_000;
        return min / 60 + ":" + String.format("%02d", min % 60);
    }

    private void moduly(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        String edytuj = Jezyk.t("edytor.otworz");
        float bw = szerB(edytuj) + 28;
        // The description is trimmed to leave room for the editor button plus a 16 px gap.
        float ky = naglowek(g, Zakladka.MODULY.nazwa(), przytnij(Jezyk.t("modul.opis"), w - bw - 16), x, y, a);
        przycisk(g, x + w - bw, y + 36, bw, edytuj, a,
                () -> { Dzwieki.klik(); minecraft.gui.setScreen(new EdytorHud(this)); });

        Modul[] mm = Arrays.stream(Modul.values())
                .filter(m -> !m.wWizualiach()).toArray(Modul[]::new);
        long panikOd = BlokadyAdmina.panikOd();
        // An active panic lock draws a banner and pushes the grid down by 36 px.
        if (panikOd > 0) {
            Rysuj.sprite(g, "maly", x, ky - 8, w, 34, Rysuj.alfa(0x59E5243F, a));
            Rysuj.sprite(g, "maly_obrys", x, ky - 8, w, 34, Rysuj.alfa(0xCCFF6B6B, a));
            klodka(g, x + 12, ky - 1, 1, 0xFFFFD0D5, a);
            t(g, przytnij(Jezyk.t("blokada_admin.panik", BlokadyAdmina.godzina(panikOd)), w - 50),
                    x + 36, ky, 0xFFFFE4E7, a);
            ky += 36;
        }
        // Three columns from 800 px up, otherwise two; at w = 900 each tile is (900 − 20) / 3,
        // about 293 px wide.
        int kol = w >= 800 ? 3 : 2;
        float gap = 10;
        float kw = (w - gap * (kol - 1)) / kol;
        float kh = 98;
        float dolOkna = y + h;
        // Rows are the ceiling of count over columns, each 98 + 8 tall minus the last gap; 7
        // modules in 2 columns give 4 rows and 416 px.
        float wysokosc = ((mm.length + kol - 1) / kol) * (kh + 8) - 8;
        przewin = Math.max(0, Math.min(przewin, Math.max(0, wysokosc - (dolOkna - ky))));
        obszar(g, x - 4, ky - 4, x + w + 4, dolOkna);

        for (int i = 0; i < mm.length; i++) {
            Modul m = mm[i];
            float kx = x + (i % kol) * (kw + gap);
            float kyy = ky + (i / kol) * (kh + 8) - przewin;
            // Tiles lying wholly outside the visible band are skipped.
            if (kyy + kh < ky || kyy > dolOkna) continue;
            // True only when the tile's bottom control row lies fully inside the band, so toggles
            // and gears are never registered while they are clipped.
            boolean widac = kyy + kh - 38 >= ky && kyy + kh - 10 <= dolOkna;
            boolean wl = m.wlaczony();
            boolean admin = BlokadyAdmina.zablokowany(m);
            // The temporary unlock time is only looked up for modules that are not admin-locked.
            long odblokowanyDo = admin ? 0 : BlokadyAdmina.odblokowanyDo(m);
            Rysuj.sprite(g, "panel", kx, kyy, kw, kh, Rysuj.alfa(0xFF171B24, a));
            Rysuj.sprite(g, "panel_obrys", kx, kyy, kw, kh,
                    Rysuj.alfa(admin ? 0x99FF6B6B : wl && !m.wkrotce ? 0x66F2C94C : 0x1AFFFFFF, a));
            Rysuj.ikona(g, m.ikona, kx + 30, kyy + 30, 2.0F,
                    Rysuj.alfa(m.wkrotce || admin ? 0x66FFFFFF : 0xFFFFFFFF, a));
            tb(g, przytnij(m.nazwa(), kw - 70), kx + 56, kyy + 12, 1.0F,
                    m.wkrotce || admin ? 0xFF8B93A1 : 0xFFE8ECF1, a);
            if (admin) {
                t(g, przytnij(Jezyk.t("blokada_admin.modul"), kw - 70), kx + 56, kyy + 34, 0xFFFF6B6B, a);
            } else if (odblokowanyDo > 0) {
                t(g, przytnij(Jezyk.t("blokada_admin.do",
                        BlokadyAdmina.godzina(odblokowanyDo)), kw - 70), kx + 56, kyy + 34, 0xFFF2C94C, a);
            } else {
                t(g, przytnij(m.opis(), kw - 70), kx + 56, kyy + 34, 0xFF8B93A1, a);
            }

            // dolny wiersz kafelka: pastylka wkrótce, kłódka zablokowania, zebatka, przełącznik
            float dol = kyy + kh - 38;
            if (admin) {
                // czerwona pastylka z kłódką zastępuje przełącznik: nie ma czego włączyć ani wyłączyć
                String n = Jezyk.t("blokada_admin.krotko");
                float pw = szer(n) + 44;
                Rysuj.sprite(g, "maly", kx + kw - 14 - pw, dol, pw, 28, Rysuj.alfa(0x33FF6B6B, a));
                klodka(g, kx + kw - 6 - pw, dol + 4, 1, 0xFFFF6B6B, a);
                t(g, n, kx + kw - 4 - pw + 22, dol + 5, 0xFFFF6B6B, a);
            } else if (m.wkrotce || m.zawsze) {
                String n = Jezyk.t(m.wkrotce ? "modul.wkrotce" : "modul.zawsze");
                float pw = szer(n) + 20;
                Rysuj.sprite(g, "maly", kx + kw - 14 - pw, dol, pw, 28, Rysuj.alfa(0x12FFFFFF, a));
                t(g, n, kx + kw - 4 - pw, dol + 5, 0xFF8B93A1, a);
            } else if (widac) {
                przelacznik(g, kx + kw - 62, dol + 1, wl, a, () -> { m.przelacz(); Dzwieki.klik(); });
            }
            if (m.maUstawienia() && widac) {
                // Switches the view to this module's settings, resetting the scroll so they open
                // at the top.
                zebatka(g, kx + 56, dol, a, () -> {
                    ustawienia = m;
                    przewin = 0;
                    zmiana = System.currentTimeMillis();
                    Dzwieki.klik();
                });
            }
        }
        koniecObszaru(g);
        // The scrollbar sits right of the grid and writes dragged positions back into przewin.
        pasek(g, kliki, paski, x + w + 8, ky, dolOkna - ky, wysokosc, przewin, a, mx, my,
                v -> przewin = v);
    }

    private void przewijane(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        // Content height per module: stored fields for visuals and kills, a constant for the
        // crosshair, otherwise rows × 58 + 76, so music gives 656, health 598 and the rest 540.
        float wys = ustawienia == Modul.WIZUALIA ? wizWysokosc
                : ustawienia == Modul.ZABOJSTWA ? zabWysokosc
                : ustawienia == Modul.CELOWNIK ? wysokoscCelownika()
                : (ustawienia == Modul.MUZYKA ? 10
                : ustawienia == Modul.ZDROWIE ? 9 : 8) * 58 + 76;
        przewin = Math.max(0, Math.min(przewin, Math.max(0, wys - h)));
        // The clip's top edge moves down with the scroll by up to 50 px; at przewin = 30 it is y +
        // 26.
        float gora = y - 4 + Math.min(przewin, 50);
        obszar(g, x - 4, gora, x + w + 4, y + h);
        // Each drawer gets y shifted up by przewin; any module not matched here falls through to
        // the kill settings.
        if (ustawienia == Modul.MUZYKA) ustawieniaMuzyki(g, x, y - przewin, w, a);
        else if (ustawienia == Modul.CELOWNIK) ustawieniaCelownika(g, x, y - przewin, w, a);
        else if (ustawienia == Modul.ZDROWIE) ustawieniaZdrowia(g, x, y - przewin, w, a);
        else if (ustawienia == Modul.WIZUALIA) ustawieniaWizualiow(g, x, y - przewin, w, a);
        else ustawieniaZabojstw(g, x, y - przewin, w, a);
        koniecObszaru(g);
        pasek(g, kliki, paski, x + w + 8, y, h, wys, przewin, a, mx, my, v -> przewin = v);
    }

    private String celKomunikat = "";
    private long celKomunikatOd;
    private Paleta paleta;
    private EditBox poleKoloru;
    private boolean ustawiamPole;

    private static final int SEKCJA = 44; // wysokość podpisu sekcji

    /** Łączna wysokość ustawień celownika dla paska przewijania. */
    private static float wysokoscCelownika() {
        // A fixed total, independent of the settings' current values.
        return 1690.0F;
    }

    /** Podpis sekcji; zwraca y pod podpisem. */
    private float sekcja(GuiGraphicsExtractor g, String tytul, float x, float y, float a) {
        // Uppercased with Locale.ROOT so the case mapping does not depend on the system language;
        // the return value leaves 44 px for the caption.
        tb(g, tytul.toUpperCase(Locale.ROOT), x + 4, y + 16, 1.0F, 0xFF8B93A1, a);
        return y + SEKCJA;
    }

}
