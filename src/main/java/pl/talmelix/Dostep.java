/*
 * The access state that gates the mod. Access is unlocked only by the relay's greeting for the
 * current key (potwierdzono, called after "witaj"), and only for that key: no key, a refusal
 * (HTTP 403 or close code 4003, through odrzucono) or a key other than the confirmed one locks
 * it, and a new key shows SPRAWDZAM until the relay answers. While the relay link is confirmed the
 * unlock holds; after the link drops it lasts until WAZNOSC_MS past the last greeting. The unlock
 * lives in memory only: the confirmed key and its end are also written to konfig.dostepKlucz and
 * konfig.dostepDo as a record (Paczka keeps both private), but nothing reads them back, so a new
 * start stays locked until the relay greets again. dziala() additionally turns everything off
 * during an admin panic on the current server. odrzucono may arrive on a network thread, hence
 * the volatile state.
 */
package pl.talmelix;

import net.minecraft.client.Minecraft;

import pl.talmelix.moduly.BlokadyAdmina;
import pl.talmelix.ping.Przekaznik;

/** Dostęp do moda — odblokowuje go wyłącznie powitanie przekaźnika. */
public final class Dostep {

    /** Stany, które rozróżnia zakładka konta. */
    public enum Stan {
        /** W konfigu nie ma klucza. */
        BRAK_KLUCZA,
        /** Klucz jest, przekaźnik jeszcze go nie potwierdził. */
        SPRAWDZAM,
        /** Przekaźnik odmówił temu kluczowi. */
        ODRZUCONY,
        /** Przekaźnik potwierdził ten klucz. */
        ODBLOKOWANY
    }

    /**
     * One day: 24 × 60 × 60 × 1000 ms. Only matters while the relay link is down; every greeting
     * starts it again.
     */
    private static final long WAZNOSC_MS = 24L * 60 * 60 * 1000;

    /** Klucz z ostatniego powitania; null = brak potwierdzenia w tym uruchomieniu. */
    private static volatile String potwierdzonyKlucz;
    /** Koniec potwierdzenia bez łącza (ms epoki). */
    private static volatile long waznyDo;
    /** Klucz, któremu przekaźnik ostatnio odmówił; null = brak odmowy. */
    private static volatile String odrzuconyKlucz;

    private Dostep() {}

    /** Obecny stan, liczony przy każdym wywołaniu z klucza w konfigu. */
    public static Stan stan() {
        String klucz = klucz();
        if (klucz.isEmpty()) return Stan.BRAK_KLUCZA;
        if (klucz.equals(odrzuconyKlucz)) return Stan.ODRZUCONY;
        // A confirmation for another key does not count, so changing the key locks at once.
        if (klucz.equals(potwierdzonyKlucz)
                && (laczeTrwa() || System.currentTimeMillis() < waznyDo)) return Stan.ODBLOKOWANY;
        return Stan.SPRAWDZAM;
    }

    /** Czy przekaźnik potwierdził bieżący klucz. */
    public static boolean odblokowany() {
        return stan() == Stan.ODBLOKOWANY;
    }

    public static boolean zablokowany() {
        return !odblokowany();
    }

    /** Czy mod działa: dostęp jest, a na tym serwerze nie ma paniki admina. */
    public static boolean dziala() {
        return odblokowany() && !BlokadyAdmina.panik();
    }

    /** Powitanie przekaźnika: potwierdza bieżący klucz (wątek klienta). */
    public static void potwierdzono() {
        String klucz = klucz();
        long teraz = System.currentTimeMillis();
        odrzuconyKlucz = null;
        waznyDo = teraz + WAZNOSC_MS;
        potwierdzonyKlucz = klucz;
        Konfig k = TalmelixClient.konfig;
        if (k == null) return;
        k.dostepKlucz = klucz;
        k.dostepDo = waznyDo;
        k.zapisz();
    }

    /** Odmowa przekaźnika: blokuje bieżący klucz (także z wątku sieci). */
    public static void odrzucono() {
        odrzuconyKlucz = klucz();
        potwierdzonyKlucz = null;
        waznyDo = 0;
        // The record is cleared and saved on the client thread, so the file is never written
        // while the client thread changes the config.
        Minecraft.getInstance().execute(Dostep::wyczyscZapis);
    }

    private static void wyczyscZapis() {
        Konfig k = TalmelixClient.konfig;
        if (k == null || (k.dostepKlucz.isEmpty() && k.dostepDo == 0)) return;
        k.dostepKlucz = "";
        k.dostepDo = 0;
        k.zapisz();
    }

    /** Czy łącze z przekaźnikiem stoi i przyjęło powitanie. */
    private static boolean laczeTrwa() {
        Przekaznik p = TalmelixClient.przekaznik;
        return p != null && p.potwierdzony();
    }

    /** Klucz z konfigu bez białych znaków na brzegach, jak go wysyła Przekaznik. */
    private static String klucz() {
        Konfig k = TalmelixClient.konfig;
        return k == null || k.klucz == null ? "" : k.klucz.trim();
    }
}
