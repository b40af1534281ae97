package pl.talmelix.czat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.Pingi;

public final class Czat {

    /** Kanał ogólny — pusta nazwa. */
    public static final String OGOLNY = "";

    /** Limit długości wiadomości; dłuższy tekst jest przycinany. */
    public static final int MAX_DLUGOSC = 256;

    /** Ile wiadomości trzymamy na kanał. Ogólnego więcej. */
    private static final int HISTORIA_OGOLNY = 150;
    private static final int HISTORIA_PRYWATNA = 80;

    /** Ile ostatnich rozmów (prywatnych) pamiętać. */
    private static final int ROZMOW = 30;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Jedna wiadomość. id — unikalny identyfikator; po nim odrzucamy duplikaty.
     * doKogo null lub pusty = kanał ogólny.
     */
    public record Wiadomosc(String id, String autor, boolean oficer, String tekst, long kiedy, String doKogo) {

        public boolean prywatna() {
            return doKogo != null && !doKogo.isEmpty();
        }
    }

    /** Ktoś, kogo widzieliśmy. */
    public static final class Znany {

        public String nick;
        public String mc;
        public boolean oficer;
        public String serwer = "";
        public long widziany;
    }

    private static final class Plik {
        Map<String, List<Wiadomosc>> kanaly = new LinkedHashMap<>();   // nazwa kanału -> wiadomości
        Map<String, Znany> znani = new LinkedHashMap<>();              // nick -> kto to jest
    }

    private static Plik dane;

    // Nieprzeczytane per kanał (klucz = lowercase nazwy kanału; "" = ogólny).
    private static final Map<String, Integer> nieprzeczytane = new LinkedHashMap<>();
    // Oglądany kanał; dopóki znacznik żyje, nowe wiadomości w nim nie są liczone
    // jako nieprzeczytane.
    private static String ogladany;
    private static long ogladanyDo;
    // Ostatnia nowa wiadomość do pokazania. Jedna — nowsza przykrywa poprzednią.
    private static Wiadomosc powiadomienie;
    private static long powiadomienieOd;
    // Plik zapisujemy po przerwie, nie przy każdej wiadomości.
    private static boolean doZapisu;
    private static long zapisPo;

    public static final String ZAPROSZENIE = "[serwer] ";
    private static long ostatnieZapamietanie;

    private Czat() {
    }

    private static Plik dane() {
        if (dane == null) {
            dane = wczytaj();
        }
        return dane;
    }

    public static Path plik() {
        return FabricLoader.getInstance().getConfigDir().resolve("talmelix").resolve("czat.json");
    }

    private static Plik wczytaj() {
        Plik p = null;
        if (!TalmelixClient.TEST && Files.exists(plik())) {
            try {
                p = GSON.fromJson(Files.readString(plik(), StandardCharsets.UTF_8), Plik.class);
            } catch (Exception e) {
                TalmelixClient.LOG.warn("Nie udało się odczytać {}: {}", plik(), e.toString());
            }
        }
        if (p == null) {
            p = new Plik();
        }
        if (p.kanaly == null) {
            p.kanaly = new LinkedHashMap<>();
        }
        if (p.znani == null) {
            p.znani = new LinkedHashMap<>();
        }
        p.kanaly.values().removeIf(l -> l == null);
        p.znani.values().removeIf(z -> z == null || z.nick == null);
        return p;
    }

    /** Zapiszemy, ale nie teraz. */
    private static void zapiszPozniej() {
        doZapisu = true;
        zapisPo = System.currentTimeMillis() + 2000;
    }

    public static synchronized void zapisz(boolean teraz) {
        if (!doZapisu || dane == null || TalmelixClient.TEST) {
            return;
        }
        if (!teraz && System.currentTimeMillis() < zapisPo) {
            return;
        }
        doZapisu = false;
        try {
            Files.createDirectories(plik().getParent());
            Files.writeString(plik(), GSON.toJson(dane), StandardCharsets.UTF_8);
        } catch (IOException e) {
            TalmelixClient.LOG.warn("Nie udało się zapisać {}: {}", plik(), e.toString());
        }
    }

    /** Zawołać co klatkę: domknie zaległy zapis i zapamięta, kogo widać. */
    public static void tick(Minecraft mc) {
        zapisz(false);
        zapamietajObecnych();
    }

    private static String klucz(String kanal) {
        return kanal == null ? OGOLNY : kanal.toLowerCase(Locale.ROOT);
    }

