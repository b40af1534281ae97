/*
 * Animator that blends looping states and layers one-shot animations over them into a single
 * reused pose. krok advances time and the weights: the requested state's weight moves
 * exponentially toward 1, every other state's moves toward 0, and states that fade out are
 * dropped. poza then sums the states by weight, filling any missing weight with the rest pose, and
 * lerps each active one-shot onto the bones it moves. Call krok before poza each frame. Both
 * methods write into the buffers wynik and tmp, which are shared across calls.
 */
package pl.talmelix.animacje;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Animator bytu: utrzymuje stack wag stanów (wagi zbliżają się wykładniczo
 * do 1 dla bieżącego stanu i do 0 dla pozostałych), z jednorazowymi
 * wyzwolnikami nakładanymi na wynik przez MASKĘ kości
 * (każda animacja rusza tylko swoje kości).
 */
public final class Odtwarzacz {

    /** Gładkość zmiany wag między stanami (niższy = szybsze przejścia). */
    private static final float PRZENIKANIE = 0.09f;
    /** Czas miękkiego nakładania wyzwolnika przy wejściu i zejściu. */
    private static final float WEJSCIE = 0.08f;
    /**
     * Fade-out time after a one-shot's length, before it is removed.
     */
    private static final float ZEJSCIE = 0.15f;

    private final ModelBb model;
    private final Map<String, Animacja> animacje;

    // stack wag stanów
    private final List<String> stany = new ArrayList<>();
    /**
     * stany, wagi and czasy are parallel lists; one index describes one state.
     */
    private final List<Float> wagi = new ArrayList<>();
    private final List<Float> czasy = new ArrayList<>(); // czas lokalny każdego stanu

    private final List<Jednorazowa> jednorazowe = new ArrayList<>();

    private static final class Jednorazowa {
        final String stan;
        final Animacja a;
        /**
         * Seconds since the trigger, or since the last restart.
         */
        float t;          // czas lokalny
        /**
         * Fade-in times fade-out, in the range 0..1, recomputed by krok.
         */
        float waga;       // nakładanie z rampą in/out
        Jednorazowa(String stan, Animacja a) { this.stan = stan; this.a = a; }
    }

    private final Poza wynik;
    private final Poza tmp;
    private double czasZycia;

    public Odtwarzacz(ModelBb model, Map<String, Animacja> animacje) {
        this.model = model;
        // Works on its own copy, so dodaj never changes the caller's map.
        this.animacje = new HashMap<>(animacje);
        // Both buffers are sized to the model's bone count and allocated once.
        this.wynik = new Poza(model.kosci());
        this.tmp = new Poza(model.kosci());
    }

    public ModelBb model() { return model; }

    public void dodaj(String stan, Animacja a) { animacje.putIfAbsent(stan, a); }

    public boolean ma(String stan) { return animacje.containsKey(stan); }

    /** Jednorazowe odtworzenie animacji. Restart jeśli już gra. */
    public void wyzwol(String stan) {
        Animacja a = animacje.get(stan);
        if (a == null) return;
        // A repeat trigger only resets t, so the next krok also replays the fade-in.
        for (Jednorazowa j : jednorazowe) if (j.stan.equals(stan)) { j.t = 0; return; }
        jednorazowe.add(new Jednorazowa(stan, a));
    }

    public boolean gra(String stan) {
        for (Jednorazowa j : jednorazowe) if (j.stan.equals(stan)) return true;
        return false;
    }

