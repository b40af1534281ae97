/*
 * Holds the client's pings in a CopyOnWriteArrayList, so the HUD can iterate a snapshot while
 * pings are added or removed. dodaj ignores duplicate ids, merges nearby unattached pings of the
 * same type and trims each author's count. sprzatnij drops expired pings, and widoczne filters and
 * sorts them for drawing.
 */
package pl.talmelix.ping;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.talmelix.TalmelixClient;

/**
 * Lista pingów klienta: dodawanie, łączenie bliskich, limity na autora i sprzątanie.
 */
public final class PingManager {

    private final List<Ping> pingi = new CopyOnWriteArrayList<>();

    /**
     * Dodaje ping — chyba że ping o tym samym {@code id} już jest. Ping bez gracza, stojący
     * w promieniu łączenia od innego pingu bez gracza tego samego typu, zwiększa jego licznik.
     * Po dodaniu pilnuje limitu {@code Konfig.maxPingowNaGracza} dla autora.
     */
    public Ping dodaj(Ping p) {
        // A ping whose id is already present returns the stored one unchanged. Nothing is merged
        // and no limit is applied.
        for (Ping inny : pingi) {
            if (inny.id.equals(p.id)) return inny;
        }
        // The merge radius is compared squared. For example, r=3 accepts a squared distance up to
        // 9.
        double r = TalmelixClient.konfig.promienLaczenia;
        if (p.gracz == null) {
            for (Ping inny : pingi) {
                if (inny.typ == p.typ && inny.gracz == null
                        && inny.wymiar.equals(p.wymiar)
                        && Pingi.tenSam(inny.serwer, p.serwer)
                        && inny.odleglosc2(p.x, p.y, p.z) <= r * r) {
                    // Merging keeps the existing ping, raises its count, extends its expiry to the
                    // later of the two and records the new placement time. The new ping is
                    // discarded.
                    inny.licznik++;
                    inny.wygasa = Math.max(inny.wygasa, p.wygasa);
                    inny.odswiezony = p.postawiony;
                    return inny;
                }
            }
        }
        pingi.add(p);
        ograniczAutora(p.autorId);
        return p;
    }

    /**
     * Trzyma limit pingów autora osobno w każdej kategorii (rozkaz / nie-rozkaz);
     * nadmiar usuwa, zaczynając od najstarszych.
     */
    private void ograniczAutora(UUID autor) {
        // For each category, sorts the author's pings by placement time and removes the oldest
        // surplus. For example, with max 3 and five non-order pings, the two oldest are removed.
        int max = TalmelixClient.konfig.maxPingowNaGracza;
        for (boolean rozkazy : new boolean[]{false, true}) {
            List<Ping> jego = new ArrayList<>();
            for (Ping p : pingi) {
                if (p.autorId.equals(autor) && p.typ.rozkaz == rozkazy) jego.add(p);
            }
            jego.sort((a, b) -> Long.compare(a.postawiony, b.postawiony));
            for (int i = 0; i < jego.size() - max; i++) pingi.remove(jego.get(i));
        }
    }

    public void usun(UUID id) {
        pingi.removeIf(p -> p.id.equals(id));
    }

    /** Aktywne wołanie o pomoc tej osoby albo {@code null}. */
    public Ping pomocGracza(UUID gracz) {
        for (Ping p : pingi) {
            if (p.typ == PingType.POMOC && gracz.equals(p.gracz)) return p;
        }
        return null;
    }

    /** Usuwa pingi wygasłe w chwili {@code teraz}. */
    public void sprzatnij(long teraz) {
        pingi.removeIf(p -> p.wygasl(teraz));
    }

    /** Usuwa wszystkie pingi. */
    public void wyczysc() {
        pingi.clear();
    }

    /** Surowa lista wszystkich pingów. */
    public List<Ping> wszystkie() {
        // Returns the live list, not a copy.
        return pingi;
    }

    /**
     * Pingi do narysowania: z danego serwera i wymiaru, od najstarszego.
     */
    public List<Ping> widoczne(String serwer, String wymiar) {
        // Builds a new list sorted from oldest to newest placement, so callers can reorder it
        // freely.
        List<Ping> wynik = new ArrayList<>();
        for (Ping p : pingi) {
            if (Pingi.tenSam(p.serwer, serwer) && p.wymiar.equals(wymiar)) wynik.add(p);
        }
        wynik.sort((a, b) -> Long.compare(a.postawiony, b.postawiony));
        return wynik;
    }
}
