/*
 * Simplifies a polyline of double [x,z] points into block coordinates with at most max points.
 * Ramer–Douglas–Peucker marks the points to keep, kreska raises the tolerance until the kept count
 * fits, then floors survivors to blocks and drops consecutive repeats.
 */
package pl.talmelix.mapa;

import java.util.ArrayList;
import java.util.List;

/** Upraszcza łamaną do najwyżej max punktów.
 *  Algorytm: Ramer-Douglas-Peucker — zostawia punkt tylko tam, gdzie zbacza od linii ponad tolerancję. */
public final class Uproszczenie {
    private Uproszczenie() {}

    /** @return [x,z,x,z,...] zaokrąglone w dół do bloku, bez powtórzeń kolejnych punktów. */
    public static int[] kreska(List<double[]> punkty, double tolerancja, int max) {
        if (punkty.size() < 2) return new int[0];
        // Tolerance is at least 0.5 blocks. Example: tolerance 0.2, max 30, 40 kept points retries
        // at 0.75, then 1.125, until 30 or fewer remain.
        double t = Math.max(0.5, tolerancja);
        // zaczynamy od podanej tolerancji; gdy wciąż jest za dużo punktów, luzujemy
        List<double[]> wynik;
        while (true) {
            boolean[] zostaw = new boolean[punkty.size()];
            // Both endpoints are always kept; rdp marks only interior points.
            zostaw[punkty.size() - 1] = true;
            zostaw[0] = true;
            rdp(punkty, 0, punkty.size() - 1, t, zostaw);

            wynik = new ArrayList<>();
            for (int i = 0; i < punkty.size(); i++) if (zostaw[i]) wynik.add(punkty.get(i));
            if (wynik.size() <= max) break;
            t *= 1.5; // ruszamy dalej TYLKO, gdybyśmy przekroczyli limit
        }

        // zaokrąglij do bloków
        List<Integer> p = new ArrayList<>();
        for (double[] q : wynik) {
            int x = (int) Math.floor(q[0]), z = (int) Math.floor(q[1]);
            int n = p.size();
            // Flooring can put neighbouring kept points in one block; dropping such repeats can
            // leave fewer points than were kept.
            if (n >= 2 && p.get(n - 2) == x && p.get(n - 1) == z) continue; // ten sam blok co poprzedni
            p.add(x);
            p.add(z);
        }
        int[] tab = new int[p.size()];
        for (int i = 0; i < tab.length; i++) tab[i] = p.get(i);
        return tab;
    }

    private static void rdp(List<double[]> p, int a, int b, double t, boolean[] zostaw) {
        if (b <= a + 1) return;
        double ax = p.get(a)[0], az = p.get(a)[1], bx = p.get(b)[0], bz = p.get(b)[1];
        double dx = bx - ax, dz = bz - az, dl = Math.hypot(dx, dz);
        int naj = -1;
        double max = t;
        for (int i = a + 1; i < b; i++) {
            double px = p.get(i)[0], pz = p.get(i)[1];
            // Perpendicular distance from point i to the line through a and b, or plain distance
            // to a when they coincide. Example: a=(0,0), b=(10,0), point (5,2) gives |0*5 - 10*2 +
            // 10*0 - 0*0| / 10 = 2.
            double d = dl == 0 ? Math.hypot(px - ax, pz - az)
                    : Math.abs(dz * px - dx * pz + bx * az - bz * ax) / dl;
            if (d > max) { max = d; naj = i; }
        }
        // The farthest point beyond t is kept and both halves split recursively; if none exceeds t
        // the segment collapses to its endpoints.
        if (naj < 0) return;
        zostaw[naj] = true;
        rdp(p, a, naj, t, zostaw);
        rdp(p, naj, b, t, zostaw);
    }
}
