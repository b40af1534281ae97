/*
 * Stores a pose as three flat float arrays, where bone b's components are at indices 3b..3b+2.
 * zeruj gives the rest pose: zero rotation and position, scale 1. wyczysc zeroes everything,
 * including scale, so that dodaj can accumulate weighted sums of poses.
 */
package pl.talmelix.animacje;

import java.util.Arrays;

/** Poza wszystkich kości: obrót, pozycja i skala po 3 składowe na kość, alokacja raz. */
public final class Poza {
    public final float[] obrot, pozycja, skala;

    public Poza(int kosci) {
        obrot = new float[kosci * 3];
        pozycja = new float[kosci * 3];
        skala = new float[kosci * 3];
        zeruj();
    }

    public int kosci() { return obrot.length / 3; }

    public void zeruj() {
        Arrays.fill(obrot, 0);
        Arrays.fill(pozycja, 0);
        // Scale 1 is the identity, so a rest pose leaves bones unscaled.
        Arrays.fill(skala, 1);
    }

    public void kopiuj(Poza z) {
        System.arraycopy(z.obrot, 0, obrot, 0, obrot.length);
        System.arraycopy(z.pozycja, 0, pozycja, 0, pozycja.length);
        System.arraycopy(z.skala, 0, skala, 0, skala.length);
    }

    /** dodaj(p,w): this += p * w (akumulacja wag). */
    public void dodaj(Poza p, float w) {
        // p must have at least as many bones as this pose.
        for (int i = 0; i < obrot.length; i++) {
            obrot[i] += p.obrot[i] * w;
            pozycja[i] += p.pozycja[i] * w;
            skala[i] += p.skala[i] * w;
        }
    }

    public void wyczysc() { // akumulator pod normalizację
        Arrays.fill(obrot, 0);
        Arrays.fill(pozycja, 0);
        // Scale is also zeroed, so poses added with weights summing to 1 give a scale of 1 again.
        Arrays.fill(skala, 0);
    }

    /** Lerp kości {@code k} w stronę p o współczynnik w (maski nadpisań). */
    public void wKierunku(Poza p, int k, float w) {
        // At w = 1 the bone copies p. At w = 0 it is unchanged.
        for (int a = k * 3; a < k * 3 + 3; a++) {
            obrot[a] += (p.obrot[a] - obrot[a]) * w;
            pozycja[a] += (p.pozycja[a] - pozycja[a]) * w;
            skala[a] += (p.skala[a] - skala[a]) * w;
        }
    }
}
