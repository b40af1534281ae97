/*
 * Keeps the local player's outfit in the config as comma-separated id lists per body slot, and
 * reads outfits received from other players. wszystkie() merges built-in items with catalogue
 * entries and rebuilds the list whenever the catalogue state object changes. grupy() gives each
 * item its conflict groups, and jednaZGrupy keeps only the latest item of each group. Every edit
 * flattens stroj into one ordered list with wStroju, changes that list, then zapisz splits it back
 * by slot and saves the config. Items with a side store their leg in nogiRzeczy; moj() and
 * strony() carry those legs as a "NOGI" list matched by order.
 */
package pl.talmelix.kosmetyki;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;

import pl.talmelix.Dostep;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Pingi;

/**
 * Strój gracza: jakie rzeczy są dostępne, co jest założone i na którym miejscu.
 */
public final class Szafa {
    private Szafa() {}

    // Miejsca na ciele.
    public enum Miejsce {
        GLOWA("kat_glowa"), KLATA("kat_klata"), PLECY("kat_plecy"),
        SPODNIE("kat_spodnie"), BUTY("kat_buty"), BRON("kat_bron");

        public final String ikona;

        Miejsce(String ikona) { this.ikona = ikona; }

        /**
         * The label is the translation of "szafa." plus the enum constant name; opis adds ".opis".
         */
        public String nazwa() { return Jezyk.t("szafa." + name()); }

        public String opis() { return Jezyk.t("szafa." + name() + ".opis"); }
    }

    /**
     * Rzecz do założenia.
     *
     * {@code grupy} mówi, z czym rzecz koliduje: rzeczy o wspólnej grupie wypierają się nawzajem.
     */
    public record Rzecz(String id, Miejsce miejsce, boolean oficer,
                        Set<String> grupy, String pod, int poz, String czesc, Katalog.Wpis wpis) {
        /** Nazwa podkategorii w aktywnym języku. */
        public String podNazwa() {
            // An empty subcategory is shown under the "pod.inne" translation.
            if (pod.isEmpty()) return Jezyk.t("pod.inne");
            Katalog.Pod p = Katalog.pod(pod);
            if (p != null) return p.nazwa(Jezyk.kod());
            // Bez wpisu w katalogu: tłumaczenie po kluczu, a gdy go nie ma, sam identyfikator.
            String t = Jezyk.t("pod." + pod);
            return t.equals("pod." + pod) ? pod : t;
        }

        public String nazwa() {
            return wpis != null ? Katalog.Wpis.w(wpis.nazwa(), Jezyk.kod()) : Jezyk.t("rzecz." + id);
        }

        public String opis() {
            return wpis != null ? Katalog.Wpis.w(wpis.opis(), Jezyk.kod()) : Jezyk.t("rzecz." + id + ".opis");
        }

        /** Czy założenie tej rzeczy zdejmuje inną (wspólna grupa). */
        public boolean wypiera(Rzecz inna) {
            // An item never displaces itself or null; two capes displace each other because both
            // carry the "peleryna" group.
            return inna != null && !inna.id.equals(id) && !Collections.disjoint(grupy, inna.grupy);
        }
    }

    /** Rzecz dostarczana razem z modem. */
    private record Wbudowana(String id, Miejsce miejsce, boolean oficer, String pod, String czesc) {}

