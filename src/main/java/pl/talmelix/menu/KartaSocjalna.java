/*
 * Draws the menu's social tab: a header with the online count and a settings gear, then a list of
 * people, then a chat area. The people list merges players currently present with contacts
 * remembered from chat. The chat area has channel tabs, an optional private-conversation header
 * with action buttons, the message list and the input row. Every frame, rysuj lays everything out
 * again and appends click regions to the caller's list. Those click lambdas later change the
 * static channel and the instance's scroll and error fields. The list and chat rectangles recorded
 * while drawing are what przewin tests, so wheel scrolling does nothing until the first frame has
 * been drawn.
 */
package pl.talmelix.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.czat.Czat;
import pl.talmelix.czat.CzatWidok;
import pl.talmelix.czat.GifEkran;
import pl.talmelix.czat.GifUlubione;
import pl.talmelix.czat.Gify;
import pl.talmelix.druzyna.Oficerowie;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Prowadzacy;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.ustawienia.Przesylki;

/// Karta socjalna menu: lista znajomych u góry, pod nią czat — wspólny
/// albo prywatna rozmowa z wybraną osobą.
final class KartaSocjalna {

    /// Wybrany kanał rozmowy: pusty = czat wspólny, inaczej nick rozmówcy.
    private static String kanal = "";

    /**
     * Owned by the caller; this class repositions, resizes and enables or disables it on every
     * frame instead of laying it out once.
     */
    private final EditBox pole;
    /**
     * przewinLudzi is an offset from the top of the people list, while przewinCzatu is an offset
     * upward from the newest message; both are clamped to [0, content height - visible height]
     * during drawing.
     */
    private float przewinLudzi, przewinCzatu;

    /// Paski przewijania obu list, podawane co klatkę przez menu.
    private List<MenuTemerii.Pasek> paski = new ArrayList<>();

    /// Obszary {x, y, w, h} listy ludzi i czatu — do przewijania kółkiem.
    private float[] ludzie;
    /**
     * Stays null until the first rysujCzat, and w() returns false for null, so an early wheel
     * event falls through to the caller.
     */
    private float[] czat;

    /// Ostatni błąd — widoczny przez 4 s.
    private String blad = "";
    /**
     * Time in ms when blad was set; the message is shown under the input while now - bladOd <
     * 4000.
     */
    private long bladOd;

    /// Nadanie/odebranie oficera wymaga drugiego kliku w ciągu 3 s.
    private String oficerKanal = "";
    /**
     * oficerKanal names the person whose officer change is armed and oficerOd is when it was
     * armed; a second click on the same nick within 3000 ms performs the change and clears
     * oficerKanal.
     */
    private long oficerOd;

    /// Ustawia fokus na polu czatu.
    private final Runnable fokus;

    /**
     * fokus is run when the input area is clicked; focusing the EditBox is left to the caller.
     */
    KartaSocjalna(EditBox pole, Runnable fokus) {
        this.pole = pole;
        this.fokus = fokus;
    }

    /**
     * The channel is static, so it survives a new KartaSocjalna being created and is shared by all
     * instances.
     */
    static String kanal() {
        return kanal;
    }

    /**
     * Null is stored as "", which keeps the invariant that kanal is never null; every
     * kanal.isEmpty() and equalsIgnoreCase call in this class depends on that.
     */
    static void ustawKanal(String k) {
        kanal = k == null ? "" : k;
    }

    /**
     * For online entries widziany is set to the current time, so only offline entries carry a real
     * last-seen value.
     */
    private record Osoba(String nick, boolean oficer, boolean online, String serwer, long widziany) {
    }

    /**
     * Builds the list fresh on every call: present players except the local nick, then remembered
     * chat contacts whose nick (ignoring case) is not already listed, so an online entry always
     * wins over a remembered one. Sorting puts online before offline. Among online players,
     * officers come first, then nicks alphabetically ignoring case; offline entries are ordered by
     * newest widziany first. Example: online Zed (officer) and amy, offline Bob seen at 500 and
     * Cid seen at 900 give Zed, amy, Cid, Bob.
     */
    private List<Osoba> osoby() {
        List<Osoba> l = new ArrayList<>();
        String ja = Czat.ja();
        for (Obecni.Gracz g : Obecni.wszyscy()) {
            if (g.nick().equalsIgnoreCase(ja)) continue;
            l.add(new Osoba(g.nick(), g.oficer(), true, g.serwer(), System.currentTimeMillis()));
        }
        // Znani z czatu, których teraz nie ma online.
        for (Czat.Znany z : Czat.znani()) {
            if (l.stream().anyMatch(o -> o.nick().equalsIgnoreCase(z.nick))) continue;
            l.add(new Osoba(z.nick, z.oficer, false, z.serwer, z.widziany));
        }
        l.sort((p, q) -> {
            if (p.online() != q.online()) return p.online() ? -1 : 1;
            if (p.online()) return p.oficer() != q.oficer() ? (p.oficer() ? -1 : 1) : p.nick().compareToIgnoreCase(q.nick());
            // Offline od najświeżej widzianych.
            return Long.compare(q.widziany(), p.widziany());
        });
        return l;
    }

    /**
     * Scans the current players on every call, ignoring case; the chat code uses it to decide
     * whether a private partner can be written to.
     */
    private static boolean online(String nick) {
        return Obecni.wszyscy().stream().anyMatch(g -> g.nick().equalsIgnoreCase(nick));
    }

