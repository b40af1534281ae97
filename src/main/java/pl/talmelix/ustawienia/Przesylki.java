/*
 * Shares this mod's settings between players. moje() bundles the config and the key bindings of
 * the TalmelixClient.KATEGORIA category into a package. eksportuj puts that package's code on the
 * clipboard and in a file, and wyslij sends it to a nick over the relay. Incoming packages from
 * odebrano are kept as offers keyed by id and shown as a chat message whose text is TEKST plus the
 * id, which karta and oferta use to find the offer again. zdecyduj applies or rejects an offer
 * once and reports the answer back. Sends wait in czekam until wyslane confirms them or tick
 * reports them after six seconds.
 */
package pl.talmelix.ustawienia;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.czat.Czat;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Przekaznik;
import pl.talmelix.ping.Rysuj;

/**
 * Wysyłanie własnych ustawień innemu graczowi przez przekaźnik, eksport do
 * schowka i pliku oraz przyjmowanie lub odrzucanie cudzych paczek.
 */
public final class Przesylki {

    private Przesylki() {}

    /**
     * Received offers keyed by id, in arrival order. Entries are only ever added, so a decided
     * offer stays, and a repeated id replaces the earlier offer with a new, undecided one.
     */
    private static final Map<String, Oferta> oferty = new LinkedHashMap<>();

    /** Ostatnie wysyłki czekające na potwierdzenie — timeout w tick. */
    private static final Map<String, Long> czekam = new LinkedHashMap<>();

    /**
     * One received package together with its sender. The przyjeta field is set once by zdecyduj
     * and then blocks further decisions.
     */
    public static final class Oferta {
        public final String id;
        public final String od;
        public final JsonObject paczka;
        /** null = jeszcze nie zdecydowano */
        public Boolean przyjeta;

        Oferta(String id, String od, JsonObject paczka) {
            this.id = id;
            this.od = od;
            this.paczka = paczka;
        }
    }

