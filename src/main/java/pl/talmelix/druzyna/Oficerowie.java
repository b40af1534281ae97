/*
 * Handles officer rank requests over the relay: moge says whether the local client may grant
 * ranks, zmien validates a nick and sends the request built by prosba, and wynik turns the relay's
 * reply into a translated message, stored for ostatni() and passed to Pingi.komunikat.
 */
package pl.talmelix.druzyna;

import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Przekaznik;

public final class Oficerowie {

    private Oficerowie() {}

    private static String ostatni = "";

    /**
     * testMoge short-circuits the check; otherwise the relay must exist, be enabled in the config
     * and report this client as owner.
     */
    public static boolean moge() {
        if (testMoge) return true;
        Przekaznik p = TalmelixClient.przekaznik;
        return p != null && TalmelixClient.konfig.maPrzekaznik() && p.wlasciciel();
    }

    public static boolean testMoge;

    public static JsonObject prosba(String nick, boolean nadaj) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "oficer");
        o.addProperty("nick", nick);
        o.addProperty("oficer", nadaj);
        return o;
    }

    public static boolean zmien(String nick, boolean nadaj) {
        Przekaznik p = TalmelixClient.przekaznik;
        // Nicks must be 2 to 32 letters, digits or underscores; anything else, including null, is
        // rejected before sending.
        if (nick == null || !nick.matches("[A-Za-z0-9_]{2,32}")) return false;
        if (p != null && TalmelixClient.konfig.maPrzekaznik() && p.polaczony()) {
            p.wyslijJson(prosba(nick, nadaj));
            // True only means the request was sent, not that the rank changed; the outcome arrives
            // later through wynik.
            return true;
        }
        return false;
    }

    public static void wynik(JsonObject o) {
        // Missing fields default to failure, nick "?" and no officer flag.
        boolean ok = o.has("ok") && o.get("ok").getAsBoolean();
        String nick = o.has("nick") ? o.get("nick").getAsString() : "?";
        boolean oficer = o.has("oficer") && o.get("oficer").getAsBoolean();
        String tekst;
        if (ok) {
            boolean admin = o.has("admin") && o.get("admin").getAsBoolean();
            // The admin flag takes precedence over the grant or removal text.
            tekst = Jezyk.t(admin ? "oficer.admin" : oficer ? "oficer.nadano" : "oficer.odebrano", nick);
        } else {
            String kod = o.has("kod") ? o.get("kod").getAsString() : "";
            String klucz = "oficer.blad." + kod;
            tekst = Jezyk.t(klucz, nick);
            // brak tłumaczenia dla kodu: ogólny komunikat błędu
            if (tekst.equals(klucz)) tekst = Jezyk.t("oficer.blad",
                    o.has("blad") ? o.get("blad").getAsString() : kod);
        }
        // The message is kept so ostatni() can return the latest result after the chat line is
        // gone.
        ostatni = tekst;
        Pingi.komunikat(Minecraft.getInstance(), tekst,
                ok ? ChatFormatting.GOLD : ChatFormatting.RED);
    }

    public static String ostatni() { return ostatni; }
}