    /**
     * Called every frame. It stores the scrollbar list for the chat part, draws the header (74 px
     * tall), sizes the people list, draws a 1 px separator and gives the chat whatever height is
     * left.
     */
    void rysuj(GuiGraphicsExtractor g, float x, float y, float w, float h,
               float a, float mx, float my, List<MenuTemerii.Klik> kliki, List<MenuTemerii.Pasek> paski,
               Runnable ustawienia) {
        this.paski = paski;
        Font font = Minecraft.getInstance().font;
        // Reports the channel shown this frame to Czat before any chat data is read below.
        Czat.ogladam(kanal);
        Rysuj.sprite(g, "panel", x - 2, y + 4, w + 4, h + 4, Rysuj.alfa(0x66000000, a));
        Rysuj.sprite(g, "panel", x, y, w, h, Rysuj.alfa(-15921130, a));
        Rysuj.sprite(g, "panel_obrys", x, y, w, h, Rysuj.alfa(OBRYS, a));

        // The same list feeds the header count and the people list, so both agree within a frame.
        List<Osoba> osoby = osoby();
        long online = osoby.stream().filter(Osoba::online).count();

        Rysuj.sprite(g, "maly", x + 16, y + 18, 40, 40, Rysuj.alfa(536004940, a));
        Rysuj.ikona(g, "menu_czat", x + 36, y + 38, 1.5f, Rysuj.alfa(Rysuj.ZLOTO, a));
        tb(g, font, CzatWidok.przytnij(font, Jezyk.t("socjal.tytul"), w - 68 - 60), x + 68, y + 18, TEKST, a);
        t(g, font, CzatWidok.przytnij(font, Jezyk.t("socjal.online", online, osoby.size()), w - 68 - 60),
                x + 68, y + 40, DRUGI, a);
        // The gear sits 16 px from the right edge; its width of 34 is hard-coded here and in
        // zebatka.
        zebatka(g, x + w - 16 - 34, y + 24, a, mx, my, kliki, ustawienia);

        // Lista zajmuje tyle, ile potrzebuje, w granicach części wysokości karty.
        float ly = y + 74;
        // Takes the list's natural height (rows + 60), capped at 42% of the space below the
        // header, but never less than min(160, 30% of it). Example with h = 600 (526 px left): 3
        // people need 180, the cap is 220.9 and the floor is 157.8, so 180 is used; 10 people need
        // 460, which is capped at 220.9.
        float lh = Math.max(Math.min(160, (h - 74) * 0.3f),
                Math.min((h - 74) * 0.42f, osoby.size() * WIERSZ + 56 + 4));
        // Recorded so przewin can tell whether the wheel is over the list.
        ludzie = new float[] { x + 10, ly, w - 20, lh };
        rysujLudzi(g, font, osoby, x + 10, ly, w - 20, lh, a, mx, my, kliki);

        // The chat starts 8 px below the list, and its height y + h - cy - 20 keeps a 10 px margin
        // top and bottom.
        float cy = ly + lh + 8;
        g.fill(Math.round(x + 16), Math.round(cy), Math.round(x + w - 16), Math.round(cy + 1),
                Rysuj.alfa(0x12FFFFFF, a));
        rysujCzat(g, font, x + 10, cy + 10, w - 20, y + h - cy - 20, a, mx, my, kliki);
    }