    /** Klawisze Temerii → zapis InputConstants do paczki. */
    public static Map<String, String> klawisze() {
        // Category is compared by reference against KATEGORIA. Only this mod's bindings are
        // stored, as name mapped to saveString. The result is empty while options are not loaded.
        Map<String, String> wynik = new LinkedHashMap<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.options == null) return wynik;
        for (KeyMapping km : mc.options.keyMappings) {
            if (km.getCategory() == TalmelixClient.KATEGORIA) {
                wynik.put(km.getName(), km.saveString());
            }
        }
        return wynik;
    }

    /** Zastosuj klawisze z paczki — te, które pasują do znanych naszych. */
    private static void ustawKlawisze(Map<String, String> nowe) {
        Minecraft mc = Minecraft.getInstance();
        // An empty map or missing options means nothing to apply, and nothing is saved.
        if (nowe.isEmpty() || mc.options == null) return;
        boolean zmiana = false;
        for (KeyMapping km : mc.options.keyMappings) {
            String zapis = nowe.get(km.getName());
            if (zapis == null) continue;
            // The category check runs after the name lookup, so a package that names other
            // bindings cannot rebind them.
            if (km.getCategory() != TalmelixClient.KATEGORIA) continue; // nie rusz cudzych
            try {
                // A string that getKey rejects only skips that one binding and is logged; the
                // other bindings are still applied.
                km.setKey(InputConstants.getKey(zapis));
                zmiana = true;
            } catch (Exception e) {
                TalmelixClient.LOG.warn("Zły klawisz w paczce ustawień: {}", zapis);
            }
        }
        if (zmiana) {
            // resetMapping rebuilds the key lookup so the new keys act at once. Options are saved
            // once, and only if at least one key changed.
            KeyMapping.resetMapping();
            mc.options.save();
        }
    }

    /** Czytelna nazwa przypisania do podglądu; przy błędzie sam zapis. */
    public static String nazwaKlawisza(String zapis) {
        try {
            // For example, a string that cannot be parsed is returned as given instead of a
            // display name.
            return InputConstants.getKey(zapis).getDisplayName().getString();
        } catch (Exception e) {
            return zapis;
        }
    }

    public static JsonObject moje() {
        return Paczka.zbierz(TalmelixClient.konfig, klawisze());
    }

    /** Plik eksportu: <konfig>/talmelix/ustawienia-eksport.txt. */
    public static Path plikEksportu() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("talmelix").resolve("ustawienia-eksport.txt");
    }

    /**
     * Eksport ustawień: kod paczki trafia do schowka oraz do
     * {@link #plikEksportu()}. Zwraca sam kod.
     */
    public static String eksportuj() {
        // The clipboard is set before the file write, so a failed write is only logged and the
        // code is still on the clipboard and returned.
        String kod = Paczka.kod(moje());
        Minecraft.getInstance().keyboardHandler.setClipboard(kod);
        try {
            // Creates the talmelix subfolder under the config dir if it is missing.
            Files.createDirectories(plikEksportu().getParent());
            Files.writeString(plikEksportu(), kod, StandardCharsets.UTF_8);
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Nie udało się zapisać {}: {}", plikEksportu(), e.toString());
        }
        return kod;
    }

    /** Kod ze schowka → paczka, a null przy nieczytelnym kodzie. */
    public static JsonObject zeSchowka() {
        try {
            // Any failure, from the clipboard or from Paczka.odczytaj, becomes null, so callers
            // must check for null.
            return Paczka.odczytaj(Minecraft.getInstance().keyboardHandler.getClipboard());
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Paczka.Zmiana> roznice(JsonObject paczka) {
        // Compares the live config and key bindings against the package.
        return Paczka.roznice(TalmelixClient.konfig, klawisze(), paczka);
    }

    /** Zastosowanie paczki i zapis od razu. */
    public static void zastosuj(JsonObject paczka) {
        // The config is applied and saved first, then the keys are applied, then odswiezSkale is
        // called so a changed scale takes effect.
        Konfig k = TalmelixClient.konfig;
        Paczka.zastosuj(k, paczka);
        k.zapisz();
        ustawKlawisze(Paczka.klawisze(paczka));
        Rysuj.odswiezSkale();
    }

    public static boolean wyslij(String nick) {
        Przekaznik przekaznik = TalmelixClient.przekaznik;
        // Nothing is sent and false is returned for a null or empty nick, or when the relay is not
        // configured or not connected.
        if (nick == null || nick.isEmpty() || !TalmelixClient.konfig.maPrzekaznik()
                || !przekaznik.polaczony()) {
            return false;
        }
        JsonObject o = new JsonObject();
        o.addProperty("t", "ustawienia");
        o.addProperty("do", nick);
        o.addProperty("kod", Paczka.kod(moje()));
        przekaznik.wyslijJson(o);
        // The key is lowercased with Locale.ROOT, like in wyslane, so a confirmation clears the
        // entry regardless of case. The value is the send time in milliseconds, which tick checks,
        // and sending to the same nick again restarts the timer.
        czekam.put(nick.toLowerCase(Locale.ROOT), System.currentTimeMillis());
        return true;
    }

    public static void odebrano(JsonObject o) {
        // A missing id gets a random UUID, which is 36 lowercase hex digits and hyphens, so it
        // passes the pattern below.
        String od = o.has("od") ? o.get("od").getAsString() : "";
        String id = o.has("id") ? o.get("id").getAsString()
                : UUID.randomUUID().toString();
        // An empty sender or an id outside 8–40 characters of lowercase hex and hyphens is dropped
        // silently. The id is then put into the chat message id and text.
        if (od.isEmpty() || !id.matches("[0-9a-f-]{8,40}")) return;

        JsonObject paczka;
        try {
            // A missing or unreadable code field throws here; it is logged and no offer is stored.
            paczka = Paczka.odczytaj(o.get("kod").getAsString());
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Zła paczka ustawień od {}: {}", od, e.toString());
            return;
        }
        oferty.put(id, new Oferta(id, od, paczka));
        boolean oficer = o.has("oficer") && o.get("oficer").getAsBoolean();
        // Treść = id oferty; karta() odczytuje je z powrotem.
        Czat.odebrano(new Czat.Wiadomosc("ust-" + id, od, oficer,
                TEKST + id, System.currentTimeMillis(), Czat.ja()));
    }

    public static void wyslane(JsonObject o) {
        // Relay confirmation of a send clears its timeout. The sender's own chat card carries
        // TEKST+WYSLANE, so karta returns "wyslane" rather than an offer id.
        String doKogo = o.has("do") ? o.get("do").getAsString() : "";
        czekam.remove(doKogo.toLowerCase(Locale.ROOT));
        Czat.odebrano(new Czat.Wiadomosc("ust-" + UUID.randomUUID(), Czat.ja(),
                Pingi.oficer(), TEKST + WYSLANE, System.currentTimeMillis(), doKogo));
    }

    /** Odpowiedź odbiorcy (przyjął/odrzucił) na wysłaną paczkę. */
    public static void odpowiedz(JsonObject o) {
        // Replies without a sender are ignored. A missing przyjete field counts as a rejection.
        String od = o.has("od") ? o.get("od").getAsString() : "";
        if (od.isEmpty()) return;
        boolean tak = o.has("przyjete") && o.get("przyjete").getAsBoolean();
        Czat.odebrano(new Czat.Wiadomosc("ust-" + UUID.randomUUID(), od, false,
                Jezyk.t(tak ? "ust.przyjal" : "ust.odrzucil"),
                System.currentTimeMillis(), Czat.ja()));
    }

    public static void zdecyduj(String id, boolean przyjmuje) {
        Oferta o = oferty.get(id);
        // Unknown ids and offers already decided are ignored, so a second click cannot apply a
        // package twice.
        if (o == null || o.przyjeta != null) return;
        o.przyjeta = przyjmuje;
        // The package is applied locally even when the relay is down; in that case only the reply
        // is skipped.
        if (przyjmuje) zastosuj(o.paczka);

        Przekaznik przekaznik = TalmelixClient.przekaznik;
        if (TalmelixClient.konfig.maPrzekaznik() && przekaznik.polaczony()) {
            JsonObject odp = new JsonObject();
            odp.addProperty("t", "ustawienia_odp");
            odp.addProperty("do", o.od);
            odp.addProperty("przyjete", przyjmuje);
            przekaznik.wyslijJson(odp);
        }
    }

    /**
     * Prefix that marks chat messages as settings cards; karta strips it.
     */
    public static final String TEKST = "[ustawienia] ";
    public static final String WYSLANE = "wyslane";

    /** Id oferty z treści wiadomości, jeśli to paczka ustawień. */
    public static String karta(Czat.Wiadomosc w) {
        String t = w.tekst();
        // For example, "[ustawienia] 1a2b-..." gives "1a2b-...", and any text without the prefix
        // gives null.
        return t != null && t.startsWith(TEKST) ? t.substring(TEKST.length()).trim() : null;
    }

    public static Oferta oferta(String id) {
        return oferty.get(id);
    }

    /** Co tick: wysyłki bez potwierdzenia po 6 s zgłasza komunikatem. */
    public static void tick(Minecraft mc) {
        if (czekam.isEmpty()) return;
        long teraz = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = czekam.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Each entry 6000 ms old or more is removed through the iterator and reported exactly
            // once. Newer entries wait for later ticks.
            if (teraz - e.getValue() >= 6000) {
                it.remove();
                Pingi.komunikat(mc, Jezyk.t("ust.brak_odpowiedzi"),
                        ChatFormatting.RED);
            }
        }
    }

    /** Test: udaje odebranie oferty od podanego nadawcy. */
    public static String testOferta(String od, JsonObject paczka) {
        // Builds the same JSON a relay message has, so the offer goes through odebrano's checks.
        // The returned id can be passed to zdecyduj or oferta.
        String id = UUID.randomUUID().toString();
        JsonObject o = new JsonObject();
        o.addProperty("t", "ustawienia");
        o.addProperty("id", id);
        o.addProperty("od", od);
        o.addProperty("kod", Paczka.kod(paczka));
        odebrano(o);
        return id;
    }
}
