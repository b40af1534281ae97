/*
 * Turns one animation's JSON into per-bone keyframe channels and samples them into a Poza. z
 * assigns each bone animator to a bone index through the UUID map, falling back to the name map.
 * It collects rotation, position and scale keyframes, merges them time-sorted per bone, and takes
 * the length from "length" or the last keyframe. Every axis value is a Molang.Wyrazenie evaluated
 * at sampling time with a Molang.Kontekst, so values can change over time. The caller maps running
 * time through czas; probka then writes each moved channel into the pose at offset bone*3. It
 * either holds one keyframe's value or interpolates linearly, with Catmull-Rom or with Bezier.
 */
package pl.talmelix.animacje;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Animacja kości: kanały klatek kluczowych (obrót / pozycja / skala) per kość,
 * próbkowane w danym czasie z interpolacją (linear/catmullrom/step/bezier),
 * a wartości klatek liczone przez Molang.
 */
public final class Animacja {

    /** Tryb zapętlenia — z pola "loop" animacji. */
    public enum Petla { LOOP, ONCE, HOLD }

    /** Typ interpolacji między klatkami — z pola "interpolation" keyframe'a. */
    enum Interpolacja { LINEAR, CATMULLROM, STEP, BEZIER }

    /** Jeden keyframe: czas + dwa wyrazenia Molanga (przed/po) per X,Y,Z + parametry bezier. */
    record Klatka(float czas, Molang.Wyrazenie[] przed, Molang.Wyrazenie[] po, boolean dwaPunkty,
                  Interpolacja interpolacja, float[] lewyCzas, float[] lewaWartosc,
                  float[] prawyCzas, float[] prawaWartosc) {}

    /** Kanały jednej kości (obrót / pozycja / skala), czasowo posortowane; null = kanał nie rusza. */
    record Kanaly(Klatka[] obrot, Klatka[] pozycja, Klatka[] skala) {}

    public final String nazwa;
    /**
     * Only "loop" and "hold" are recognised; a missing or unknown value gives ONCE.
     */
    public final Petla petla;
    /** Długość w sekundach = z pola "length" animacji, a gdy brak lub niedodatnie — czas
     *  ostatniego keyframe'a. */
    public final float dlugosc;

    /** kanały per kość indeksem z modelu; null dla kości bez animacji */
    final Kanaly[] kosci;

    private Animacja(String nazwa, Petla petla, float dlugosc, Kanaly[] kosci) {
        this.nazwa = nazwa;
        this.petla = petla;
        this.dlugosc = dlugosc;
        this.kosci = kosci;
    }

    /** Czy kość jest ruszana przez tę animację. */
    public boolean rusza(int kosc) { return kosci[kosc] != null; }