    /** Mój nick — z przekaźnika, a bez niego z konta gry. */
    public static String ja() {
        String n = TalmelixClient.przekaznik == null ? "" : TalmelixClient.przekaznik.nick();
        if (n.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            n = mc.getUser() == null ? "?" : mc.getUser().getName();
        }
        return n;
    }

    /** Nick drugiej strony rozmowy — niezależnie, kto napisał wiadomość.
     *  Dla kanału ogólnego pusty. */
    public static String kanal(Wiadomosc w) {
        if (!w.prywatna()) {
            return OGOLNY;
        }
        return w.autor().equalsIgnoreCase(ja()) ? w.doKogo() : w.autor();
    }

    /** Czyści tekst do wysłania: usuwa \u00a7, znaki sterujące i niewidoczne,
     *  przycina do limitu. Pusty wynik zwraca jako null. */
    public static String oczysc(String tekst) {
        if (tekst == null) {
            return null;
        }
        String t = tekst.replace("\u00a7", "").replaceAll("[\\u0000-\\u001f\\u007f-\\u009f\\u200b-\\u200f\\u2028-\\u202e\\u2060-\\u206f\\ufeff]", "").trim();
        if (t.length() > MAX_DLUGOSC) {
            t = t.substring(0, MAX_DLUGOSC).trim();
        }
        return t.isEmpty() ? null : t;
    }

    /** Wysyłanie w jednym miejscu. */
    public static boolean wyslij(String kanal, String tekst) {
        String t = oczysc(tekst);
        if (t == null) {
            return false;
        }
        // Z włączonym czatGify adres gifa zamieniamy na adres samej grafiki;
        // stronę trzeba najpierw rozwiązać, a wysyłamy dopiero po odpowiedzi.
        String gif = TalmelixClient.konfig.czatGify ? Gify.media(t) : null;
        if (gif != null) {
            t = gif;
        }
        if (TalmelixClient.konfig.czatGify && Gify.strona(t)) {
            final String tekst0 = t;
            Gify.rozwiaz(t, url -> wyslijTeraz(kanal, url != null ? url : tekst0));
            return true;
        }
        wyslijTeraz(kanal, t);
        return true;
    }

    private static void wyslijTeraz(String kanal, String t) {
        boolean prywatna = kanal != null && !kanal.isEmpty();
        if (TalmelixClient.konfig.maPrzekaznik() && TalmelixClient.przekaznik.polaczony()) {
            TalmelixClient.przekaznik.wyslijCzat(t, prywatna ? kanal : null);
            return;
        }
        // Bez przekaźnika wiadomość trafia tylko do nas — id losujemy sami.
        odebrano(new Wiadomosc(UUID.randomUUID().toString(), ja(),
                Pingi.oficer(), t, System.currentTimeMillis(), prywatna ? kanal : null));
    }

    /** Adres serwera z wiadomości-zaproszenia, albo null, gdy to zwykła wiadomość. */
    public static String zaproszenie(Wiadomosc w) {
        String t = w.tekst();
        if (t == null || !t.startsWith(ZAPROSZENIE)) {
            return null;
        }
        String adres = t.substring(ZAPROSZENIE.length()).trim();
        // Tylko host i opcjonalny port; dopiero potem sprawdza go parser Minecrafta.
        if (!adres.matches("[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?")) {
            return null;
        }
        return ServerAddress.isValidAddress(adres) ? adres : null;
    }

    /** Adres serwera, na którym grasz. Null, gdy to świat jednoosobowy albo
     *  serwera nie znamy. */
    public static String mojSerwer() {
        Minecraft mc = Minecraft.getInstance();
        ServerData s = mc.getCurrentServer();
        if (s == null || mc.isLocalServer() || s.ip == null || s.ip.isBlank()) {
            return null;
        }
        return s.ip.trim();
    }

    /** Wyślij zaproszenie na {@link #mojSerwer()} do podanego kanału. */
    public static boolean zapros(String kanal) {
        String s = mojSerwer();
        if (s == null || kanal == null || kanal.isEmpty()) {
            return false;
        }
        return wyslij(kanal, ZAPROSZENIE + s);
    }

