/*
 * Holds the shared map plan for the current server, made of drawings, named points and goals, in
 * three maps keyed by id. Every edit is built as a JSON message tagged with a type "t" and the
 * server, then passed to wyslij: when the relay is connected it only sends, and the maps change
 * when the echo comes back to odebrano; offline, wyslij feeds a copy straight to odebrano. tick
 * must keep running: it empties the maps when the server changes and asks for the whole plan once
 * per connection. odebrano ignores messages for any other server.
 */
package pl.talmelix.mapa;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Pingi;

/** Wspólny plan mapy — rysunki, punkty ze współrzędnymi i lista celów.
 *
 *  Zmiany idą przez przekaźnik, który odsyła je wszystkim; bez połączenia
 *  są od razu stosowane lokalnie. */
public final class Plan {

    /**
     * p is a flat coordinate array; for a text it is {x, z}. kolor is stored fully opaque.
     */
    public record Rysunek(String id, String wymiar, String typ, int[] p,
                          int kolor, int grubosc, String tekst, String autor) {}
    public record Punkt(String id, String wymiar, String nazwa,
                        int x, int y, int z, int kolor, String autor) {}
    public record Cel(String id, String tekst, boolean zrobione, String autor) {}

    /**
     * Insertion-ordered, so lists come back in arrival order; replacing an existing id keeps its
     * place.
     */
    private static final Map<String, Rysunek> RYSUNKI = new LinkedHashMap<>();
    private static final Map<String, Punkt>    PUNKTY   = new LinkedHashMap<>();
    private static final Map<String, Cel>      CELE     = new LinkedHashMap<>();

    /** Czyj to plan — rysunki z jednego serwera nie mają sensu na drugim. */
    private static String serwer = "";
    /**
     * Whether the plan request for this server and connection has been sent.
     */
    private static boolean pobrany;

    private Plan() { }

    /**
     * Returns a new filtered list, so callers cannot change the map through it.
     */
    public static List<Rysunek> rysunki(String wymiar) {
        List<Rysunek> l = new ArrayList<>();
        for (Rysunek r : RYSUNKI.values()) if (r.wymiar().equals(wymiar)) l.add(r);
        return l;
    }

    public static List<Punkt> punkty(String wymiar) {
        List<Punkt> l = new ArrayList<>();
        for (Punkt p : PUNKTY.values()) if (p.wymiar().equals(wymiar)) l.add(p);
        return l;
    }

    /** Całe zbiory bez filtra po wymiarze — dla panelu i listy. */
    public static List<Punkt> wszystkiePunkty() { return new ArrayList<>(PUNKTY.values()); }
    public static List<Cel>   cele()            { return new ArrayList<>(CELE.values()); }

    /** Edytować plan może tylko oficer. */
    public static boolean moge() { return Pingi.oficer(); }

    private static boolean polaczony() {
        return TalmelixClient.konfig.maPrzekaznik() && TalmelixClient.przekaznik.polaczony();
    }

    /** Po zmianie serwera lub ponownym połączeniu pobiera plan z przekaźnika. */
    public static void tick(Minecraft mc) {
        // Leaving the world gives "", which also counts as a server change and clears the plan.
        String s = mc.level == null ? "" : Pingi.serwer(mc);
        if (!s.equals(serwer)) {
            serwer = s;
            RYSUNKI.clear(); PUNKTY.clear(); CELE.clear();
            pobrany = false;
        }
        // Reset on disconnect so the plan is requested again after reconnecting.
        if (!polaczony()) { pobrany = false; return; }
        if (!pobrany && !serwer.isEmpty()) {
            // Set before sending, so only one request goes out per connection whether or not a
            // reply arrives.
            pobrany = true;
            JsonObject o = new JsonObject();
            o.addProperty("t", "plan_pobierz");
            o.addProperty("serwer", serwer);
            TalmelixClient.przekaznik.wyslijMapa(o);
        }
    }

