/*
 * Holds the list of online players reported by the relay as one immutable list. The list is
 * swapped whole in a volatile field, so readers see either the old list or the new one. Test mode
 * replaces it with a given list that is returned whatever the relay's state. Otherwise the list is
 * exposed only while the relay is connected. Lookups by nick and the count for the current server
 * both read through wszyscy.
 */
package pl.talmelix.ping;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import pl.talmelix.TalmelixClient;

/**
 * Kto jest online z Temerią — lista przychodzi z przekaźnika.
 */
public final class Obecni {

    /**
     * Gracz z listy. {@code mc} to nick w Minecrafcie, jeśli jest znany;
     * {@code uszy}, {@code uszyKolor} i {@code stroj} opisują wygląd.
     */
    public record Gracz(String nick, boolean oficer, String serwer,
                        String mc, String uszy, String uszyKolor, Map<String, String> stroj) {
        /**
         * Short form for a player with no Minecraft nick and no appearance data.
         */
        public Gracz(String nick, boolean oficer, String serwer) {
            this(nick, oficer, serwer, null, null, null, Map.of());
        }
    }

    /** Cała lista naraz, podmieniana w całości. */
    private static volatile List<Gracz> lista = List.of();

    /** Czy lista jest testową atrapą. */
    private static volatile boolean testowa;

    private Obecni() { }

    public static void ustaw(List<Gracz> nowa) {
        if (testowa) return;
        // Copying means later changes to the caller's list do not reach readers.
        lista = List.copyOf(nowa);
    }

    public static void wyczysc() {
        // Empties the list but leaves test mode as it is.
        lista = List.of();
    }

    /** Atrapa zawsze; prawdziwa lista tylko przy połączonym przekaźniku. */
    public static List<Gracz> wszyscy() {
        if (testowa) return lista;
        // While disconnected this returns an empty list but keeps the stored one, so it shows
        // again after reconnecting without a new ustaw.
        return TalmelixClient.przekaznik != null && TalmelixClient.przekaznik.polaczony()
                ? lista : List.of();
    }

    /**
     * Atrapa do testów. {@code null} wyłącza ją i oddaje stery z powrotem przekaźnikowi.
     */
    public static void testUstaw(List<Gracz> nowa) {
        testowa = nowa != null;
        lista = nowa == null ? List.of() : List.copyOf(nowa);
    }

    /** Szukaj najpierw po nicku z Minecrafta, potem po nicku z listy u tych, którzy go nie mają */
    public static Gracz gracz(String nick) {
        // Two passes: a match on the Minecraft nick wins over a match on the list nick. The list
        // nick is tried only for players with no Minecraft nick. Both comparisons ignore case.
        for (var g : wszyscy()) {
            if (g.mc() != null && g.mc().equalsIgnoreCase(nick)) return g;
        }
        for (var g : wszyscy()) {
            if (g.mc() == null && g.nick().equalsIgnoreCase(nick)) return g;
        }
        return null;
    }

    /** Ilu jest tu, gdzie my jesteśmy. */
    public static long naMoimSerwerze(Minecraft mc) {
        // With no world loaded there is no server to compare, so the count is 0.
        if (mc.level == null) return 0;
        String moj = Pingi.serwer(mc);
        return wszyscy().stream().filter(g -> Pingi.tenSam(g.serwer(), moj)).count();
    }

    /** Zgłasza przekaźnikowi nasz serwer (pusty, gdy nie ma świata). */
    public static void zglosSerwer(Minecraft mc) {
        if (TalmelixClient.przekaznik == null) return;
        // An empty string tells the relay we are in no world.
        TalmelixClient.przekaznik.wyslijSerwer(mc.level == null ? "" : Pingi.serwer(mc));
    }
}