    /** Dołączenie do serwera z zaproszenia — po potwierdzeniu przez gracza. */
    public static void dolacz(String adres) {
        Minecraft mc = Minecraft.getInstance();
        // Już tu jesteśmy — nic do zrobienia.
        if (adres.equalsIgnoreCase(mojSerwer())) {
            return;
        }
        final Screen wroc = mc.gui.screen();
        mc.gui.setScreen(new ConfirmScreen(tak -> {
            if (!tak) {
                mc.gui.setScreen(wroc);
                return;
            }
            JoinMultiplayerScreen lista = new JoinMultiplayerScreen(new TitleScreen());
            if (mc.level != null) {
                mc.disconnect(lista, false);
            }
            ConnectScreen.startConnecting(lista, mc,
                    ServerAddress.parseString(adres), new ServerData(adres, adres, ServerData.Type.OTHER), false, null);
        }, Component.literal(Jezyk.t("zapr.pytanie", adres)),
           Component.literal(Jezyk.t(mc.level != null ? "zapr.rozlaczy" : "zapr.opis"))));
    }

    /** Przyjmuje wiadomość. Idempotentne po id i z obsługą wyciszenia. */
    public static synchronized void odebrano(Wiadomosc w) {
        if (TalmelixClient.konfig.czatWyciszeni.contains(w.autor().toLowerCase(Locale.ROOT))) {
            return;
        }
        String kanal = kanal(w);
        List<Wiadomosc> lista = dane().kanaly.computeIfAbsent(klucz(kanal), k -> new ArrayList<>());
        if (lista.stream().anyMatch(x -> x.id().equals(w.id()))) {
            return;
        }
        lista.add(w);
        int max = kanal.isEmpty() ? HISTORIA_OGOLNY : HISTORIA_PRYWATNA;
        while (lista.size() > max) {
            lista.remove(0);
        }
        przytnijRozmowy();
        boolean moja = w.autor().equalsIgnoreCase(ja());
        if (!moja) {
            // Kto pisze, ten trafia do znanych.
            poznany(w.autor(), null, w.oficer(), null);
            if (!oglada(kanal)) {
                nieprzeczytane.merge(klucz(kanal), 1, Integer::sum);
                powiadom(w);
            }
        }
        zapiszPozniej();
    }

    /** Usuwa najdawniej aktywne rozmowy prywatne ponad limit. */
    private static void przytnijRozmowy() {
        Map<String, List<Wiadomosc>> k = dane().kanaly;
        while (k.size() > ROZMOW + 1) {
            // Najstarsza końcówka = ta, z którą pisaliśmy najdawniej.
            String najstarszy = null;
            long kiedy = Long.MAX_VALUE;
            for (Map.Entry<String, List<Wiadomosc>> e : k.entrySet()) {
                if (e.getKey().isEmpty()) {
                    continue;
                }
                long t = e.getValue().isEmpty() ? 0 : e.getValue().get(e.getValue().size() - 1).kiedy();
                if (t < kiedy) {
                    kiedy = t;
                    najstarszy = e.getKey();
                }
            }
            if (najstarszy == null) {
                break;
            }
            k.remove(najstarszy);
        }
    }