    /**
     * Krok animacji.
     * @param dt sekundy
     * @param stan stan "docelowy" (np. bieg/stój) lub null
     * @param tempo szybkość czasu stanu docelowego
     */
    public void krok(float dt, String stan, float tempo) {
        czasZycia += dt;
        // współczynnik gładkości zależny od realnego dt
        float alpha = 1f - (float) Math.exp(-dt / PRZENIKANIE);

        // dodaj stan docelowy jeśli nowy
        if (stan != null && animacje.containsKey(stan) && !stany.contains(stan)) {
            // A new target starts at weight 0 and fades in.
            stany.add(stan); wagi.add(0f); czasy.add(0f);
        }
        // aktualizuj wagi, usuń wygaszone stany
        for (int i = stany.size() - 1; i >= 0; i--) {
            // Iterates backwards so that removals do not shift indices not yet visited.
            boolean ten = stany.get(i).equals(stan);
            // alpha depends on dt, so the rate is frame-rate independent. At dt = 0.05, alpha ≈
            // 0.426, so a new target goes from 0 to 0.426, then to 0.671.
            float w = wagi.get(i) + ((ten ? 1f : 0f) - wagi.get(i)) * alpha;
            // The target state is never removed, however small its weight.
            if (!ten && w < 0.005f) {
                stany.remove(i); wagi.remove(i); czasy.remove(i);
            } else {
                wagi.set(i, w);
                // Only the target state runs at tempo. Fading states keep advancing at normal
                // speed.
                czasy.set(i, czasy.get(i) + dt * (ten ? tempo : 1f));
            }
        }
        // jednorazowe
        for (int i = jednorazowe.size() - 1; i >= 0; i--) {
            Jednorazowa j = jednorazowe.get(i);
            j.t += dt;
            // A 0.05 s floor keeps the fade-out arithmetic sane for zero-length animations.
            float dl = Math.max(0.05f, j.a.dlugosc);
            // HOLD one-shots are never removed here and keep full fade-out weight.
            if (j.t >= dl + ZEJSCIE && j.a.petla != Animacja.Petla.HOLD) {
                jednorazowe.remove(i); continue;
            }
            // Linear fade-in: at t = 0.04, wee = 0.5.
            float wee = Math.min(1f, j.t / WEJSCIE);
            float wyj = j.a.petla == Animacja.Petla.HOLD
                    ? 1f : Math.min(1f, Math.max(0f, (dl + ZEJSCIE - j.t) / ZEJSCIE));
            j.waga = wee * wyj;
        }
    }

    /** Wynikowa poza bieżącego stanu (nie mutować). */
    public Poza poza() {
        // baza: blend wag stanów
        float suma = 0;
        for (float w : wagi) suma += w;
        // A near-zero total weight means no state contributes, so the result is the rest pose.
        if (suma < 0.0001f) {
            wynik.zeruj();
        } else {
            wynik.wyczysc();
            // If the weights sum to 0.7, the rest pose fills the missing 0.3. This keeps the
            // accumulated scale at 1 instead of shrinking.
            float reszta = Math.max(0f, 1f - suma);
            if (reszta > 0f) {            // spoczynek między animacjami
                tmp.zeruj();
                wynik.dodaj(tmp, reszta);
            }
            // Only a total above 1 is normalised. For example, 0.8 + 0.6 = 1.4, so each weight is
            // divided by 1.4.
            float norma = Math.max(1f, suma);
            for (int i = 0; i < stany.size(); i++) {
                Animacja a = animacje.get(stany.get(i));
                tmp.zeruj();
                // Each state is sampled at its own local time.
                a.probka(a.czas(czasy.get(i)), tmp, czasZycia);
                wynik.dodaj(tmp, wagi.get(i) / norma);
            }
        }
        // jednorazowe: nakładanie przez maskę kości
        for (Jednorazowa j : jednorazowe) {
            if (j.waga <= 0f) continue;
            // tmp starts as the current result, so the one-shot's sample is written over the
            // blended base.
            tmp.kopiuj(wynik); // baza = to co zostało
            j.a.probka(j.a.czas(j.t), tmp, czasZycia);
            for (int k = 0; k < model.kosci(); k++) {
                // Only bones the animation moves are pulled, by the current ramp weight. Later
                // one-shots lerp over earlier ones.
                if (j.a.rusza(k)) wynik.wKierunku(tmp, k, j.waga);
            }
        }
        // Always the same instance, overwritten by the next call.
        return wynik;
    }
}