    /**
     * Parsuje jeden obiekt animacji. Animatory mapowane na indeksy kości po UUID,
     * a gdy brak — po nazwie. Animatory inne niż bone — pomijane.
     */
    static Animacja z(JsonObject animacja, Map<String, Integer> poUuid,
                      Map<String, Integer> poNazwie, int ileKosci) {
        // An animation without a name gets "?".
        String nazwa = animacja.has("name") ? animacja.get("name").getAsString() : "?";
        Petla petla = switch (animacja.has("loop") ? animacja.get("loop").getAsString() : "once") {
            case "loop" -> Petla.LOOP;
            case "hold" -> Petla.HOLD;
            default -> Petla.ONCE;
        };
        // Sized to ileKosci, so every index taken from poUuid or poNazwie must be below it or the
        // assignment throws.
        Kanaly[] kosci = new Kanaly[ileKosci];
        float koniec = 0f;

        // With no animators object every bone stays null, and the length comes from "length"
        // alone, or 0.
        var animators = animacja.has("animators") && animacja.get("animators").isJsonObject()
                ? animacja.getAsJsonObject("animators") : null;
        if (animators != null) {
            for (var e : animators.entrySet()) {
                JsonObject an = e.getValue().getAsJsonObject();
                // An animator with no "type" is treated as a bone.
                if (an.has("type") && !"bone".equals(an.get("type").getAsString())) continue;
                // dopasowanie do kości: po UUID, a po nazwie tylko gdy brak wiązania
                Integer kosc = poUuid.get(e.getKey());
                if (kosc == null && an.has("name")) kosc = poNazwie.get(an.get("name").getAsString());
                if (kosc == null || !an.has("keyframes")) continue;

                List<Klatka> obr = new ArrayList<>(), poz = new ArrayList<>(), skl = new ArrayList<>();
                for (JsonElement ke : an.getAsJsonArray("keyframes")) {
                    JsonObject k = ke.getAsJsonObject();
                    String kanal = k.has("channel") ? k.get("channel").getAsString() : "";
                    // Keyframes on any other channel, or without data_points, are skipped.
                    List<Klatka> cel = switch (kanal) {
                        case "rotation" -> obr; case "position" -> poz; case "scale" -> skl; default -> null;
                    };
                    if (cel == null || !k.has("data_points")) continue;
                    // A missing axis defaults to 1 for scale, which leaves the size unchanged, and
                    // to 0 for rotation and position.
                    Klatka kl = klatka(k, "scale".equals(kanal) ? 1f : 0f);
                    cel.add(kl);
                    // koniec tracks the latest keyframe time across all bones and channels; for
                    // example, last keyframes at 0.5 and 1.25 give 1.25.
                    koniec = Math.max(koniec, kl.czas());
                }
                // dwa animatory na tę samą kość — klatki scalone
                Kanaly prev = kosci[kosc];
                // Merging with the previous Kanaly keeps channels from an earlier animator on the
                // same bone instead of replacing them.
                kosci[kosc] = new Kanaly(polacz(prev == null ? null : prev.obrot(), obr),
                        polacz(prev == null ? null : prev.pozycja(), poz),
                        polacz(prev == null ? null : prev.skala(), skl));
            }
        }
        // „length” jeśli dodatnie, inaczej czas ostatniej klatki
        float dl = animacja.has("length") ? animacja.get("length").getAsFloat() : 0f;
        // For example, "length" 2.0 gives 2.0, while a missing or zero length with a last keyframe
        // at 1.25 gives 1.25.
        return new Animacja(nazwa, petla, dl > 0f ? dl : koniec, kosci);
    }

    /** Scala klatki do już istniejących, posortowane czasowo. */
    private static Klatka[] polacz(Klatka[] stare, List<Klatka> nowe) {
        // New keyframes come first and List.sort is stable, so at equal times new ones precede
        // older ones. An empty result returns null, so the channel counts as not moved.
        List<Klatka> l = new ArrayList<>(nowe);
        if (stare != null) l.addAll(List.of(stare));
        if (l.isEmpty()) return null;
        l.sort(Comparator.comparingDouble(Klatka::czas));
        return l.toArray(Klatka[]::new);
    }

    /** Parsuje jeden keyframe: punkty przed/po, interpolacja i parametry beziera. */
    private static Klatka klatka(JsonObject k, float domyslna) {
        JsonArray dp = k.getAsJsonArray("data_points");
        // With no data points, przed takes the default on every axis.
        Molang.Wyrazenie[] przed = punkt(dp.size() > 0 ? dp.get(0).getAsJsonObject() : null, domyslna);
        // jeden punkt = przed i po takie same
        Molang.Wyrazenie[] po = dp.size() > 1 ? punkt(dp.get(1).getAsJsonObject(), domyslna) : przed;
        // nieznany typ = jak linear
        Interpolacja interpolacja = switch (k.has("interpolation")
                ? k.get("interpolation").getAsString() : "linear") {
            case "catmullrom" -> Interpolacja.CATMULLROM;
            case "step" -> Interpolacja.STEP;
            case "bezier" -> Interpolacja.BEZIER;
            default -> Interpolacja.LINEAR;
        };
        // dwaPunkty is true only with two data points; it later stops Catmull-Rom from reaching
        // past that keyframe. A missing time is 0. Missing Bezier fields default to handle times
        // of -0.1 and 0.1 and value offsets of 0.
        return new Klatka(k.has("time") ? k.get("time").getAsFloat() : 0f, przed, po, dp.size() > 1,
                interpolacja,
                trzy(k, "bezier_left_time", -0.1f), trzy(k, "bezier_left_value", 0f),
                trzy(k, "bezier_right_time", 0.1f), trzy(k, "bezier_right_value", 0f));
    }

    /** pole bezier z JSON na 3 osie, brak/nie-tablica => domyślne. */
    private static float[] trzy(JsonObject k, String pole, float domyslna) {
        // Extra array elements are ignored, and a shorter array leaves the remaining axes at the
        // default.
        float[] t = {domyslna, domyslna, domyslna};
        if (k.has(pole) && k.get(pole).isJsonArray()) {
            JsonArray tablica = k.getAsJsonArray(pole);
            for (int i = 0; i < 3 && i < tablica.size(); i++) t[i] = tablica.get(i).getAsFloat();
        }
        return t;
    }