    private static void powiadom(Wiadomosc w) {
        Konfig k = TalmelixClient.konfig;
        if (!Modul.CZAT.wlaczony()) {
            return;
        }
        boolean pokaz = switch (k.czatPowiadomienia) {
            case "BRAK" -> false;
            case "PRYWATNE" -> w.prywatna();
            default -> true;
        };
        if (!pokaz) {
            return;
        }
        powiadomienie = w;
        powiadomienieOd = System.currentTimeMillis();
        if (k.czatDzwiek) {
            Minecraft mc = Minecraft.getInstance();
            // Prywatne grają wyżej — żeby odróżnić je od ogólnego.
            float ton = w.prywatna() ? 1.5f : 1.2f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_CHIME.value(), ton, 0.6f * k.glosnosc));
        }
    }

    public static synchronized List<Wiadomosc> wiadomosci(String kanal) {
        List<Wiadomosc> l = dane().kanaly.get(klucz(kanal));
        return l == null ? List.of() : List.copyOf(l);
    }

    /** Najświeższe wiadomości ze wszystkich kanałów naraz. */
    public static synchronized List<Wiadomosc> ostatnie(int ile) {
        List<Wiadomosc> wszystkie = new ArrayList<>();
        for (List<Wiadomosc> l : dane().kanaly.values()) {
            wszystkie.addAll(l.subList(Math.max(0, l.size() - ile), l.size()));
        }
        wszystkie.sort(Comparator.comparingLong(Wiadomosc::kiedy));
        return wszystkie.subList(Math.max(0, wszystkie.size() - ile), wszystkie.size());
    }

    /** Kanały prywatne, najnowsza rozmowa pierwsza. */
    public static synchronized List<String> rozmowy() {
        List<Map.Entry<String, List<Wiadomosc>>> l = new ArrayList<>();
        for (Map.Entry<String, List<Wiadomosc>> e : dane().kanaly.entrySet()) {
            if (!e.getKey().isEmpty() && !e.getValue().isEmpty()) {
                l.add(e);
            }
        }
        l.sort((p, q) -> Long.compare(
                q.getValue().get(q.getValue().size() - 1).kiedy(),
                p.getValue().get(p.getValue().size() - 1).kiedy()));
        List<String> wynik = new ArrayList<>();
        for (Map.Entry<String, List<Wiadomosc>> e : l) {
            wynik.add(kanal(e.getValue().get(e.getValue().size() - 1)));
        }
        return wynik;
    }

    /** Liczba nieprzeczytanych wiadomości w kanale. */
    public static synchronized int nieprzeczytane(String kanal) {
        return nieprzeczytane.getOrDefault(klucz(kanal), 0);
    }

    public static synchronized int nieprzeczytaneRazem() {
        return nieprzeczytane.values().stream().mapToInt(Integer::intValue).sum();
    }

    public static synchronized void ogladam(String kanal) {
        ogladany = klucz(kanal);
        ogladanyDo = System.currentTimeMillis() + 250;
        nieprzeczytane.remove(ogladany);
        if (powiadomienie != null && klucz(kanal(powiadomienie)).equals(ogladany)) {
            powiadomienie = null;
        }
    }

    /** Zamknąłeś czat — od teraz nowe wiadomości wchodzą na licznik. */
    public static synchronized void nieOgladam() {
        ogladany = null;
    }

    private static boolean oglada(String kanal) {
        return ogladany != null && ogladany.equals(klucz(kanal)) && System.currentTimeMillis() < ogladanyDo;
    }

    public static synchronized Wiadomosc powiadomienie() {
        return powiadomienie;
    }

    public static synchronized long powiadomienieOd() {
        return powiadomienieOd;
    }

    public static synchronized void schowajPowiadomienie() {
        powiadomienie = null;
    }

    /** Co kilka sekund zapamiętuje obecnych graczy jako znanych. */
    private static synchronized void zapamietajObecnych() {
        long teraz = System.currentTimeMillis();
        if (teraz - ostatnieZapamietanie < 5000) {
            return;
        }
        ostatnieZapamietanie = teraz;
        for (Obecni.Gracz g : Obecni.wszyscy()) {
            poznany(g.nick(), g.mc(), g.oficer(), g.serwer());
        }
    }

    private static void poznany(String nick, String mc, boolean oficer, String serwer) {
        if (nick == null || nick.isEmpty() || nick.equalsIgnoreCase(ja())) {
            return;
        }
        Znany z = dane().znani.computeIfAbsent(nick.toLowerCase(Locale.ROOT), k -> new Znany());
        // Zapis planujemy tylko przy zmianie albo gdy ostatnie widzenie jest starsze niż minuta.
        boolean zmiana = z.nick == null || z.oficer != oficer || (serwer != null && !serwer.equals(z.serwer));
        z.nick = nick;
        if (mc != null) {
            z.mc = mc;
        }
        z.oficer = oficer;
        if (serwer != null) {
            z.serwer = serwer;
        }
        long teraz = System.currentTimeMillis();
        if (zmiana || teraz - z.widziany > 60_000) {
            z.widziany = teraz;
            zapiszPozniej();
        }
    }

    public static synchronized List<Znany> znani() {
        List<Znany> l = new ArrayList<>();
        for (Znany z : dane().znani.values()) {
            if (!z.nick.equalsIgnoreCase(ja())) {
                Znany k = new Znany();
                k.nick = z.nick;
                k.oficer = z.oficer;
                k.serwer = z.serwer;
                k.widziany = z.widziany;
                k.mc = z.mc;
                l.add(k);
            }
        }
        l.sort((p, q) -> p.nick.compareToIgnoreCase(q.nick));
        return l;
    }

    /** Test — czysty plik w pamięci, bez dotykania dysku. */
    public static synchronized void testWyczysc() {
        dane = new Plik();
        nieprzeczytane.clear();
        powiadomienie = null;
    }

    public static synchronized void testZnany(String nick, boolean oficer, String serwer, long widziany) {
        Znany z = dane().znani.computeIfAbsent(nick.toLowerCase(Locale.ROOT), k -> new Znany());
        z.nick = nick;
        z.oficer = oficer;
        z.serwer = serwer;
        z.widziany = widziany;
    }
}
