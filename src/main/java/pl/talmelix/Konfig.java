/*
 * The mod's settings as one plain Gson object. Every setting is a public mutable field whose
 * name is also its JSON key, because Paczka reads and sets fields by name and by reflection. The
 * no-arg constructor gives the defaults; Gson uses it too, so a file that lacks a field keeps that
 * field's default. wczytaj reads <config>/talmelix.json (a missing or broken file gives defaults),
 * puts defaults back into fields the file set to null, and runs Szafa.migruj; zapisz writes the
 * whole object back as pretty JSON. Ranges in the field comments are the ones the menus and the
 * readers clamp to.
 */
package pl.talmelix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import pl.talmelix.kosmetyki.Szafa;
import pl.talmelix.ping.PingType;

/** Ustawienia moda — jeden plik JSON w folderze konfiguracji gry. */
public final class Konfig {

    /**
     * Pretty printing keeps the file readable by hand; nulls are left out, so legacy fields such
     * as nogi disappear from the file once they are null.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ---- przekaźnik i dostęp ----------------------------------------------------------

    /** Adres przekaźnika (WebSocket); pusty = pingi tylko lokalnie. */
    public String przekaznik = "";
    /** Klucz dostępu do przekaźnika i strony. */
    public String klucz = "";
    /** Klucz, dla którego przekaźnik ostatnio potwierdził dostęp (zapisuje tylko Dostep). */
    public String dostepKlucz = "";
    /** Do kiedy (ms epoki) sięga ostatnie potwierdzenie; 0 = brak (zapisuje tylko Dostep). */
    public long dostepDo = 0;
    /** Ostatnia znana lista blokad admina (tekst JSON); pusty = brak. */
    public String blokadyAdmina = "";
    /** Rola oficera bez przekaźnika — tryb próby na konfigu. */
    public boolean oficerTest = false;
    /** Kod języka z Jezyk.KODY; pusty = domyślny. */
    public String jezyk = "";

    // ---- pingi -------------------------------------------------------------------------

    /** Zasięg celowania pingiem (bloki). */
    public double zasieg = 256.0;
    /** Promień łączenia pingów tego samego typu (bloki). */
    public double promienLaczenia = 3.0;
    /** Najwięcej pingów jednego autora w każdej kategorii. */
    public int maxPingowNaGracza = 3;
    /** Odstęp między pingami (s). */
    public double cooldownPinguS = 1.0;
    /** Odstęp między rozkazami (s). */
    public double cooldownRozkazuS = 5.0;
    /** Okno liczenia pingów do antyspamu (s). */
    public double oknoSpamuS = 10.0;
    /** Tyle pingów w oknie daje blokadę. */
    public int limitWOknie = 5;
    /** Długość blokady za spam (s). */
    public double blokadaS = 10.0;
    /** Dźwięki pingów i interfejsu. */
    public boolean dzwieki = true;
    /** Głośność dźwięków, 0..1. */
    public float glosnosc = 1.0f;
    /** Wygaszanie znaczników, gdy stoisz tuż przy nich. */
    public boolean ukrywajZBliska = true;
    /** Od tej odległości (m, 2..30) znacznik zaczyna się pokazywać. */
    public int odlegloscUkrycia = 5;
    /** Typ szybkiego pingu: WROG, BAIT, POMOC albo BRAK. */
    public String pingTap = "WROG";
    /** Skala interfejsu moda: 0 = jak gra, 1..6 na sztywno. */
    public int guiSkala = 0;

    // ---- moduły i układ HUD ------------------------------------------------------------

    /** Włączone moduły (Modul.name() → wł.); brak wpisu = Modul.domyslnie. */
    public Map<String, Boolean> moduly = new LinkedHashMap<>();
    /** Położenia elementów HUD (Element.name() → {fx, fy, ax, ay}). */
    public Map<String, float[]> hudUklad = new LinkedHashMap<>();
    /** Skale elementów HUD (Element.name() → skala); brak = 1. */
    public Map<String, Float> hudSkala = new LinkedHashMap<>();

    // ---- HUD drużyny -------------------------------------------------------------------

    /** Styl: KOMPAKT albo KARTY. */
    public String hudStyl = "KOMPAKT";
    /** Strona ekranu: LEWO albo PRAWO. */
    public String hudStrona = "LEWO";
    /** Rozmiar w %, 50..200 co 50. */
    public int hudRozmiar = 100;
    /** Najwięcej graczy na liście, 1..12. */
    public int hudMaxGraczy = 5;
    public boolean hudZycie = true;
    public boolean hudPancerz = true;
    public boolean hudJedzenie = true;
    /** Czy pokazywać siebie na liście. */
    public boolean hudJa = false;

