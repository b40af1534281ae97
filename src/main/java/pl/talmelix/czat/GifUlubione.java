/*
 * Keeps the player's favourite GIF addresses in a newest-first list of at most MAX entries, stored
 * as a JSON array under ulubione in a file in the config directory. The list is loaded lazily by
 * the first public call, and every change is written back at once. Public access is synchronized
 * on the class, so asynchronous import callbacks and UI calls share one consistent list. Addresses
 * are accepted only when Gify.media returns non-null for them.
 */
package pl.talmelix.czat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.fabricmc.loader.api.FabricLoader;

import pl.talmelix.TalmelixClient;

public final class GifUlubione {

    public static final int MAX = 300;

    /**
     * Null until first access; wczytaj assigns it even when reading fails, so the file is read
     * only once.
     */
    private static List<String> lista; // najnowsze pierwsze

    private GifUlubione() {}

    public static Path plik() {
        return FabricLoader.getInstance().getConfigDir().resolve("talmelix").resolve("gify.json");
    }

    /** Kopia listy, najnowsze pierwsze. */
    public static synchronized List<String> lista() {
        if (lista == null) wczytaj();
        // Returns a copy, so callers can neither modify the list nor see later changes.
        return new ArrayList<>(lista);
    }

    public static synchronized boolean czy(String url) {
        if (lista == null) wczytaj();
        return url != null && lista.contains(url);
    }

    /**
     * Przełącza ulubiony; zwraca nowy stan (true = dodany). Zapisuje plik.
     * Niedozwolony adres nie zmienia niczego i zwraca false.
     */
    public static synchronized boolean przelacz(String url) {
        if (lista == null) wczytaj();
        if (Gify.media(url) == null) return false;
        // remove reports whether the address was present: an existing one is removed, otherwise
        // the address is inserted at the front.
        boolean jest = lista.remove(url);
        if (!jest) dodajNaPoczatek(url);
        zapisz();
        return !jest;
    }

    /** Dodaje, jeśli go jeszcze nie ma; zwraca {@code true}, gdy coś wstawiono. */
    public static synchronized boolean dodaj(String url) {
        if (lista == null) wczytaj();
        if (Gify.media(url) == null || lista.contains(url)) return false;
        dodajNaPoczatek(url);
        zapisz();
        return true;
    }

    private static void dodajNaPoczatek(String g) {
        lista.add(0, g);
        while (lista.size() > MAX) lista.remove(lista.size() - 1);
    }

    /**
     * Importuje GIF-y z wklejonego tekstu (adresy rozdzielone odstępami, przecinkami,
     * średnikami, nawiasami ostrymi lub cudzysłowami). Każdy adres rozwiązuje przez
     * {@link Gify#rozwiaz}. Zwraca liczbę rozpoznanych adresów; {@code gotowe(dodane)}
     * dostaje liczbę nowych wpisów po rozwiązaniu ostatniego adresu (przy braku
     * adresów — od razu 0).
     */
    public static int importuj(String tekst, IntConsumer gotowe) {
        if (tekst == null) return 0;
        List<String> linki = new ArrayList<>();
        for (String s : tekst.split("[\\s,;<>\"']+")) {
            // A token is kept if it is a media address or a page address that Gify.strona
            // recognises; duplicates are dropped.
            if ((Gify.media(s) != null || Gify.strona(s)) && !linki.contains(s)) linki.add(s);
            if (linki.size() >= 100) break; // limit importu
        }
        if (linki.isEmpty()) { gotowe.accept(0); return 0; }
        // Single-element arrays act as mutable counters for the callbacks. gotowe fires once, when
        // the last outstanding resolution reports back, whether it produced an address or null.
        final int[] zostalo = {linki.size()};
        final int[] dodane = {0};
        for (int i = linki.size() - 1; i >= 0; i--) { // od końca, by po dodaniu na początek wrócił porządek
            Gify.rozwiaz(linki.get(i), g -> {
                // dodaj ignores addresses already saved, so only new favourites are counted.
                if (g != null && dodaj(g)) dodane[0]++;
                if (--zostalo[0] == 0) gotowe.accept(dodane[0]);
            });
        }
        return linki.size();
    }

    private static void wczytaj() {
        lista = new ArrayList<>();
        try {
            Path p = plik();
            if (!Files.exists(p)) return;
            JsonObject o = new Gson().fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
            JsonArray a = o == null ? null : o.getAsJsonArray("ulubione");
            if (a != null) a.forEach(e -> {
                // Each stored entry is normalised through Gify.media; non-strings, rejected
                // addresses, duplicates and anything past MAX are dropped.
                String u = e.isJsonPrimitive() ? Gify.media(e.getAsString()) : null;
                if (u != null && !lista.contains(u) && lista.size() < MAX) lista.add(u);
            });
        } catch (Exception e) {
            // On a read or parse error the entries added so far are kept, and the failure is only
            // logged.
            TalmelixClient.LOG.warn("Nie udało się wczytać ulubionych GIF-ów: {}", e.toString());
        }
    }

    private static void zapisz() {
        try {
            JsonObject o = new JsonObject();
            JsonArray a = new JsonArray();
            lista.forEach(a::add);
            o.add("ulubione", a);
            Path p = plik();
            Files.createDirectories(p.getParent());
            // Rewrites the whole file each time; if writing fails, the change stays in memory
            // only.
            Files.writeString(p, new Gson().toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Nie udało się zapisać ulubionych GIF-ów: {}", e.toString());
        }
    }

    /**
     * Clears only the in-memory list; the file is left unchanged until the next save.
     */
    public static synchronized void testWyczysc() { lista = new ArrayList<>(); }
}