    private void rysujLudzi(GuiGraphicsExtractor g, Font font, List<Osoba> osoby,
                            float x, float y, float w, float h,
                            float a, float mx, float my, List<MenuTemerii.Klik> kliki) {
        // An empty list shows a placeholder card and returns early, so it registers no clicks and
        // no scrollbar.
        if (osoby.isEmpty()) {
            Rysuj.sprite(g, "maly", x, y, w, 70, Rysuj.alfa(0x0AFFFFFF, a));
            t(g, font, CzatWidok.przytnij(font, Jezyk.t("socjal.nikogo"), w - 28), x + 14, y + 14, TEKST, a);
            t(g, font, CzatWidok.przytnij(font, Jezyk.t("socjal.nikogo_opis"), w - 28), x + 14, y + 38, DRUGI, a);
            return;
        }
        long ileOnline = osoby.stream().filter(Osoba::online).count();
        // Content height is the rows plus 28 px for each section header that will appear. Example:
        // 3 online and 2 offline give 5*40 + 28 + 28 = 256.
        float calosc = osoby.size() * WIERSZ + (ileOnline > 0 ? 28 : 0) + (ileOnline < osoby.size() ? 28 : 0);
        // When the content is shorter than h, the upper bound is 0, so the offset is forced back
        // to the top.
        przewinLudzi = Math.max(0, Math.min(przewinLudzi, Math.max(0, calosc - h)));

        // With no level loaded, moj is null and is passed as-is to Pingi.tenSam.
        String moj = Minecraft.getInstance().level == null ? null : Pingi.serwer(Minecraft.getInstance());
        Prowadzacy prow = Prowadzacy.teraz();

        // Remembers where this list's clicks start, so przytnijKliki clips only the clicks added
        // below and not the header's.
        int bylo = kliki.size();
        g.enableScissor(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h));
        // Rows start above the viewport by the scroll offset; the scissor hides whatever falls
        // outside.
        float ry = y - przewinLudzi;
        boolean bylOffline = false;
        for (int i = 0; i < osoby.size(); i++) {
            Osoba o = osoby.get(i);
            // The online header is drawn only before the first row. This works because osoby()
            // sorts online entries first, so if the first row is offline there are no online rows
            // at all.
            if (i == 0 && o.online()) {
                sekcja(g, font, Jezyk.t("socjal.sekcja_online", ileOnline), x, ry, a);
                ry += 28;
            }
            // bylOffline makes the offline header appear exactly once, before the first offline
            // row.
            if (!o.online() && !bylOffline) {
                bylOffline = true;
                sekcja(g, font, Jezyk.t("socjal.sekcja_offline", osoby.size() - ileOnline), x, ry, a);
                ry += 28;
            }
            // widac blocks hover and clicks when the cursor is above or below the list, even if a
            // scrolled row's coordinates reach there; the last 4 px of each 40 px row are a gap
            // that never hovers.
            boolean widac = my >= y && my <= y + h;
            boolean hover = widac && mx >= x && mx <= x + w && my >= ry && my <= ry + WIERSZ - 4;
            boolean wybrany = o.nick().equalsIgnoreCase(kanal);
            // Offline rows are drawn at 55% of the alpha, while the selection and hover
            // backgrounds keep full alpha.
            float oa = o.online() ? a : a * 0.55f;
            if (wybrany) Rysuj.sprite(g, "maly", x, ry, w, 36, Rysuj.alfa(700026111, a));
            else if (hover) Rysuj.sprite(g, "maly", x, ry, w, 36, Rysuj.alfa(0x14FFFFFF, a));

            // Głowa ze skinu z kropką statusu.
            CzatWidok.glowa(g, font, o.nick(), x + 8, ry + 6, 24, oa);
            Rysuj.sprite(g, "kolo", x + 26, ry + 24, 10, 10, Rysuj.alfa(-15921130, a));
            Rysuj.sprite(g, "kolo", x + 28, ry + 26, 6, 6,
                    Rysuj.alfa(o.online() ? ZIELONY : -11906980, a));

            // Odcinek z prawej: serwer online, czas od ostatniej obecności offline,
            // "napisz" po najechaniu.
            String prawo; int kolor;
            // Hovering an unselected row replaces the right-hand label with the prompt to write,
            // so the selected row always keeps its status.
            if (hover && !wybrany) { prawo = Jezyk.t("socjal.napisz"); kolor = CzatWidok.PRYWATNA; }
            else if (o.online()) {
                // An online player's label is the in-menu text when the server is empty, the
                // "here" text when Pingi.tenSam matches our server, and otherwise the shortened
                // server name.
                prawo = o.serwer().isEmpty() ? Jezyk.t("druzyna.wmenu")
                        : Pingi.tenSam(o.serwer(), moj) ? Jezyk.t("druzyna.tutaj") : KartaSocjalna.krotki(o.serwer());
                kolor = o.serwer().isEmpty() ? DRUGI
                        : Pingi.tenSam(o.serwer(), moj) ? ZIELONY : NIEBIESKI;
            } else { prawo = CzatWidok.temu(o.widziany()); kolor = DRUGI; }
            // The label is capped at 42% of the row width. The pill is its width + 16 and is
            // aligned 6 px from the right edge; the nick must fit to its left.
            prawo = CzatWidok.przytnij(font, prawo, w * 0.42f);
            float pw = szer(font, prawo) + 16, px = x + w - pw - 6;
            // The pill uses the label colour's RGB with a fixed alpha byte of 0x1F, so it is a
            // faint tint of the same colour.
            Rysuj.sprite(g, "maly", px, ry + 7, pw, 24, Rysuj.alfa((kolor & 0xFFFFFF) | 0x1F000000, oa));
            t(g, font, prawo, px + 8, ry + 10, kolor, oa);

            // Nick przycięty do miejsca, które zostaje po znaczkach i liczniku.
            float nx = x + 42;
            int nowe = Czat.nieprzeczytane(o.nick());
            // Space for the nick runs from nx to 8 px before the pill, minus 20 for the officer
            // crown and 24 for the unread badge. Example: px - nx = 150 for an officer with unread
            // messages leaves 150 - 8 - 20 - 24 = 98.
            float zostaje = px - nx - 8 - (o.oficer() ? 20 : 0) - (nowe > 0 ? 24 : 0);
            String nick = CzatWidok.przytnij(font, o.nick(), zostaje);
            t(g, font, nick, nx, ry + 10, o.oficer() ? Rysuj.ZLOTO : TEKST, oa);
            // za is the drawing position after the nick; each badge drawn moves it right by 20.
            float za = nx + szer(font, nick) + 6;
            if (o.oficer()) {
                Rysuj.ikona(g, "officer_crown", za + 8, ry + 19, 1f, Rysuj.alfa(-1, oa));
                za += 20;
            }
            // Prowadzacy.teraz() may be null, and then no leader banner is drawn.
            if (prow != null && prow.nick.equalsIgnoreCase(o.nick())) {
                Rysuj.ikona(g, "leader_banner", za + 8, ry + 19, 1f, Rysuj.alfa(-1, oa));
                za += 20;
            }
            if (nowe > 0) licznik(g, font, nowe, za + 2, ry + 10, CzatWidok.PRYWATNA, a);

            // Klik tylko w widocznej części wiersza.
            if (widac) {
                String nk = o.nick();
                float top = Math.max(y, ry);
                float dol = Math.min(y + h, ry + WIERSZ - 4);
                if (dol > top)
                    kliki.add(new MenuTemerii.Klik(x, top, w, dol - top, () -> KartaSocjalna.this.otworz(nk)));
            }
            ry += WIERSZ;
        }
        // The scissor must be turned off before the scrollbar, which is drawn outside the list at
        // x + w + 3.
        g.disableScissor();
        MenuTemerii.przytnijKliki(kliki, bylo, x, y, x + w, y + h);
        // The scrollbar writes przewinLudzi directly, and the next frame's clamp keeps it in
        // range.
        MenuTemerii.pasek(g, kliki, paski, x + w + 3, y, h, calosc, przewinLudzi, a, mx, my, v -> przewinLudzi = v);
    }

    /// Krótka nazwa serwera: bez portu i przedrostka play./mc./gra.
    private static String krotki(String s) {
        // Removes a trailing :port and then one leading play., mc. or gra. prefix. For example
        // "play.server.net:25565" becomes "server.net", while "mc." would become empty, so the
        // original "mc." is returned.
        String k = s.replaceFirst(":\\d+$", "").replaceFirst("^(play|mc|gra)\\.", "");
        return k.isEmpty() ? s : k;
    }

    private void otworz(String nick) {
        // Clicking the person already open returns to the common chat; any other click opens that
        // person. Both reset the chat scroll to the newest message and clear the error.
        kanal = nick.equalsIgnoreCase(kanal) ? "" : nick;
        przewinCzatu = 0;
        blad = "";
        Dzwieki.klik();
    }

    // ---------------- czat ----------------

    private void rysujCzat(GuiGraphicsExtractor g, Font font, float x, float y, float w, float h,
                           float a, float mx, float my, List<MenuTemerii.Klik> kliki) {
        // The channel type sets the accent used by the GIF button, the field outline and the send
        // button.
        boolean prywatny = !kanal.isEmpty();
        int akcent = prywatny ? CzatWidok.PRYWATNA : Rysuj.ZLOTO;

        // Karty rozmów: wspólna, bieżąca prywatna i pozostałe rozmowy.
        List<String> kanaly = new ArrayList<>();
        // Tab order is common chat first, then the open private conversation, then the other
        // conversations from Czat.rozmowy with case-insensitive duplicates dropped. Because of
        // this, the open private tab comes right after the common one.
        kanaly.add("");
        if (prywatny) kanaly.add(kanal);
        for (String r : Czat.rozmowy()) if (kanaly.stream().noneMatch(r::equalsIgnoreCase)) kanaly.add(r);
        float cx = x;
        for (String k : kanaly) {
            String n = CzatWidok.nazwa(k);
            int nowe = Czat.nieprzeczytane(k);
            // A tab is its text width + 20, plus 26 for an unread badge. The first tab that does
            // not fit ends the loop, so later conversations simply get no tab in that frame.
            float cw = szer(font, n) + 20 + (nowe > 0 ? 26 : 0);
            if (cx + cw > x + w) break;
            boolean wybrany = k.equalsIgnoreCase(kanal);
            boolean hover = mx >= cx && mx <= cx + cw && my >= y && my <= y + 28;
            int kol = k.isEmpty() ? Rysuj.ZLOTO : CzatWidok.PRYWATNA;
            Rysuj.sprite(g, "maly", cx, y, cw, 28,
                    Rysuj.alfa(wybrany ? ((kol & 0xFFFFFF) | 0x33000000) : hover ? 0x1FFFFFFF : 0x0FFFFFFF, a));
            t(g, font, n, cx + 10, y + 5, wybrany ? kol : hover ? TEKST : DRUGI, a);
            if (nowe > 0) licznik(g, font, nowe, cx + cw - 26, y + 5, kol, a);
            // Unlike otworz, a tab click always selects its channel and never toggles back to the
            // common chat.
            kliki.add(new MenuTemerii.Klik(cx, y, cw, 28, () -> {
                kanal = k;
                przewinCzatu = 0;
                blad = "";
                Dzwieki.klik();
            }));
            cx += cw + 6;
        }
        // The message area starts 36 px below the tabs' top (28 px of tabs plus an 8 px gap).
        float my0 = y + 36;

        // Nagłówek prywatnej rozmowy.
        if (prywatny) {
            // A private conversation gets a status dot and up to three buttons laid out right to
            // left. zw counts their total width, including the 6 px gaps, so the status text can
            // be shortened to fit.
            boolean jest = online(kanal);
            Rysuj.sprite(g, "kolo", x + 4, my0 + 6, 8, 8, Rysuj.alfa(jest ? ZIELONY : -11906980, a));
            // Szerokość zajęta przez przyciski akcji po prawej.
            float zw = 0;
            // The invite button appears only for an online partner and only when Czat.mojSerwer()
            // is non-null.
            if (jest && Czat.mojSerwer() != null) {
                String zs = Jezyk.t("zapr.przycisk");
                zw = szer(font, zs) + 20;
                float zx = x + w - zw;
                boolean zh = mx >= zx && mx <= zx + zw && my >= my0 - 4 && my <= my0 + 20;
                Rysuj.sprite(g, "maly", zx, my0 - 4, zw, 24, Rysuj.alfa(zh ? 1438223615 : 649694463, a));
                t(g, font, zs, zx + 10, my0, zh ? TEKST : -4616961, a);
                kliki.add(new MenuTemerii.Klik(zx, my0 - 4, zw, 24, () -> {
                    // The scroll resets and the click sound plays only when Czat.zapros reports
                    // success.
                    if (Czat.zapros(kanal)) { przewinCzatu = 0; Dzwieki.klik(); }
                }));
            }
            if (Oficerowie.moge()) {
                // Officer status counts if either the present players or the remembered contacts
                // mark this nick as an officer.
                boolean jestOficer = Obecni.wszyscy().stream()
                        .anyMatch(o -> o.nick().equalsIgnoreCase(kanal) && o.oficer())
                        || Czat.znani().stream().anyMatch(z -> z.nick.equalsIgnoreCase(kanal) && z.oficer);
                // Pierwszy klik prosi o potwierdzenie, drugi w ciągu 3 s wykonuje.
                boolean potwierdz = kanal.equalsIgnoreCase(oficerKanal)
                        && System.currentTimeMillis() - oficerOd < 3_000;
                // While a confirmation is armed, the button widens to the prompt text + 34 px;
                // otherwise it is a 28 px crown only.
                String os = potwierdz ? Jezyk.t(jestOficer ? "oficer.potwierdz_odbierz" : "oficer.potwierdz_nadaj") : "";
                float ow = potwierdz ? szer(font, os) + 34 : 28;
                // The button is placed left of the invite button, with a 6 px gap only if the
                // invite button exists.
                float ox = x + w - zw - (zw > 0 ? 6 : 0) - ow;
                boolean oh = mx >= ox && mx <= ox + ow && my >= my0 - 4 && my <= my0 + 20;
                Rysuj.sprite(g, "maly", ox, my0 - 4, ow, 24,
                        Rysuj.alfa(potwierdz ? 1727187276 : oh ? 0x38FFFFFF : 0x1FFFFFFF, a));
                Rysuj.ikona(g, "officer_crown", ox + 14, my0 + 8, 1f,
                        Rysuj.alfa(jestOficer ? -1 : 0x80FFFFFF, a));
                if (potwierdz) t(g, font, os, ox + 26, my0, TEKST, a);
                // doKogo and nadaj are fixed when drawn, so the click grants or removes according
                // to the status shown in that frame.
                String doKogo = kanal;
                boolean nadaj = !jestOficer;
                kliki.add(new MenuTemerii.Klik(ox, my0 - 4, ow, 24, () -> {
                    Dzwieki.klik();
                    // Example: a first click at t = 0 arms the action, a click at t = 2500 ms
                    // performs it, and a click at t = 3500 ms just arms it again. A click on a
                    // different person re-arms the action for that person.
                    if (doKogo.equalsIgnoreCase(oficerKanal)
                            && System.currentTimeMillis() - oficerOd < 3_000) {
                        oficerKanal = "";
                        // When Oficerowie.zmien returns false, an error is shown under the input
                        // for 4 s.
                        if (!Oficerowie.zmien(doKogo, nadaj)) {
                            blad = Jezyk.t("oficer.brak_polaczenia");
                            bladOd = System.currentTimeMillis();
                        }
                    } else {
                        oficerKanal = doKogo;
                        oficerOd = System.currentTimeMillis();
                    }
                }));
                // Adds this button's width so the next button and the status text are placed to
                // its left.
                zw += ow + (zw > 0 ? 6 : 0);
            }
            // Wysłanie własnych ustawień rozmówcy — tylko gdy jest online.
            if (jest && TalmelixClient.konfig.maPrzekaznik()) {
                String us = Jezyk.t("ust.wyslij_przycisk");
                float uw = szer(font, us) + 20;
                float ux = x + w - zw - (zw > 0 ? 6 : 0) - uw;
                boolean uh = mx >= ux && mx <= ux + uw && my >= my0 - 4 && my <= my0 + 20;
                Rysuj.sprite(g, "maly", ux, my0 - 4, uw, 24, Rysuj.alfa(uh ? 1441974604 : 653445452, a));
                t(g, font, us, ux + 10, my0, uh ? TEKST : Rysuj.ZLOTO, a);
                String doKogo = kanal;
                kliki.add(new MenuTemerii.Klik(ux, my0 - 4, uw, 24, () -> {
                    Dzwieki.klik();
                    if (!Przesylki.wyslij(doKogo)) {
                        blad = Jezyk.t("ust.nie_wyslano");
                        bladOd = System.currentTimeMillis();
                    }
                }));
                zw += uw + (zw > 0 ? 6 : 0);
            }
            // The status line starts after the 18 px dot column and is shortened by the width all
            // buttons took.
            t(g, font, CzatWidok.przytnij(font, Jezyk.t(jest ? "socjal.rozmowa_online" : "socjal.rozmowa_offline", kanal), w - 28 - zw), x + 18, my0, DRUGI, a);
            // The private header takes 24 px from the top of the message area.
            my0 += 24;
        }

        // The input row is 40 px tall and ends 4 px above the bottom, leaving room for the counter
        // line; messages stop 8 px above it.
        float poleY = y + h - 44;
        float mh = poleY - 8 - my0;
        // Recorded so przewin can tell whether the wheel is over the messages.
        czat = new float[] { x, my0, w, mh };

        List<Czat.Wiadomosc> lista = Czat.wiadomosci(kanal);
        // Each entry holds {message, wrapped lines, header flag, height}. They are computed once
        // so that measuring the total and drawing use identical heights.
        List<Object[]> wiersze = new ArrayList<>();
        float calosc = 0;
        Czat.Wiadomosc poprzednia = null;
        for (var wd : lista) {
            // Nagłówek przy zmianie autora albo po przerwie dłuższej niż 3 minuty.
            boolean naglowek = poprzednia == null || !poprzednia.autor().equalsIgnoreCase(wd.autor())
                    || wd.kiedy() - poprzednia.kiedy() > 3 * 60_000;
            // Private messages get a different colour. The alpha byte is masked off because
            // withColor takes RGB, and alpha is applied later by Rysuj.alfa.
            Component tekst = Component.literal(wd.tekst()).withStyle(s -> s.withColor((wd.prywatna() ? CzatWidok.PRYWATNA_TEKST : TEKST) & 0xFFFFFF));
            // Zaproszenie i karta ustawień rysują się jako karty, nie tekst.
            boolean zapr = Czat.zaproszenie(wd) != null || Przesylki.karta(wd) != null;
            boolean gif = !zapr && Gify.doPokazania(wd) != null;
            List<FormattedCharSequence> linie = !zapr && !gif ? CzatWidok.zawin(font, tekst, w - 50) : List.of();
            // Height is 24 px for the header block (and 8 px instead of 2 px trailing space), plus
            // 50 for a card, 126 for a GIF or 20 per text line. Example: a header with 2 lines is
            // 24 + 40 + 8 = 72; a GIF without a header is 126 + 2 = 128.
            float wh = (naglowek ? 24 : 0) + (zapr ? 50 : gif ? 126 : linie.size() * 20) + (naglowek ? 8 : 2);
            wiersze.add(new Object[] { wd, linie, naglowek, wh });
            calosc += wh;
            poprzednia = wd;
        }
        // The same clamp as the people list, but measured from the bottom; a conversation shorter
        // than the area always shows offset 0.
        przewinCzatu = Math.max(0, Math.min(przewinCzatu, Math.max(0, calosc - mh)));

        // An empty conversation shows a centred icon and hint and registers no scrollbar.
        if (lista.isEmpty()) {
            String pusto = Jezyk.t(prywatny ? "czat.pusto_prywatna" : "czat.pusto");
            float ty = my0 + mh / 2 - 20;
            Rysuj.ikona(g, "menu_czat", x + w / 2, ty, 2f, Rysuj.alfa(0x33FFFFFF, a));
            String p = CzatWidok.przytnij(font, pusto, w - 20);
            t(g, font, p, x + w / 2 - szer(font, p) / 2, ty + 26, DRUGI, a);
        } else {
            int bylo = kliki.size();
            g.enableScissor(Math.round(x), Math.round(my0), Math.round(x + w), Math.round(my0 + mh));
            // Krótka rozmowa przylega do dołu; przewijanie odsłania starsze wiadomości.
            float ry = my0 + Math.max(0, mh - calosc) - Math.max(0, calosc - mh) + przewinCzatu;
            for (var rec : wiersze) {
                var wd = (Czat.Wiadomosc) rec[0];
                List<FormattedCharSequence> linie = (List<FormattedCharSequence>) rec[1];
                boolean naglowek = (Boolean) rec[2];
                float wh = (Float) rec[3];
                // Rows fully outside the area are not drawn, but ry still advances past them, so
                // the rows below stay in place.
                if (ry + wh >= my0 && ry <= my0 + mh) {
                    float ty = ry;
                    if (naglowek) {
                        ty += 6;
                        CzatWidok.glowa(g, font, wd.autor(), x + 4, ty + 2, 28, a);
                        String nick = CzatWidok.przytnij(font, wd.autor(), w - 140);
                        tb(g, font, nick, x + 44, ty, CzatWidok.kolorNicku(wd.oficer()), a);
                        // The time is placed 10 px after the nick's bold width, which is why szerB
                        // is used and not szer.
                        t(g, font, CzatWidok.godzina(wd.kiedy()), x + 44 + szerB(font, nick) + 10, ty, -10854032, a);
                        ty += 22;
                    }
                    String adres = Czat.zaproszenie(wd);
                    if (adres != null) zaproszenie(g, font, wd, adres, x + 44, ty + 2, w - 50, my0, mh, mx, my, a, kliki);
                    String ust = Przesylki.karta(wd);
                    if (ust != null) kartaUstawien(g, font, wd, ust, x + 44, ty + 2, w - 50, my0, mh, mx, my, a, kliki);
                    // A GIF is shown only when the message is neither an invitation nor a settings
                    // card, matching the height measured above.
                    String gif = adres == null && ust == null ? Gify.doPokazania(wd) : null;
                    if (gif != null) gifWCzacie(g, gif, x + 44, ty + 2, w - 50, my0, mh, mx, my, a, kliki);
                    for (FormattedCharSequence l : linie) { CzatWidok.rysujLinie(g, font, l, x + 44, ty, Rysuj.alfa(-1, a)); ty += 20; }
                }
                ry += wh;
            }
            g.disableScissor();
            MenuTemerii.przytnijKliki(kliki, bylo, x, my0, x + w, my0 + mh);
            // zakres is the largest valid przewinCzatu; the lambda below captures it.
            float zakres = Math.max(0, calosc - mh);
            // Pasek liczy od góry, a przewinCzatu od dołu rozmowy.
            MenuTemerii.pasek(g, kliki, paski, x + w + 3, my0, mh, calosc, zakres - przewinCzatu, a, mx, my, v -> przewinCzatu = zakres - v);
        }

        // Pole + wyślij.
        boolean mozna = !prywatny || online(kanal);
        boolean gifOn = TalmelixClient.konfig.czatGify;
        // The send button is 44 px wide; the GIF button takes 44 px plus an 8 px gap when enabled.
        // The field gets the rest, minus another 8 px gap.
        float bw = 44, gw = gifOn ? 52 : 0;
        float pw = w - bw - 8 - gw;

        if (gifOn) {
            float gx = x + pw + 8;
            boolean gh = mozna && mx >= gx && mx <= gx + 44 && my >= poleY && my <= poleY + 40;
            Rysuj.sprite(g, "maly", gx, poleY, 44, 40, Rysuj.alfa(gh ? (akcent & 0xFFFFFF) | 0x55000000 : 0x1FFFFFFF, a));
            Component gc = Component.literal("GIF").withStyle(ChatFormatting.BOLD);
            Rysuj.tekstL(g, font, gc, gx + 22 - Rysuj.szerokosc(font, gc, 1f) / 2, poleY + 11,
                    1f, Rysuj.alfa(!mozna ? DRUGI : gh ? TEKST : akcent, a));
            // GIF click regions are only added when writing is allowed, matching the greyed label.
            if (mozna) kliki.add(new MenuTemerii.Klik(gx, poleY, 44, 40, this::otworzGify));
        }

        boolean wPolu = pole.isFocused();
        Rysuj.sprite(g, "maly", x, poleY, pw, 40, Rysuj.alfa(wPolu ? 0x1FFFFFFF : 0x12FFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", x, poleY, pw, 40, Rysuj.alfa(wPolu ? (akcent & 0xFFFFFF) | 0x80000000 : 0x33FFFFFF, a));
        String hint = !mozna ? Jezyk.t("socjal.offline_pole", kanal)
                : Jezyk.t(prywatny ? "czat.podpowiedz_do" : "czat.podpowiedz", kanal);
        pole.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
        pole.setEditable(mozna);
        // The EditBox is positioned in its own units, so menu coordinates are multiplied by
        // Rysuj.SKALA. Its padding inside the drawn box is 12 px on the left and 14 px on top.
        pole.setX(Math.round((x + 12) * Rysuj.SKALA));
        pole.setY(Math.round((poleY + 14) * Rysuj.SKALA));
        pole.setWidth(Math.round((pw - 24) * Rysuj.SKALA));
        pole.visible = true;
        // Clicking anywhere in the drawn box runs fokus, not just on the EditBox itself.
        kliki.add(new MenuTemerii.Klik(x, poleY, pw, 40, fokus));

        // Sending needs permission to write and non-blank text; whitespace-only input keeps the
        // button inactive.
        boolean aktywny = mozna && !pole.getValue().isBlank();
        boolean hover = aktywny && mx >= x + pw + 8 && mx <= x + w && my >= poleY && my <= poleY + 40;
        float sx = x + w - bw;
        // Hover is tested against the send button's own bounds starting at sx.
        hover = aktywny && mx >= sx && mx <= x + w && my >= poleY && my <= poleY + 40;
        Rysuj.sprite(g, "maly", sx, poleY, bw, 40, Rysuj.alfa(!aktywny ? 0x1FFFFFFF : hover ? -9872 : akcent, a));
        strzalkaWyslij(g, sx + bw / 2f, poleY + 20, aktywny ? -15068155 : DRUGI, a);
        if (aktywny) kliki.add(new MenuTemerii.Klik(sx, poleY, bw, 40, this::wyslij));

        // Pod polem: świeży błąd albo licznik znaków.
        boolean swiezyBlad = !blad.isEmpty() && System.currentTimeMillis() - bladOd < 4000;
        String pod = swiezyBlad ? blad
                : pole.getValue().isEmpty() ? "" : pole.getValue().length() + "/256";
        if (!pod.isEmpty()) t(g, font, CzatWidok.przytnij(font, pod, w), x + 2, poleY + 44,
                swiezyBlad ? -38037 : -10854032, a);
    }

    /// Gif w rozmowie; animuje się po najechaniu, klik przełącza ulubione.
    private void gifWCzacie(GuiGraphicsExtractor g, String url, float x, float y, float w, float okY, float okH,
                            float mx, float my, float a, List<MenuTemerii.Klik> kliki) {
        // Width follows the GIF's aspect ratio at a height of 120, capped by the row width.
        // Example: a ratio of 1.5 gives 180 px.
        float gw = Math.min(w, GIF_H * Gify.proporcja(url));
        // Hover also requires the cursor inside the chat area, so a GIF partly scrolled out does
        // not animate from its hidden part.
        boolean nad = mx >= x && mx <= x + gw && my >= y && my <= y + GIF_H && my >= okY && my <= okY + okH;
        Gify.rysuj(g, url, x, y, w, GIF_H, a, Gify.animuj(nad));
        // Gwiazdka ulubionych tylko przy najechaniu.
        if (nad) GifEkran.gwiazdka(g, x + gw - 24, y + 4, GifUlubione.czy(url), a);
        // The click region always covers the whole GIF; przytnijKliki later clips it to the chat
        // area.
        kliki.add(new MenuTemerii.Klik(x, y, gw, GIF_H, () -> { GifUlubione.przelacz(url); Dzwieki.klik(); }));
    }

    /// Otwiera wybór gifów nad menu. Wybrany gif idzie do kanału otwartego
    /// w chwili otwarcia, potem wraca się do menu.
    private void otworzGify() {
        Dzwieki.klik();
        Minecraft mc = Minecraft.getInstance();
        // The menu screen is captured, so after a GIF is picked the callback sends it to the
        // channel captured in k and returns that screen to go back.
        Screen menu = mc.gui.screen();
        String k = kanal;
        mc.gui.setScreen(new GifEkran(menu, url -> {
            Czat.wyslij(k, url);
            przewinCzatu = 0;
            return menu;
        }));
    }

    private void zaproszenie(GuiGraphicsExtractor g, Font font, Czat.Wiadomosc wd, String adres,
                             float x, float y, float w, float okY, float okH,
                             float mx, float my, float a, List<MenuTemerii.Klik> kliki) {
        // Your own invitations and ones for the server you are already on are shown but cannot be
        // clicked.
        boolean moje = wd.autor().equalsIgnoreCase(Czat.ja());
        boolean tuJestem = adres.equalsIgnoreCase(Czat.mojSerwer());
        boolean klik = !moje && !tuJestem;
        // Klikalna tylko, gdy cała karta mieści się w oknie czatu.
        boolean widac = y >= okY && y + ZAPR_H <= okY + okH;
        boolean hover = klik && widac && mx >= x && mx <= x + w && my >= y && my <= y + ZAPR_H;
        int kol = -4616961;
        Rysuj.sprite(g, "maly", x, y, w, ZAPR_H, Rysuj.alfa((kol & 0xFFFFFF) | (hover ? 0x40000000 : 0x1F000000), a));
        Rysuj.sprite(g, "maly_obrys", x, y, w, ZAPR_H, Rysuj.alfa((kol & 0xFFFFFF) | (hover ? 0xCC000000 : 0x66000000), a));

        tb(g, font, CzatWidok.przytnij(font, adres, w - 20), x + 10, y + 6, TEKST, a);
        String pod = Jezyk.t(moje ? "zapr.wyslane" : tuJestem ? "zapr.tu_jestes" : "zapr.kliknij");
        t(g, font, CzatWidok.przytnij(font, pod, w - 20), x + 10, y + 25, hover ? TEKST : kol, a);

        if (klik && widac) kliki.add(new MenuTemerii.Klik(x, y, w, ZAPR_H, () -> {
            Dzwieki.klik();
            Czat.dolacz(adres);
        }));
    }

    /// Karta przesłanych ustawień; klik otwiera ich podgląd w `PodgladUstawien`.
    private void kartaUstawien(GuiGraphicsExtractor g, Font font, Czat.Wiadomosc wd, String id,
                               float x, float y, float w, float okY, float okH,
                               float mx, float my, float a, List<MenuTemerii.Klik> kliki) {
        // A message counts as your own if you wrote it or if its id is "wyslane"; in that case no
        // offer is looked up.
        boolean moje = wd.autor().equalsIgnoreCase(Czat.ja()) || id.equals("wyslane");
        // A null offer for someone else's card means it is no longer available and is shown as
        // expired.
        Przesylki.Oferta of = moje ? null : Przesylki.oferta(id);
        // przyjeta is a Boolean with three states: null means pending and clickable, true means
        // accepted and false means rejected.
        boolean klik = of != null && of.przyjeta == null;
        boolean widac = y >= okY && y + ZAPR_H <= okY + okH;
        boolean hover = klik && widac && mx >= x && mx <= x + w && my >= y && my <= y + ZAPR_H;
        int kol = Rysuj.ZLOTO;
        Rysuj.sprite(g, "maly", x, y, w, ZAPR_H, Rysuj.alfa((kol & 0xFFFFFF) | (hover ? 0x40000000 : 0x1A000000), a));
        Rysuj.sprite(g, "maly_obrys", x, y, w, ZAPR_H, Rysuj.alfa((kol & 0xFFFFFF) | (hover ? 0xCC000000 : 0x59000000), a));

        tb(g, font, CzatWidok.przytnij(font, Jezyk.t(moje ? "ust.karta_wyslane" : "ust.karta_tytul"), w - 20), x + 10, y + 6, TEKST, a);
        String pod = moje ? Jezyk.t("ust.karta_czeka")
                : of == null ? Jezyk.t("ust.karta_wygasla")
                : of.przyjeta == null ? Jezyk.t("ust.karta_kliknij")
                : Jezyk.t(of.przyjeta ? "ust.karta_przyjeta" : "ust.karta_odrzucona");
        t(g, font, CzatWidok.przytnij(font, pod, w - 20), x + 10, y + 25,
                hover ? TEKST : moje || of == null ? DRUGI : kol, a);

        if (klik && widac) kliki.add(new MenuTemerii.Klik(x, y, w, ZAPR_H, () -> {
            Dzwieki.klik();
            // Only reachable when of is non-null, because klik requires it.
            PodgladUstawien.otworz(of.od, of.id, of.paczka);
        }));
    }

    /// Wysyła treść pola do bieżącego kanału; do osoby offline nie wysyła.
    void wyslij() {
        // This method is package-visible and can be called without going through the send button,
        // so the offline check is repeated here. It sets the same text as the field's hint.
        if (!kanal.isEmpty() && !online(kanal)) {
            blad = Jezyk.t("socjal.offline_pole", kanal);
            bladOd = System.currentTimeMillis();
            return;
        }
        // The field is cleared and the scroll reset only when Czat.wyslij reports success; on
        // failure the text stays so it can be sent again.
        if (Czat.wyslij(kanal, pole.getValue())) {
            pole.setValue("");
            przewinCzatu = 0;
            Dzwieki.klik();
        }
    }

    // ---------------- przewijanie ----------------

    /// Kółko myszy przewija tę listę, nad którą stoi kursor.
    boolean przewin(double mx, double my, double delta) {
        // The list is tested first. One wheel step moves 30 px, with opposite signs: the list
        // offset grows downward, while the chat offset grows toward older messages. Example: delta
        // = 1 gives list -30 and chat +30, both clamped at the next draw.
        if (w(ludzie, mx, my)) { przewinLudzi -= (float) delta * 30; return true; }
        if (w(czat, mx, my))   { przewinCzatu += (float) delta * 30; return true; }
        return false;
    }

    /// Czy punkt leży w prostokącie {x, y, w, h}.
    private static boolean w(float[] r, double mx, double my) {
        // Bounds are inclusive on every edge; a rectangle not yet recorded (null) never matches.
        return r != null && mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3];
    }

    /**
     * Draws plain text at scale 1 with the colour's alpha multiplied by a.
     */
    private static void t(GuiGraphicsExtractor g, Font font, String s, float x, float y, int kolor, float a) {
        Rysuj.tekstL(g, font, Component.literal(s), x, y, 1f, Rysuj.alfa(kolor, a));
    }

    /**
     * Bold version of t; widths of bold text must be measured with szerB.
     */
    private static void tb(GuiGraphicsExtractor g, Font font, String s, float x, float y, int kolor, float a) {
        Rysuj.tekstL(g, font, Component.literal(s).withStyle(ChatFormatting.BOLD), x, y, 1f, Rysuj.alfa(kolor, a));
    }

    /**
     * Measures plain text at scale 1, the same style t draws.
     */
    private static float szer(Font font, String s) {
        return Rysuj.szerokosc(font, Component.literal(s), 1f);
    }

    /**
     * Bold glyphs are wider, so bold labels use this when something follows them.
     */
    private static float szerB(Font font, String s) {
        return Rysuj.szerokosc(font, Component.literal(s).withStyle(ChatFormatting.BOLD), 1f);
    }

    /// Nagłówek sekcji listy.
    private static void sekcja(GuiGraphicsExtractor g, Font font, String s, float x, float y, float a) {
        // Locale.ROOT keeps the uppercase result independent of the system locale.
        tb(g, font, s.toUpperCase(Locale.ROOT), x + 6, y + 6, DRUGI, a);
    }

    /// Licznik nieprzeczytanych na kółku.
    private static void licznik(GuiGraphicsExtractor g, Font font, int ile, float x, float y, int kolor, float a) {
        // Counts above 9 show as "9+" so the text fits the 18 px circle, and it is centred
        // horizontally on x + 9.
        String s = ile > 9 ? "9+" : String.valueOf(ile);
        Rysuj.sprite(g, "kolo", x, y, 18, 18, Rysuj.alfa(kolor, a));
        t(g, font, s, x + 9 - szer(font, s) / 2, y + 1, -15068155, a);
    }

    /// Strzałka przycisku wysyłania, rysowana z maski.
    private static void strzalkaWyslij(GuiGraphicsExtractor g, float cx, float cy, int kolor, float a) {
        // Każdy '#' to piksel 2x2.
        String[] s = { "#.....", "##....", "###...", "####..", "#####.",
                       "######", "#####.", "####..", "###...", "##....", "#....." };
        int k = Rysuj.alfa(kolor, a);
        // The mask is 6 columns by 11 rows of 2 px cells, a 12 x 22 block, so subtracting 6 and 11
        // centres it on (cx, cy).
        int x0 = Math.round(cx - 6), y0 = Math.round(cy - 11);
        for (int r = 0; r < s.length; r++)
            for (int c = 0; c < 6; c++)
                if (s[r].charAt(c) == '#')
                    g.fill(x0 + c * 2, y0 + r * 2, x0 + c * 2 + 2, y0 + r * 2 + 2, k);
    }

    /// Przycisk ustawień z zębatką rysowaną z maski.
    private static void zebatka(GuiGraphicsExtractor g, float x, float y, float a, float mx, float my,
                                List<MenuTemerii.Klik> kliki, Runnable akcja) {
        // The button is 34 x 28. The 9 x 9 mask at 2 px per cell is 18 x 18, so offsets of 8 and 5
        // centre it: (34 - 18) / 2 and (28 - 18) / 2.
        boolean hover = mx >= x && mx <= x + 34 && my >= y && my <= y + 28;
        Rysuj.sprite(g, "maly", x, y, 34, 28, Rysuj.alfa(hover ? 0x38FFFFFF : 0x1FFFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", x, y, 34, 28, Rysuj.alfa(0x33FFFFFF, a));
        String[] z = { "...#.#...", "..#####..", ".##...##.", "##.....##", ".#.....#.",
                        "##.....##", ".##...##.", "..#####..", "...#.#..." };
        int kol = Rysuj.alfa(TEKST, a);
        for (int yy = 0; yy < z.length; yy++)
            for (int xx = 0; xx < 9; xx++)
                if (z[yy].charAt(xx) == '#') {
                    int px = Math.round(x + 8 + xx * 2), py = Math.round(y + 5 + yy * 2);
                    g.fill(px, py, px + 2, py + 2, kol);
                }
        // The click runs the action passed in by the menu; this class does not handle settings
        // itself.
        kliki.add(new MenuTemerii.Klik(x, y, 34, 28, akcja));
    }

    // ---------------- stałe ----------------

    private static final int TEKST = -1512207, DRUGI = -7629919;
    private static final int KARTA = -15262940, OBRYS = 0x1AFFFFFF, ZIELONY = -10497139, NIEBIESKI = -8538881;

    /**
     * A row is 40 px: 36 px of background and a 4 px gap that never hovers or takes clicks.
     */
    private static final int WIERSZ = 40;
    /**
     * Cards are 46 px tall but 50 px is reserved (drawn 2 px down); GIFs are 120 px tall with 126
     * px reserved.
     */
    private static final float ZAPR_H = 46f, GIF_H = 120f;
}