    /** punkt keyframe’a: każda oś null => domyślna; liczba => stała; string => Molang.parsuj. */
    private static Molang.Wyrazenie[] punkt(JsonObject p, float domyslna) {
        Molang.Wyrazenie[] w = new Molang.Wyrazenie[3];
        String[] osie = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) {
            JsonElement e = p == null ? null : p.get(osie[i]);
            // Constant expressions ignore the context; a number is kept as a double.
            if (e == null || e.isJsonNull()) w[i] = k -> domyslna;
            else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                final double s = e.getAsDouble(); w[i] = k -> s;
            } else {
                String t = e.getAsString();
                // A blank string falls back to the default; any other string is handed to
                // Molang.parsuj.
                w[i] = t.isBlank() ? (k -> domyslna) : Molang.parsuj(t);
            }
        }
        return w;
    }

    /** Efektywny czas próbkowania: LOOP zawija po długości, reszta obcina. */
    public float czas(float t) {
        // A zero or negative length always samples at 0.
        if (dlugosc <= 0) return 0;
        // With length 2 and t = 5.5, LOOP gives 1.5 while ONCE and HOLD give 2. Java's % keeps the
        // sign, so a negative t under LOOP stays negative.
        return petla == Petla.LOOP ? t % dlugosc : Math.min(t, dlugosc);
    }

    /** Próbkuje animację w danym czasie i zapisuje wynik do pozy dla ruszanych kanałów.
     *  {@code czasZycia} — przekazywany do kontekstu Molanga. */
    public void probka(float czas, Poza poza, double czasZycia) {
        // One context is shared by every bone and channel in this sample.
        Molang.Kontekst k = new Molang.Kontekst(czas, czasZycia);
        // Each bone owns three consecutive slots (x, y, z) in poza's arrays, starting at i*3.
        for (int i = 0; i < kosci.length; i++) {
            Kanaly c = kosci[i];
            if (c == null) continue;
            if (c.obrot() != null) wartosc(c.obrot(), czas, k, poza.obrot, i * 3);
            if (c.pozycja() != null) wartosc(c.pozycja(), czas, k, poza.pozycja, i * 3);
            if (c.skala() != null) wartosc(c.skala(), czas, k, poza.skala, i * 3);
        }
    }

    /** Wylicza wartość kanału (3 osie) w czasie t i zapisuje ją do cel od indeksu o. */
    private static void wartosc(Klatka[] kl, float t, Molang.Kontekst k, float[] cel, int o) {
        // The tolerance is 1/1200 s. A time this close to a keyframe takes that keyframe's value
        // instead of interpolating.
        final float EPS = 1f / 1200f; // łapiemy „czas == klatka” z tolerancją
        Klatka przed = null, po = null;
        int iPrzed = -1;
        // Because keyframes are sorted, przed ends as the last keyframe strictly before t and po
        // as the first at or after it; with times 0, 1, 2 and t = 1.5, przed is 1 at index 1 and
        // po is 2.
        for (int i = 0; i < kl.length; i++) {
            if (kl[i].czas() < t) { przed = kl[i]; iPrzed = i; }
            else if (po == null) po = kl[i];
        }
        Klatka jedna = null;
        boolean poPrzed = false;
        // Cases in order: a near match on przed uses its "after" values, and a near match on po
        // uses its "before" values. STEP holds przed's "after" values. Past the last keyframe the
        // last value is held, and before the first keyframe the first one's "before" values are
        // used.
        if (przed != null && Math.abs(przed.czas() - t) < EPS) { jedna = przed; poPrzed = true; }
        else if (po != null && Math.abs(po.czas() - t) < EPS) jedna = po;
        else if (przed != null && przed.interpolacja() == Interpolacja.STEP) { jedna = przed; poPrzed = true; }
        else if (przed != null && po == null) { jedna = przed; poPrzed = true; }   // po ostatniej: trzyma wartość
        else if (po != null && przed == null) jedna = po;                          // przed pierwszą
        if (jedna != null) {
            // stała wartość jednej klatki
            Molang.Wyrazenie[] w = poPrzed ? jedna.po() : jedna.przed();
            for (int osa = 0; osa < 3; osa++) cel[o + osa] = (float) w[osa].licz(k);
            return;
        }
        if (przed == null) return;        // przed pierwszą — obsłużone wyżej, ale niech będzie

        // między keyframe’ami — interpolacja: Catmull-Rom, bezier lub zwykła liniowa
        float alfa = (t - przed.czas()) / Math.max(1e-6f, po.czas() - przed.czas());
        // alfa is the fraction between the two keyframes; przed at 1, po at 2 and t = 1.5 give
        // 0.5. The 1e-6 floor avoids dividing by zero for equal times.
        for (int osa = 0; osa < 3; osa++) {
            // The segment runs from przed's "after" value to po's "before" value, so a two-point
            // keyframe can jump at its own time.
            double v0 = przed.po()[osa].licz(k);
            double v1 = po.przed()[osa].licz(k);
            double v;
            // Catmull-Rom applies if either end uses it, and it takes precedence over Bezier and
            // linear.
            if (przed.interpolacja() == Interpolacja.CATMULLROM || po.interpolacja() == Interpolacja.CATMULLROM) {
                Klatka pp = iPrzed > 0 ? kl[iPrzed - 1] : null;
                Klatka nn = iPrzed + 2 < kl.length ? kl[iPrzed + 2] : null;
                // Outer neighbours shape the tangents. A missing neighbour, or a two-point
                // keyframe at that end, substitutes the segment's own endpoint value.
                double p0 = (pp == null || przed.dwaPunkty()) ? v0 : pp.po()[osa].licz(k);
                double p3 = (nn == null || po.dwaPunkty()) ? v1 : nn.przed()[osa].licz(k);
                v = catmullRom(alfa, p0, v0, v1, p3);
            } else if (przed.interpolacja() == Interpolacja.BEZIER || po.interpolacja() == Interpolacja.BEZIER) {
                // uchwyty: bezier_right_* klatki przed i bezier_left_* klatki po,
                // czasy uchwytów przycięte do przedziału między klatkami
                float dt = po.czas() - przed.czas();
                // Handle times are clamped to the segment: przed's right handle to [0, dt] and
                // po's left handle to [-dt, 0]. With the defaults and dt = 1, the handles sit at
                // przed+0.1 and po-0.1 with values v0 and v1.
                v = bezier(przed.czas() + alfa * dt, przed.czas(), v0,
                        przed.czas() + Math.max(0, Math.min(dt, przed.prawyCzas()[osa])),
                        v0 + przed.prawaWartosc()[osa],
                        po.czas() + Math.max(-dt, Math.min(0, po.lewyCzas()[osa])),
                        v1 + po.lewaWartosc()[osa],
                        po.czas(), v1);
            } else {
                // Linear: v0 = 0, v1 = 10 and alfa = 0.5 give 5.
                v = v0 + (v1 - v0) * alfa;
            }
            cel[o + osa] = (float) v;
        }
    }

    /**
     * Catmull-Rom w postaci wielomianowej między p1 i p2 (t w [0,1]);
     * p0/p3 = wartości sąsiadów.
     */
    static double catmullRom(double t, double p0, double p1, double p2, double p3) {
        // Each tangent is half the difference between the neighbours on either side of that
        // endpoint.
        double v0 = (p2 - p0) * 0.5;
        double v1 = (p3 - p1) * 0.5;
        double t2 = t * t, t3 = t * t2;
        // At t = 0 this gives p1, and at t = 1 the terms sum to p2, so the curve passes through
        // both endpoints.
        return (2 * p1 - 2 * p2 + v0 + v1) * t3 + (-3 * p1 + 3 * p2 - 2 * v0 - v1) * t2 + v0 * t + p1;
    }

    /** Sześcienny bezier o punktach (x0,y0)..(x3,y3): parametr szukany bisekcją tak, by x(s) = x,
     *  zwraca y(s). */
    static double bezier(double x, double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        // 30 halvings narrow s to about 1e-9 of the unit interval. A target x outside [x0, x3]
        // pushes s to the nearest end.
        double lo = 0, hi = 1, s = 0.5;
        for (int i = 0; i < 30; i++) {
            s = (lo + hi) / 2;
            double u = 1 - s;
            double bx = u*u*u*x0 + 3*u*u*s*x1 + 3*u*s*s*x2 + s*s*s*x3;
            // Each step keeps the half on whichever side of s the target x falls, treating x as
            // rising with s.
            if (bx < x) lo = s; else hi = s;
        }
        double u = 1 - s;
        // The Bezier y at the found parameter is the value returned for the requested time x.
        return u*u*u*y0 + 3*u*u*s*y1 + 3*u*s*s*y2 + s*s*s*y3;
    }
}