    // ---- celownik ----------------------------------------------------------------------

    /** Kształt z Celownik.KSZTALTY, szablon HD albo WLASNY. */
    public String celKsztalt = "KRZYZ";
    /** Własna maska 15×15 ('#' i '.'); pusty = brak. */
    public String celWlasny = "";
    /** Długość ramion, 1..12. */
    public int celDlugosc = 4;
    /** Grubość, 1..5. */
    public int celGrubosc = 1;
    /** Przerwa w środku, 0..10. */
    public int celPrzerwa = 2;
    /** Piksel celownika: 0 = wg skali interfejsu, 1..8. */
    public int celSkala = 0;
    public boolean celKropka = false;
    /** Kolor RGB. */
    public int celKolor = 0xFFFFFF;
    /** Kolor odwrócony (jak w grze). */
    public boolean celOdwrocony = false;
    public boolean celTecza = false;
    /** Obrys w px: 0..2. */
    public int celObrys = 1;
    public int celKolorObrysu = 0x000000;
    /** Krycie w %, 10..100 co 10. */
    public int celKrycie = 100;
    public boolean celPoswiata = false;
    /** Kolor przy celowaniu w gracza (RGB); ujemny = bez zmiany. */
    public int celNaGraczu = -1;
    /** Kiedy kolor gracza: CIOS albo DALEKO. */
    public String celZasieg = "CIOS";
    /** Kolor przy celowaniu w swojego (RGB); ujemny = bez zmiany. */
    public int celSwoi = -1;
    public boolean celTrafienie = true;
    /** Wskaźnik ataku: GRA, PIERSCIEN albo BRAK. */
    public String celWskaznik = "GRA";
    public boolean celRuch = false;
    public boolean celOdrzut = false;
    /** Przy celowaniu: ZOSTAW, KROPKA albo UKRYJ. */
    public String celCelowanie = "ZOSTAW";
    public boolean celOdleglosc = false;
    /** Celownik także w trzeciej osobie. */
    public boolean celTrzeciaOsoba = true;

    // ---- zabójstwa ---------------------------------------------------------------------

    public boolean zabSlup = true;
    public boolean zabFala = true;
    public boolean zabDusze = false;
    public boolean zabZnacznik = true;
    /** Wariant bestii (Bestie.Wariant.id()) albo BRAK. */
    public String zabPrimal = "BRAK";
    /** Przemiana (Przemiany.Rodzaj.name()) albo BRAK. */
    public String zabPrzemiana = "BRAK";
    public boolean zabPrimalWstrzas = true;
    /** Kolor efektów: LAWENDA, ZLOTO, KREW albo LAZUR. */
    public String zabKolor = "LAWENDA";
    public boolean zabHitmarker = true;
    public boolean zabSeria = true;
    /** Dźwięk: DZWONEK, DING, KRYSZTAL albo BRAK. */
    public String zabDzwiek = "DZWONEK";
    /** Głośność efektów zabójstw, 0..1. */
    public float zabGlosnosc = 1.0f;
    public boolean zabMojaSmierc = true;

    // ---- killfeed ----------------------------------------------------------------------

    /** Tylko zabójstwa swoich. */
    public boolean kfTylkoSwoi = false;
    /** Linie, 3..8. */
    public int kfLinie = 5;
    /** Czas wpisu (s), 3..15. */
    public int kfCzas = 6;

    // ---- czat --------------------------------------------------------------------------

    public boolean czatNakladka = true;
    /** Czas wiadomości na nakładce (s), 5..60 co 5. */
    public int czatCzas = 10;
    /** Powiadomienia: WSZYSTKIE, PRYWATNE albo BRAK. */
    public String czatPowiadomienia = "WSZYSTKIE";
    public boolean czatDzwiek = true;
    public boolean czatGify = true;
    /** GIF-y grają same, nie tylko pod myszą. */
    public boolean czatGifyAuto = false;
    /** GIF-y od: WSZYSCY albo ROZMOWY. */
    public String czatGifyOd = "WSZYSCY";
    /** Wyciszone nicki (małymi literami). */
    public Set<String> czatWyciszeni = new LinkedHashSet<>();

    // ---- zdrowie -----------------------------------------------------------------------