    /**
     * Built-in items with their default slot, officer flag, subcategory and part; the catalogue
     * may hide them or give them another slot, subcategory and position.
     */
    private static final List<Wbudowana> WBUDOWANE = List.of(
            new Wbudowana("uszy_teemo", Miejsce.GLOWA, false, "uszy", "glowa"),
            new Wbudowana("uszy_a", Miejsce.GLOWA, false, "uszy", "glowa"),
            new Wbudowana("uszy_b", Miejsce.GLOWA, false, "uszy", "glowa"),
            new Wbudowana("zakolanowki_lapki", Miejsce.SPODNIE, false, "zakolanowki", "nogi"),
            new Wbudowana("zakolanowki_biale", Miejsce.SPODNIE, false, "zakolanowki", "nogi"),
            new Wbudowana("peleryna_lilie_hd", Miejsce.PLECY, false, "peleryny", "peleryna"),
            new Wbudowana("peleryna_dowodztwo_hd", Miejsce.PLECY, true, "peleryny", "peleryna"),
            new Wbudowana("peleryna_lilie", Miejsce.PLECY, false, "peleryny", "peleryna"),
            new Wbudowana("peleryna_dowodztwo", Miejsce.PLECY, true, "peleryny", "peleryna"));

    /**
     * The catalogue state is compared by reference, not by content.
     */
    private static Katalog.Stan katalogByl;

    /** Wszystkie rzeczy, wbudowane i z katalogu; lista liczona od nowa, gdy zmieni się stan katalogu. */
    private static List<Rzecz> wszystkie = List.of();

    public static synchronized List<Rzecz> wszystkie() {
        Katalog.Stan k = Katalog.stan();
        // The list is also rebuilt while the cached list is empty, so an empty result is
        // recomputed on every call.
        if (k != katalogByl || wszystkie.isEmpty()) {
            List<Rzecz> l = new ArrayList<>();
            for (Wbudowana b : WBUDOWANE) {
                Katalog.Miejsce m = k.wbudowane().get(b.id());
                // Katalog może ukryć rzecz wbudowaną albo przenieść ją gdzie indziej.
                if (m != null && m.ukryta()) continue;
                Miejsce gdzie = m != null ? m.kategoria() : b.miejsce();
                String pod = m != null ? m.pod() : b.pod();
                // The cape group is taken from the id prefix, and leg items from
                // NogiWarstwa.MODELE.
                boolean peleryna = b.id().startsWith("peleryna_");
                boolean nogi = NogiWarstwa.MODELE.contains(b.id());
                l.add(new Rzecz(b.id(), gdzie, b.oficer(), grupy(peleryna, nogi, pod, null),
                        pod, m != null ? m.poz() : 0, b.czesc(), null));
            }
            for (Katalog.Wpis w : k.rzeczy()) {
                // Catalogue entries with a built-in id are skipped; the built-in, possibly moved
                // by the catalogue, was already added.
                if (w.ukryta() || WBUDOWANE.stream().anyMatch(b -> b.id().equals(w.id()))) continue;
                l.add(new Rzecz(w.id(), w.kategoria(), w.oficer(),
                        grupy(w.peleryna(), w.strona(), w.pod(), w), w.pod(), w.poz(), w.czesc(), w));
            }
            wszystkie = List.copyOf(l);
            katalogByl = k;
        }
        return wszystkie;
    }

    /** Grupy, z którymi rzecz koliduje. Rzeczy ze stroną nie dostają grupy podkategorii ani własnej. */
    private static Set<String> grupy(boolean peleryna, boolean nogi, String pod, Katalog.Wpis w) {
        // Example: a catalogue character in subcategory "x", where only one of "x" is allowed,
        // with no side and no own group, gets {"postac", "pod:x"}; a weapon gets one "bron:" group
        // for each of its tools.
        Set<String> g = new HashSet<>();
        if (peleryna) g.add("peleryna");
        if (w != null && w.postac()) g.add("postac"); // jedna postać naraz
        if (w != null && w.bron()) {
            for (String n : w.narzedzia()) g.add("bron:" + n);
        }
        if (!nogi && !pod.isEmpty() && jednaNaraz(pod)) g.add("pod:" + pod);
        if (!nogi && w != null && !w.grupa().isBlank()) g.add(w.grupa());
        return Set.copyOf(g);
    }

    private static boolean jednaNaraz(String pod) {
        Katalog.Pod p = Katalog.pod(pod);
        // An unknown subcategory allows only one item at a time, except "zakolanowki".
        return p != null ? p.jedna() : !"zakolanowki".equals(pod);
    }