    // ---- dodawanie — zmiany idą przez wyslij() ----

    public static void dodajLinie(String wymiar, int[] p, int kolor, int grubosc) {
        JsonObject d = nowy();
        d.addProperty("wymiar", wymiar);
        d.addProperty("typ", "linia");
        d.add("p", tablica(p));
        // Only the lower 24 colour bits are sent; wstaw restores the top byte as fully opaque.
        d.addProperty("kolor", kolor & 0xFFFFFF);
        d.addProperty("grubosc", grubosc);
        zmien("rysunek", d);
    }

    public static void dodajTekst(String wymiar, int x, int z, String tekst, int kolor) {
        JsonObject d = nowy();
        d.addProperty("wymiar", wymiar);
        d.addProperty("typ", "tekst");
        d.addProperty("tekst", tekst);
        d.add("p", tablica(new int[]{x, z}));
        d.addProperty("kolor", kolor & 0xFFFFFF);
        zmien("rysunek", d);
    }

    public static Punkt punkt(String id) { return PUNKTY.get(id); }

    /** Nowa pozycja znacznika tylko lokalnie — plan dostaje ją dopiero po zapiszPunkt. */
    public static void przesunLokalnie(String id, int x, int z) {
        // An unknown id is ignored; the copy changes only x and z, and a later echo or full plan
        // replaces it.
        Punkt p = PUNKTY.get(id);
        if (p != null) PUNKTY.put(id, new Punkt(id, p.wymiar(), p.nazwa(), x, p.y(), z,
                p.kolor(), p.autor()));
    }

    /**
     * Reuses the given id, so wstaw replaces the existing point, unlike dodajPunkt which takes a
     * fresh id from nowy.
     */
    public static void zapiszPunkt(String id, String wymiar, String nazwa,
                                   int x, int y, int z, int kolor) {
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("wymiar", wymiar);
        d.addProperty("nazwa", nazwa);
        d.addProperty("x", x); d.addProperty("y", y); d.addProperty("z", z);
        d.addProperty("kolor", kolor & 0xFFFFFF);
        zmien("punkt", d);
    }

    public static void dodajPunkt(String wymiar, String nazwa, int x, int y, int z, int kolor) {
        JsonObject d = nowy();
        d.addProperty("wymiar", wymiar);
        d.addProperty("nazwa", nazwa);
        d.addProperty("x", x);
        d.addProperty("y", y);
        d.addProperty("z", z);
        d.addProperty("kolor", kolor & 0xFFFFFF);
        zmien("punkt", d);
    }

    public static void dodajCel(String tekst) {
        JsonObject d = nowy();
        d.addProperty("tekst", tekst);
        d.addProperty("zrobione", false);
        zmien("cel", d);
    }

    /**
     * Sends the goal with its flag inverted; the same id replaces the entry when applied.
     */
    public static void odhacz(Cel c) {
        JsonObject d = new JsonObject();
        d.addProperty("id", c.id());
        d.addProperty("tekst", c.tekst());
        d.addProperty("zrobione", !c.zrobione());
        zmien("cel", d);
    }

    public static void usun(String typ, String id) {
        JsonObject o = new JsonObject();
        // Type "punkt" becomes "punkt_usun", which odebrano's switch matches.
        o.addProperty("t", typ + "_usun");
        o.addProperty("serwer", serwer);
        o.addProperty("id", id);
        wyslij(o);
    }