    public boolean zdNadGlowa = true;
    /** Styl: SERCA, PASEK, LICZBA albo PROCENT. */
    public String zdStyl = "SERCA";
    /** Przesunięcie nad głową, -1..1. */
    public float zdWysokosc = 0f;
    /** Skala, 0.5..2. */
    public float zdSkala = 1f;
    /** Krycie, 0.2..1. */
    public float zdAlfa = 1f;
    /** Kiedy: WALKA albo ZAWSZE. */
    public String zdKiedy = "WALKA";
    /** Kogo: WROGOWIE albo WSZYSCY. */
    public String zdKogo = "WROGOWIE";
    public boolean zdPanel = true;
    /** Czas panelu celu (s), 2..10. */
    public int zdPanelCzas = 4;

    // ---- freelook, fullbright, zoom, czas ------------------------------------------------

    /** Tryb: PRZYTRZYMAJ albo PRZELACZ. */
    public String flTryb = "PRZYTRZYMAJ";
    /** Odległość kamery (bloki), 2..12. */
    public float flOdleglosc = 4f;
    /** Jasność Fullbrighta, 0.1..1. */
    public float fbJasnosc = 1f;
    /** Przybliżenie, 1.5..30. */
    public float zmPoziom = 4f;
    public boolean zmPlynnie = true;
    /** Kółko myszy zmienia przybliżenie. */
    public boolean zmKolko = true;
    /** Pora: BEZ, RANO, DZIEN, ZACHOD albo NOC. */
    public String czPora = "BEZ";
    /** Pogoda: BEZ, CZYSTO, DESZCZ albo BURZA. */
    public String czPogoda = "BEZ";

    // ---- wizualia ----------------------------------------------------------------------

    /** Styl nieba (Niebo.Styl.name()). */
    public String nbStyl = "GALAKTYKA";
    /** Kiedy niebo: PELNE, LEKKIE albo NOC. */
    public String nbDzien = "LEKKIE";
    /** Kolor kopuły, 0..1 (0 = przezroczysta). */
    public float nbKolor = 1f;
    /** Planety w stylu GALAKTYKA. */
    public boolean nbPlaneta = false;
    /** Drobinki: ISKRY, PYL, PLATKI albo SNIEG. */
    public String atStyl = "ISKRY";
    /** Kolor drobinek: FIOLET, ZLOTO, BIEL albo BLEKIT. */
    public String atKolor = "FIOLET";
    /** Liczba drobinek, 20..300 co 20. */
    public int atGestosc = 120;
    /** Jasność drobinek, 0.1..1. */
    public float atJasnosc = 1f;
    /** Drobinki tylko nocą. */
    public boolean atNoc = false;
    /** Gęstość mgły, 0..1. */
    public float mgGestosc = 0.4f;
    /** Barwa mgły, 0..1. */
    public float mgBarwa = 0.5f;
    /** Kiedy mgła: NOC (noc i zmierzch) albo ZAWSZE. */
    public String mgKiedy = "ZAWSZE";
    /** Mgła przy ziemi. */
    public boolean mgZiemia = true;
    /** Kałuże po deszczu. */
    public boolean dzKaluze = true;
    /** Styl trafień: FARBA, ISKRY, KRYSZTAL albo KREGI. */
    public String trStyl = "FARBA";
    /** Kolor trafień: BLEKIT, FIOLET, ZLOTO albo CZERWIEN. */
    public String trKolor = "BLEKIT";
    /** Siła trafień, 0.5..2 co 0.25. */
    public float trSila = 1f;
    public boolean trPlamy = true;
    public boolean trFala = true;
    /** Motyw wyglądu (Motywy.NAZWY); pusty = żaden nie wybrany. */
    public String shMotyw = "";
    /** Poświata, 0..2. */
    public float shBloom = 0.5f;
    /** Nasycenie, 0.5..1.8. */
    public float shNasycenie = 1.1f;
    /** Kontrast, 0..1. */
    public float shKontrast = 0.1f;
    /** Winieta, 0..1. */
    public float shWinieta = 0.2f;
    /** Ton światła, 0..1. */
    public float shTon = 0.3f;

    // ---- muzyka ------------------------------------------------------------------------

    /** Motyw kolorów (Motyw.name()). */
    public String muzMotyw = "FIOLET";
    /** Karta utworu: ZAWSZE, ZMIANA albo WYL. */
    public String muzKarta = "ZMIANA";
    public boolean muzPastylka = true;
    public boolean muzTekst3d = false;
    /** Tekst 3D na ścianach. */
    public boolean muzSciany = true;
    /** Tekst 3D na niebie. */
    public boolean muzNiebo = false;
    /** Przesunięcie tekstu (ms), -5000..5000 co 250. */
    public int muzKorekta = 0;
    /** Wygląd tekstu 3D: CZYSTY albo KLASYCZNY. */
    public String muzWyglad = "CZYSTY";
    /** Rozmiar tekstu 3D w %, 50..200 co 25. */
    public int muzRozmiar3d = 100;
    /** Czcionka (Napis.CZCIONKI). */
    public String muzCzcionka = "GLADKA";
    /** W walce: PRZYGAS, UKRYJ albo NIC. */
    public String muzWalka = "PRZYGAS";
    /** Znikanie z bliska: BLISKO, NORMALNIE, DALEKO albo NIE. */
    public String muzZnikanie = "NORMALNIE";
    /** Strona karty: LEWO albo PRAWO. */
    public String muzStrona = "LEWO";