    /** Widoczne rzeczy z danego miejsca, uporządkowane po podkategoriach i pozycji.
     *
     *  Najpierw podkategorie w kolejności z katalogu, potem nieznane w kolejności wystąpienia,
     *  rzeczy bez podkategorii na końcu. */
    public static List<Rzecz> w(Miejsce m) {
        // Example: catalogue order [a, b] plus an item in subcategory c gives the order a, b, c;
        // items with no subcategory sort last, and ties are broken by poz.
        List<Katalog.Pod> pody = Katalog.stan().podkategorie();
        List<String> kolejnosc = new ArrayList<>();
        for (Katalog.Pod p : pody) kolejnosc.add(p.id());
        List<Rzecz> l = new ArrayList<>();
        for (Rzecz r : wszystkie()) {
            if (r.miejsce != m || !widoczna(r)) continue;
            if (!r.pod.isEmpty() && !kolejnosc.contains(r.pod)) kolejnosc.add(r.pod);
            l.add(r);
        }
        l.sort(Comparator.comparingInt((Rzecz r) -> r.pod.isEmpty() ? Integer.MAX_VALUE : kolejnosc.indexOf(r.pod))
                .thenComparingInt(Rzecz::poz));
        return l;
    }

    /** Czy rzecz jest pokazywana temu graczowi. */
    public static boolean widoczna(Rzecz r) {
        // Built-in items are always visible; catalogue items are checked against the logged-in
        // user's name.
        return r.wpis == null || r.wpis.dla(Minecraft.getInstance().getUser().getName());
    }

    public static Rzecz rzecz(String id) {
        for (Rzecz r : wszystkie()) if (r.id.equals(id)) return r;
        return null;
    }

    /** Czy rzecz zakłada się na wybraną nogę. */
    public static boolean zeStrona(String id) {
        if (NogiWarstwa.MODELE.contains(id)) return true;
        Rzecz r = rzecz(id);
        return r != null && r.wpis != null && r.wpis.strona();
    }

