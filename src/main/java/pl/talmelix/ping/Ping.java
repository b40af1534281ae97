/*
 * Holds one ping. Its identity, type, place and author are fixed at creation. Position, expiry,
 * counter and refresh time are volatile, so they can be changed after creation and read from other
 * threads. The expiry and distance checks work from these fields.
 */
package pl.talmelix.ping;

import java.util.UUID;

/**
 * Jeden ping na mapie.
 */
public final class Ping {

    public final UUID id;
    public final PingType typ;

    public final String wymiar;
    public final String serwer;

    public final String autor;
    public final UUID autorId;

    public final UUID gracz;

    /** Kiedy go postawiono. */
    public final long postawiony;

    /**
     * Each field is volatile on its own, so a reader may see x already updated while z is not yet.
     */
    public volatile double x, y, z;
    public volatile long wygasa;

    /**
     * Starts at 1; toString shows it after ×.
     */
    public volatile int licznik = 1;

    public volatile long odswiezony;

    public Ping(UUID id, PingType typ, double x, double y, double z,
                String wymiar, String serwer, String autor, UUID autorId, UUID gracz,
                long teraz, long czasMs) {
        this.id = id;
        this.typ = typ;
        this.x = x;
        this.y = y;
        this.z = z;
        this.wymiar = wymiar;
        this.serwer = serwer;
        this.autor = autor;
        this.autorId = autorId;
        this.gracz = gracz;
        // postawiony and odswiezony both start at teraz, and wygasa is teraz + czasMs, for example
        // 60 000 ms after placement.
        this.postawiony = teraz;
        this.odswiezony = teraz;
        this.wygasa = teraz + czasMs;
    }

    public boolean wygasl(long teraz) {
        // A ping counts as expired exactly at wygasa, not only after it.
        return teraz >= wygasa;
    }

    /** Kwadrat odległości od punktu. */
    public double odleglosc2(double px, double py, double pz) {
        // Returns the squared distance without a square root, so compare it against a squared
        // radius.
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public String toString() {
        return typ + "@" + Math.round(x) + "," + Math.round(y) + "," + Math.round(z)
                + " od " + autor + " ×" + licznik;
    }
}