    // ---- mapa --------------------------------------------------------------------------

    /** Przezroczystość wysuwanej mapy w %, 0..80 co 10. */
    public int mapaPrzezroczystosc = 20;
    /** Siatka: 0 brak, 1 i 2 gęstsza/rzadsza. */
    public int mapaSiatka = 0;
    /** Wysyłanie własnej pozycji na przekaźnik. */
    public boolean mapaPokazMnie = true;

    // ---- kosmetyki ---------------------------------------------------------------------

    /** Strój: Szafa.Miejsce.name() → id rzeczy po przecinku. */
    public Map<String, String> stroj = new LinkedHashMap<>();
    /** Noga rzeczy ze stroną: id → lewa, prawa albo obie. */
    public Map<String, String> nogiRzeczy = new LinkedHashMap<>();
    /** Dawna wspólna noga — tylko do migracji; null = brak. */
    public String nogi = null;
    /** Kolor uszu: AUTO albo #RRGGBB. */
    public String uszyKolor = "AUTO";
    /** Dawny wariant uszu (A/B) — tylko do migracji; null = brak. */
    public String uszyWariant = null;

    // ---- menu i aktualizacje -----------------------------------------------------------

    /** Motyw menu: AUTO (wg kalendarza), TALMELIX, HALLOWEEN albo SWIETA. */
    public String menuMotyw = "AUTO";
    /** Własne menu główne zamiast tła gry. */
    public boolean wlasneMenuGlowne = true;
    /** Wersja, której changelog już widziano. */
    public String changelogWidziany = "";
    /** Aktualizacje: AUTO, POWIADAMIAJ albo WYLACZONE (Aktualizator.TRYBY). */
    public String aktualizacje = "AUTO";

    public Konfig() {
    }

    /** Plik ustawień: config/talmelix.json. */
    private static Path plik() {
        return FabricLoader.getInstance().getConfigDir().resolve("talmelix.json");
    }

    /** Wczytuje ustawienia; brak pliku albo zły plik daje domyślne. Nigdy null. */
    public static Konfig wczytaj() {
        Konfig k = null;
        Path p = plik();
        if (Files.exists(p)) {
            try {
                k = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Konfig.class);
            } catch (Exception e) {
                // A broken file is only logged; the next zapisz writes the defaults over it.
                TalmelixClient.LOG.warn("Nie udało się odczytać {}: {}", p, e.toString());
            }
        }
        // An empty file parses to null.
        if (k == null) k = new Konfig();
        k.uzupelnij();
        // stary zapis uszu, peleryny i nogi przechodzi do stroju
        Szafa.migruj(k);
        return k;
    }

    /**
     * A field the file set to null gets its default back, so strings that reach a switch or
     * equals and the collections are never null. Fields whose default is null (nogi,
     * uszyWariant) stay as they were.
     */
    private void uzupelnij() {
        Konfig domyslne = new Konfig();
        for (Field f : Konfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
            try {
                if (f.get(this) == null) f.set(this, f.get(domyslne));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Zapisuje ustawienia (JSON, UTF-8); błąd zapisu trafia tylko do logu. */
    public synchronized void zapisz() {
        Path p = plik();
        try {
            Files.createDirectories(p.getParent());
            // Writing a sibling temp file and moving it over the target means a failed write
            // leaves the previous file in place.
            Path tmp = p.resolveSibling("talmelix.json.tmp");
            Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Nie udało się zapisać {}: {}", p, e.toString());
        }
    }

    /** Czy jest przekaźnik: adres i klucz, oba niepuste. */
    public boolean maPrzekaznik() {
        return przekaznik != null && !przekaznik.isBlank() && klucz != null && !klucz.isBlank();
    }

    /** Czas życia pingu danego typu (ms). */
    public long czasMs(PingType typ) {
        // Example: BAIT lasts 1.5 s, which gives 1500 ms.
        return Math.round(typ.sekundy * 1000.0);
    }

    /** Typ szybkiego pingu; null dla BRAK albo nieznanej nazwy. */
    public PingType tap() {
        return PingType.zNazwy(pingTap);
    }
}