    // Wpis rozdzielony przecinkami → lista; pusty albo brak → pusta lista.
    public static List<String> lista(String wpis) {
        if (wpis == null || wpis.isBlank()) return List.of();
        // Example: " a, ,b" gives [a, b]; blank pieces are dropped after trimming.
        return Arrays.stream(wpis.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** Czy gracz może założyć rzecz. */
    public static boolean dostepna(Rzecz r) {
        // Officer items need Pingi.oficer(), and any item blocked by Pierniczki is unavailable.
        return (!r.oficer || Pingi.oficer()) && !Pierniczki.zablokowana(r.id);
    }

    /** Wszystkie rzeczy ze stroju, w kolejności miejsc, bez powtórzeń. */
    private static List<String> wStroju(Map<String, String> stroj) {
        List<String> l = new ArrayList<>();
        // Slots are read in enum order; an id stored under two slots keeps only its first
        // occurrence.
        for (Miejsce m : Miejsce.values()) for (String id : lista(stroj.get(m.name())))
            if (!l.contains(id)) l.add(id);
        return l;
    }

    /**
     * Zostawia z każdej grupy wypierania tylko ostatnią rzecz.
     *
     * {@code liczy} — które rzeczy biorą udział w wypieraniu; pozostałe przechodzą bez zmian.
     */
    static List<String> jednaZGrupy(List<String> ids, java.util.function.Predicate<Rzecz> liczy) {
        List<String> wynik = new ArrayList<>();
        List<Rzecz> zostaja = new ArrayList<>();
        // The walk runs from the end so that later items win. For [uszy_a, uszy_b], both in
        // "pod:uszy", uszy_b stays and uszy_a is dropped, and add(0, …) keeps the original order.
        // Unknown ids and items not counted pass through.
        for (int i = ids.size() - 1; i >= 0; i--) {
            String id = ids.get(i);
            Rzecz r = rzecz(id);
            if (r != null && liczy.test(r)) {
                if (zostaja.stream().anyMatch(r::wypiera)) continue;
                zostaja.add(r);
            }
            wynik.add(0, id);
        }
        return wynik;
    }

    /** Rzeczy, które gracz naprawdę ma na sobie. */
    public static List<String> noszone() {
        // While access is blocked, nothing is worn.
        if (Dostep.zablokowany()) return List.of();
        java.util.function.Predicate<Rzecz> moge = r -> dostepna(r) && widoczna(r);
        List<String> l = new ArrayList<>();
        // Conflicts are resolved only among wearable items, so a blocked item cannot push out a
        // permitted one; unknown and unwearable ids are dropped afterwards.
        for (String id : jednaZGrupy(wStroju(TalmelixClient.konfig.stroj), moge)) {
            Rzecz r = rzecz(id);
            if (r != null && moge.test(r)) l.add(id);
        }
        return l;
    }

    /** Noszone według podanego stroju (strój innego gracza). */
    public static List<String> noszone(Map<String, String> stroj) {
        List<String> l = new ArrayList<>();
        // For another player every known item counts, with no access checks here.
        for (String id : jednaZGrupy(wStroju(stroj), r -> true)) if (rzecz(id) != null) l.add(id);
        return l;
    }

    /** Co jest założone na danym miejscu. */
    public static List<String> zalozone(Miejsce m) {
        List<String> l = new ArrayList<>();
        // noszone() only returns ids that rzecz() found.
        for (String id : noszone()) if (rzecz(id).miejsce == m) l.add(id);
        return l;
    }

    /** Pierwszy identyfikator z listy spełniający warunek. */
    public static String pierwsza(List<String> ids, java.util.function.Predicate<String> pasuje) {
        for (String id : ids) if (pasuje.test(id)) return id;
        return null;
    }

    /** Zdejmuje rzecz, jeśli jest noszona, w przeciwnym razie ją zakłada. */
    public static void przelacz(Rzecz r) {
        // The check uses noszone(), not the raw outfit, so an item that is stored but not worn
        // (blocked or displaced) is put on again.
        if (noszone().contains(r.id)) zdejmij(r.id); else zaloz(r);
    }

    /** Zakłada rzecz, zdejmując te, które ona wypiera. */
    public static void zaloz(Rzecz r) {
        Konfig k = TalmelixClient.konfig;
        List<String> l = new ArrayList<>(wStroju(k.stroj));
        // Removing and then appending places the item last, so it wins in jednaZGrupy.
        l.remove(r.id);
        // Unknown ids stay, because wypiera(null) is false.
        l.removeIf(id -> r.wypiera(rzecz(id)));
        // The leg is chosen before the new id is appended, so wolnaNoga sees only the neighbours.
        if (zeStrona(r.id)) wolnaNoga(k, l, r);
        l.add(r.id);
        zapisz(k, l);
    }

    /** Zdejmuje rzecz. */
    public static void zdejmij(String id) {
        Konfig k = TalmelixClient.konfig;
        List<String> l = new ArrayList<>(wStroju(k.stroj));
        // An id that is not in the outfit changes nothing; a removed item also loses its leg
        // choice.
        if (!l.remove(id)) return;
        k.nogiRzeczy.remove(id);
        zapisz(k, l);
    }

    /** Zakłada rzecz o danym id; {@code null} czyści całe miejsce. */
    public static void zaloz(Miejsce m, String id) {
        if (id == null) {
            Konfig k = TalmelixClient.konfig;
            List<String> l = new ArrayList<>(wStroju(k.stroj));
            // Rzeczy nieznane katalogowi usuwane według miejsca, pod którym są zapisane.
            List<String> zTego = lista(k.stroj.get(m.name()));
            // Known items are matched by their current slot, and unknown ones by the slot they are
            // stored under.
            l.removeIf(x -> rzecz(x) != null ? rzecz(x).miejsce == m : zTego.contains(x));
            zapisz(k, l);
        } else if (rzecz(id) != null) zaloz(rzecz(id));
    }

    /** Rozkłada listę rzeczy z powrotem na miejsca stroju i zapisuje konfigurację. */
    private static void zapisz(Konfig k, List<String> ids) {
        // Rzeczy nieznane katalogowi zostają na miejscu, pod którym były zapisane.
        Map<String, String> bylo = new HashMap<>();
        // For an id stored in several slots, the first slot in enum order wins.
        for (Miejsce m : Miejsce.values()) for (String id : lista(k.stroj.get(m.name())))
            bylo.putIfAbsent(id, m.name());
        Map<String, List<String>> nowe = new LinkedHashMap<>();
        for (String id : ids) {
            Rzecz r = rzecz(id);
            String m = r != null ? r.miejsce.name() : bylo.get(id);
            // An id that is neither known nor stored before is dropped.
            if (m != null) nowe.computeIfAbsent(m, x -> new ArrayList<>()).add(id);
        }
        for (Miejsce m : Miejsce.values()) {
            List<String> l = nowe.get(m.name());
            // An empty slot is removed from the map instead of being stored as an empty string.
            if (l == null) k.stroj.remove(m.name());
            else k.stroj.put(m.name(), String.join(",", l));
        }
        k.zapisz();
    }

    // --- Strony rzeczy: na której nodze ---

    /** Noga wybrana dla rzeczy; domyślnie "obie". */
    public static String noga(String id) {
        String n = TalmelixClient.konfig.nogiRzeczy.get(id);
        // A missing or unrecognised value falls back to "obie".
        return java.util.Arrays.asList(NogiWarstwa.NOGI).contains(n) ? n : "obie";
    }

    /** Czy rzecz «a» ma stronę i leży na tym samym miejscu co «b». */
    private static boolean obok(String a, Rzecz b) {
        Rzecz r = rzecz(a);
        // Neighbours are items with a side in the same slot as b.
        return r != null && b != null && r.miejsce == b.miejsce && zeStrona(a);
    }

    /** Ustawia nogę rzeczy. "obie" zdejmuje sąsiednie rzeczy ze stroną; inaczej sąsiad na tej
     *  samej nodze albo na obu przechodzi na drugą. */
    public static void ustawNoge(String id, String strona) {
        Konfig k = TalmelixClient.konfig;
        Rzecz rz = rzecz(id);
        List<String> l = new ArrayList<>(wStroju(k.stroj));
        for (String inna : List.copyOf(l)) {
            if (inna.equals(id) || !obok(inna, rz)) continue;
            String jej = noga(inna);
            // Choosing both legs removes every neighbour with a side, together with its leg
            // choice.
            if ("obie".equals(strona)) { l.remove(inna); k.nogiRzeczy.remove(inna); continue; }
            if (jej.equals(strona) || "obie".equals(jej)) {
                // Example: setting X to "lewa" while neighbour Y is on "lewa" or "obie" moves Y to
                // "prawa"; a neighbour already on the other leg is left alone.
                k.nogiRzeczy.put(inna, "lewa".equals(strona) ? "prawa" : "lewa"); // sąsiad na drugą nogę
            }
        }
        k.nogiRzeczy.put(id, strona);
        zapisz(k, l);
    }

    /** Wybiera nogę dla nowo zakładanej rzeczy ze stroną, przesuwając albo zdejmując sąsiadów. */
    private static void wolnaNoga(Konfig k, List<String> l, Rzecz nowa) {
        List<String> na = l.stream().filter(id -> obok(id, nowa)).toList();
        // With no neighbours, the new item covers both legs.
        if (na.isEmpty()) { k.nogiRzeczy.put(nowa.id, "obie"); return; }
        boolean lewa = false, prawa = false;
        // A neighbour on "obie" marks both legs as taken, and one on "lewa" marks only the left.
        for (String id : na) { String n = noga(id); lewa |= !"prawa".equals(n); prawa |= !"lewa".equals(n); }
        // Example: a single neighbour on "obie" becomes "lewa" and the new item gets "prawa";
        // neighbours on "lewa" and "prawa" mean the new item replaces the first and takes its leg;
        // a single neighbour on "lewa" sends the new item to "prawa".
        if (na.size() == 1 && lewa && prawa) {
            // Jedna rzecz na obu nogach: dzielą się nogami.
            k.nogiRzeczy.put(na.get(0), "lewa");
            k.nogiRzeczy.put(nowa.id, "prawa");
        } else if (lewa && prawa) {
            // Obie nogi zajęte: nowa zastępuje pierwszą.
            String stara = na.get(0);
            k.nogiRzeczy.put(nowa.id, noga(stara));
            l.remove(stara);
            k.nogiRzeczy.remove(stara);
        } else k.nogiRzeczy.put(nowa.id, lewa ? "prawa" : "lewa");
    }

    // --- Mój strój dla innych: miejsca i wybrane nogi ---

    /** Strój do wysłania innym: rzeczy na miejscach oraz pod "NOGI" nogi rzeczy ze stroną, w kolejności. */
    public static Map<String, String> moj() {
        // TreeMap keeps the keys sorted.
        Map<String, String> s = new TreeMap<>();
        List<String> strony = new ArrayList<>();
        for (Miejsce m : Miejsce.values()) {
            List<String> l = zalozone(m);
            if (!l.isEmpty()) s.put(m.name(), String.join(",", l));
            // Legs follow slot order and then worn order, the same order strony() walks, so
            // {SPODNIE: "a,b", NOGI: "lewa,prawa"} pairs a with lewa and b with prawa.
            for (String id : l) if (zeStrona(id)) strony.add(noga(id));
        }
        if (!strony.isEmpty()) s.put("NOGI", String.join(",", strony));
        return s;
    }

    /** Nogi rzeczy ze stroną odczytane z cudzego stroju. */
    public static Map<String, String> strony(Map<String, String> stroj) {
        Map<String, String> wynik = new HashMap<>();
        List<String> nogi = lista(stroj.get("NOGI"));
        int i = 0;
        for (Miejsce m : Miejsce.values()) for (String id : lista(stroj.get(m.name()))) {
            if (!zeStrona(id)) continue;
            // Missing or unrecognised entries become "obie".
            String n = i < nogi.size() ? nogi.get(i) : "obie";
            wynik.put(id, java.util.Arrays.asList(NogiWarstwa.NOGI).contains(n) ? n : "obie");
            i++;
        }
        return wynik;
    }

    /** Wariant uszu dla id rzeczy; {@code null} dla innych rzeczy. */
    public static String wariantUszu(String id) {
        return "uszy_a".equals(id) ? "A" : "uszy_b".equals(id) ? "B" : null;
    }

    /** Przenosi stary zapis (moduły USZY i PELERYNA, wspólna noga) do stroju. */
    public static void migruj(Konfig k) {
        // The "USZY" flag becomes an ear item only if the head slot is still empty; the variant
        // comes from uszyWariant. The "PELERYNA" flag is simply dropped.
        Boolean uszy = k.moduly.remove("USZY");
        k.moduly.remove("PELERYNA");
        if (Boolean.TRUE.equals(uszy) && !k.stroj.containsKey(Miejsce.GLOWA.name()))
            k.stroj.put(Miejsce.GLOWA.name(), "B".equals(k.uszyWariant) ? "uszy_b" : "uszy_a");
        // Dawna wspólna noga przechodzi na każdą rzecz w spodniach.
        if (k.nogiRzeczy.isEmpty() && k.nogi != null)
            for (String id : lista(k.stroj.get(Miejsce.SPODNIE.name()))) k.nogiRzeczy.put(id, k.nogi);
    }
}
