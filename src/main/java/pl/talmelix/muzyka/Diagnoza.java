/*
 * Builds the chat lines that report the music module's diagnostic state: a gold header, then
 * either one line giving the reason nothing is shown, or rows for the track, position, lyrics
 * status and timing offset. The checks run in order (module enabled, Windows player available, a
 * current track), and each failed check returns what has been collected so far. Every row is a
 * gray label followed by a white value.
 */
package pl.talmelix.muzyka;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;

/** Wiersze diagnostyki modułu muzyki: utwór, pozycja, stan tekstu i korekta. */
public final class Diagnoza {
    private Diagnoza() {}

    public static List<Component> linie() {
        List<Component> l = new ArrayList<>();
        l.add(Component.literal("Talmelix \u00b7 " + Modul.MUZYKA.nazwa()).withStyle(ChatFormatting.GOLD));

        if (!Modul.MUZYKA.wlaczony()) {
            l.add(szara(Jezyk.t("muz.diag.wylaczony")));
            return l;
        }
        if (!Odtwarzacz.windows()) {
            l.add(szara(Jezyk.t("muz.diag.windows")));
            return l;
        }

        Odtwarzacz.Utwor u = Odtwarzacz.utwor();
        if (u == null) {
            // With no track, the player's own status text is shown, in red when its level is 2 and
            // in gray otherwise.
            l.add(Component.literal(Odtwarzacz.stan())
                    .withStyle(Odtwarzacz.poziom() == 2
                            ? ChatFormatting.RED : ChatFormatting.GRAY));
            return l;
        }

        Odtwarzacz.Diagnostyka d = Odtwarzacz.diagnostyka();
        // d may be null, so an empty string goes to the application lookup instead.
        l.add(wiersz(Jezyk.t("muz.diag.utwor"),
                u.wykonawca() + " — " + u.tytul() + "  (" + Odtwarzacz.aplikacja(d == null ? "" : d.aplikacja()) + ")"));
        String poz = czas(u.teraz()) + " / " + czas(u.dlugosc()) + (u.gra() ? "" : "  ⏸");
        // The raw Windows position is added only when it is known (non-negative). Its age is given
        // in seconds with one decimal, so 1234 ms shows as 1.2, or as ? when the age is negative.
        if (d != null && d.surowa() >= 0)
            poz += "  ·  " + Jezyk.t("muz.diag.windows_podal", czas(d.surowa()),
                    d.wiek() < 0 ? "?" : String.format(Locale.ROOT, "%.1f", d.wiek() / 1000.0));
        l.add(wiersz(Jezyk.t("muz.diag.pozycja"), poz));

        int s = Teksty.stan(u);
        // A positive state is passed into the message. The values 0, -1, -3 and -4 each pick their
        // own message, and any other negative value falls to the error message.
        String tekst = s > 0 ? Jezyk.t("muz.diag.tekst_jest", s)
                : s == 0 ? Jezyk.t("muz.diag.tekst_brak")
                : s == -1 ? Jezyk.t("muz.diag.tekst_szukam")
                : s == -3 ? Jezyk.t("muz.serwer_padl")
                : s == -4 ? Jezyk.t("muz.diag.tekst_raczej_brak")
                : Jezyk.t("muz.diag.tekst_blad");
        // Only the first search variant is shown, and get(0) needs at least one variant to exist.
        Teksty.Szukaj sz = Teksty.warianty(u.wykonawca(), u.tytul()).get(0);
        l.add(wiersz(Jezyk.t("muz.diag.tekst"), tekst + "  (" + sz.wykonawca() + " / " + sz.tytul() + ")"));

        int k = TalmelixClient.konfig.muzKorekta;
        // The offset is stored in ms and printed as signed seconds: -250 gives -0.25 s.
        l.add(wiersz(Jezyk.t("muz.korekta"), String.format(Locale.ROOT, "%+.2f s", k / 1000.0)));
        return l;
    }

    private static Component szara(String s) { return Component.literal(s).withStyle(ChatFormatting.GRAY); }

    private static Component wiersz(String etykieta, String wartosc) {
        return Component.literal(etykieta + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(wartosc).withStyle(ChatFormatting.WHITE));
    }

    /** Czas w ms jako m:ss.s; ujemny oznacza nieznany ("?"). */
    static String czas(long ms) {
        if (ms < 0) return "?";
        // Minutes come from integer division and the rest is printed as seconds padded to width 4,
        // so 125300 ms gives 2:05.3.
        return String.format(Locale.ROOT, "%d:%04.1f", ms / 60000, (ms % 60000) / 1000.0);
    }
}
