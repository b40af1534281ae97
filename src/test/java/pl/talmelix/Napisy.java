/* Test helpers for the relay and ping tests: texts from the game's output, ticks that keep their output, the test relay link. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Napisy z wyjścia gry ("[hud] x,y tekst", "[ekran] x,y tekst"), ticki z wyjściem, łącze z przekaźnikiem testowym. */
final class Napisy {
    private static final Pattern NAPIS = Pattern.compile("^\\[(?:hud|ekran)] (-?\\d+),(-?\\d+) (.*)$", Pattern.MULTILINE);

    private Napisy() {
    }

    /** Same teksty narysowane w wyjściu. */
    static List<String> teksty(String wyjscie) {
        List<String> l = new ArrayList<>();
        Matcher m = NAPIS.matcher(wyjscie);
        while (m.find()) l.add(m.group(3));
        return l;
    }

    /** Ticki (co 50 ms, najwyżej ok. 10 s), aż warunek się spełni, i jeszcze jeden; zwraca, co wypisały. */
    static String ticki(BooleanSupplier warunek) throws InterruptedException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 200 && !warunek.getAsBoolean(); i++) {
            sb.append(Gra.linia("tick"));
            Thread.sleep(50);
        }
        return sb.append(Gra.linia("tick")).toString();
    }

    /**
     * Klucz i adres przekaźnika testowego; czeka, aż "witaj" obsłużono na wątku klienta (obsługa
     * kończy się zgłoszeniem serwera, wiadomością "serwer").
     */
    static void polacz(PrzekaznikTestowy relay, boolean oficer) {
        relay.oficer = oficer;
        relay.odebrane.clear();
        Gra.linia("/talmelix przekaznik " + relay.adres());
        Gra.linia("/talmelix klucz k");
        assertTrue(Gra.czekaj(() -> !relay.typu("serwer").isEmpty()));
    }

    /** Po teście: bez adresu przekaźnika i bez łącza, wiadomości testowego przekaźnika wyczyszczone. */
    static void bezPrzekaznika(PrzekaznikTestowy relay) {
        TalmelixClient.konfig.przekaznik = "";
        TalmelixClient.przekaznik.polaczPonownie();
        relay.odebrane.clear();
    }
}