    /** Czyści rysunki z podanego wymiaru — inne zostają. */
    public static void wyczyscRysunki(String wymiar) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "rysunki_wyczysc");
        o.addProperty("serwer", serwer);
        o.addProperty("wymiar", wymiar);
        wyslij(o);
    }

    private static JsonObject nowy() {
        JsonObject d = new JsonObject();
        // A random UUID gives every new item its own id, so additions by different players do not
        // overwrite each other.
        d.addProperty("id", UUID.randomUUID().toString());
        return d;
    }

    private static JsonArray tablica(int[] p) {
        JsonArray a = new JsonArray();
        for (int v : p) a.add(v);
        return a;
    }

    private static void zmien(String typ, JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("t", typ);
        o.addProperty("serwer", serwer);
        o.add("d", d);
        wyslij(o);
    }

    private static void wyslij(JsonObject o) {
        if (polaczony()) TalmelixClient.przekaznik.wyslijMapa(o);
        else {
            // Bez połączenia zmiana trafia od razu do odebrano(), jakby przyszła z przekaźnika.
            JsonObject kopia = o.deepCopy();
            if (kopia.has("d")) kopia.getAsJsonObject("d").addProperty("autor",
                    Minecraft.getInstance().player == null ? "?"
                            : Minecraft.getInstance().player.getGameProfile().name());
            odebrano(o.get("t").getAsString(), kopia);
        }
    }

    // ---- odbiór ----

    /** Stosuje dane planu odebrane dla bieżącego serwera. */
    public static void odebrano(String typ, JsonObject o) {
        // Dropped if the message names no server or another one than the current.
        if (!o.has("serwer") || !o.get("serwer").getAsString().equals(serwer)) return;

        // Unknown types fall through and change nothing.
        switch (typ) {
            case "plan" -> {
                // A full plan replaces all three maps rather than merging.
                RYSUNKI.clear(); PUNKTY.clear(); CELE.clear();
                for (JsonElement e : o.getAsJsonArray("rysunki")) wstaw("rysunek", e.getAsJsonObject());
                for (JsonElement e : o.getAsJsonArray("punkty"))  wstaw("punkt", e.getAsJsonObject());
                for (JsonElement e : o.getAsJsonArray("cele"))    wstaw("cel", e.getAsJsonObject());
            }
            // Single items are inserted, or replaced when the id already exists.
            case "rysunek", "punkt", "cel" -> wstaw(typ, o.getAsJsonObject("d"));
            case "rysunek_usun" -> RYSUNKI.remove(o.get("id").getAsString());
            case "punkt_usun"   -> PUNKTY.remove(o.get("id").getAsString());
            case "cel_usun"     -> CELE.remove(o.get("id").getAsString());
            case "rysunki_wyczysc" -> {
                String w = o.get("wymiar").getAsString();
                // Only drawings of the given dimension are removed.
                RYSUNKI.values().removeIf(r -> r.wymiar().equals(w));
            }
        }
    }

    private static void wstaw(String typ, JsonObject d) {
        String id = d.get("id").getAsString();
        // A missing author becomes an empty string.
        String autor = d.has("autor") ? d.get("autor").getAsString() : "";
        switch (typ) {
            case "rysunek" -> {
                JsonArray a = d.getAsJsonArray("p");
                int[] p = new int[a.size()];
                for (int i = 0; i < p.length; i++) p[i] = a.get(i).getAsInt();
                // Thickness defaults to 1 and text to "" when absent; colour is forced opaque.
                RYSUNKI.put(id, new Rysunek(id, d.get("wymiar").getAsString(),
                        d.get("typ").getAsString(), p, d.get("kolor").getAsInt() | 0xFF000000,
                        d.has("grubosc") ? d.get("grubosc").getAsInt() : 1,
                        d.has("tekst") ? d.get("tekst").getAsString() : "", autor));
            }
            case "punkt" -> PUNKTY.put(id, new Punkt(id, d.get("wymiar").getAsString(),
                    d.get("nazwa").getAsString(), d.get("x").getAsInt(), d.get("y").getAsInt(),
                    d.get("z").getAsInt(), d.get("kolor").getAsInt() | 0xFF000000, autor));
            case "cel" -> CELE.put(id, new Cel(id, d.get("tekst").getAsString(),
                    d.get("zrobione").getAsBoolean(), autor));
        }
    }

}
