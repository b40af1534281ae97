/*
 * Rate-limits pings and orders on one client. sprawdz tells whether one may be placed now and
 * returns a localized reason if not; zapisz records it afterwards. Orders have only their own
 * cooldown. Ordinary pings also go into a sliding window, and reaching limitWOknie inside it sets
 * a block. Config values are in seconds and are converted to milliseconds on every call.
 */
package pl.talmelix.ping;

import java.util.ArrayDeque;
import java.util.Deque;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;

/**
 * Ogranicza pingowanie.
 *
 * Pingi i rozkazy mają osobne cooldowny. Zbyt wiele pingów w oknie czasowym
 * daje blokadę na pewien czas.
 */
public final class AntySpam {

    private final Konfig k;

    /**
     * Timestamps of ordinary pings still inside the window, oldest first.
     */
    private final Deque<Long> ostatnie = new ArrayDeque<>();
    private long ostatniPing;
    private long ostatniRozkaz;
    private long blokadaDo;

    public AntySpam(Konfig k) { this.k = k; }

    /** Jeśli nie można — zwraca czytelny powód. Jeśli <code>null</code> — można postawić. */
    public String sprawdz(PingType typ, long teraz) {
        // The block applies to orders as well as pings.
        if (teraz < blokadaDo) {
            return Jezyk.t("spam.blokada", sekundy(blokadaDo - teraz));
        }
        if (typ.rozkaz) {
            long zostalo = ostatniRozkaz + (long) (k.cooldownRozkazuS * 1000.0) - teraz;
            if (zostalo > 0) return Jezyk.t("spam.rozkaz", sekundy(zostalo));
        } else {
            long zostalo = ostatniPing + (long) (k.cooldownPinguS * 1000.0) - teraz;
            if (zostalo > 0) return Jezyk.t("spam.ping", sekundy(zostalo));
        }
        return null;
    }

    /** Notuje postawienie pingu lub rozkazu i w razie potrzeby nakłada blokadę. */
    public void zapisz(PingType typ, long teraz) {
        if (typ.rozkaz) {
            ostatniRozkaz = teraz;
            return;
        }
        ostatniPing = teraz;
        ostatnie.addLast(teraz);

        // Entries older than teraz - okno are removed from the front, which keeps the deque
        // ordered and bounded by the window.
        long okno = (long) (k.oknoSpamuS * 1000.0);
        while (!ostatnie.isEmpty() && ostatnie.peekFirst() < teraz - okno) ostatnie.removeFirst();

        // The current ping is already counted, so with a limit of 5 the fifth ping inside the
        // window sets the block. Clearing the deque makes counting start over after it.
        if (ostatnie.size() >= k.limitWOknie) {
            // Przekroczony limit w oknie — blokada.
            blokadaDo = teraz + (long) (k.blokadaS * 1000.0);
            ostatnie.clear();
        }
    }

    /** Milisekundy na pełne sekundy, zaokrąglone w górę. */
    private static String sekundy(long ms) {
        // For example, 1001 ms gives 2 and 1000 gives 1, so even 1 ms remaining still shows 1 s.
        return String.valueOf((ms + 999) / 1000);
    }
}
