/*
 * Six color themes, each made of three ARGB colors that kolor blends into a repeating cycle a, b,
 * c, then back to a. A position along the text plus a time phase from dryf pick the point in that
 * cycle, and miesz does the per-channel blend.
 */
package pl.talmelix.muzyka;

import pl.talmelix.Jezyk;

public enum Motyw {
    // kolory ARGB, przechodzące kolejno a → b → c → a
    FIOLET(0xFFFF5FBF, 0xFFC08CFF, 0xFF7C6CFF),
    TALMELIX(0xFFF2C94C, 0xFFFFF1C2, 0xFFE0A030),
    OCEAN(0xFF5EF0FF, 0xFF6FA8FF, 0xFF9A7CFF),
    ZACHOD(0xFFFFC46B, 0xFFFF7A6B, 0xFFFF4F9A),
    MIETA(0xFF8CFFC7, 0xFF4FE3D6, 0xFF6FB8FF),
    BIEL(0xFFFFFFFF, 0xFFC9D2E3, 0xFFFFFFFF);

    public final int a, b, c;

    Motyw(int a, int b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public String nazwa() { return Jezyk.t("muz.motyw." + name()); }

    /**
     * Matches the constant name exactly; unknown names and null fall back to FIOLET.
     */
    public static Motyw zNazwy(String n) {
        for (Motyw m : values()) if (m.name().equals(n)) return m;
        return FIOLET;
    }

    /** Kolor na pozycji `pos` (0..1 po szerokości tekstu), przesuwany o `faza`. */
    public int kolor(float pos, float faza) {
        // Wrapping with floor also handles negatives, and the result is stretched to 0..3 to pick
        // a segment. For example, pos 0 with faza 0.3 wraps to 0.7, which becomes 2.1, a blend
        // from c toward a at 0.1.
        float u = (pos * 0.9F - faza);
        u -= (float) Math.floor(u);
        u *= 3.0F;
        if (u < 1) return miesz(a, b, u);
        if (u < 2) return miesz(b, c, u - 1);
        return miesz(c, a, u - 2);
    }

    /** Faza dryfu motywu: 0..1, powtarzana co `okres` ms. */
    public static float dryf(long teraz, long okres) {
        // okres must not be zero, because a long remainder by zero throws. With teraz 10000 and
        // okres 9000 the result is about 0.11.
        return (teraz % okres) / (float) okres;
    }

    public static int miesz(int k1, int k2, float t) {
        t = Math.max(0, Math.min(1, t));
        // The unsigned shift keeps alpha positive, and each channel is blended and rounded on its
        // own: 0 to 255 at t 0.5 gives 128.
        int a1 = k1 >>> 24, r1 = (k1 >> 16) & 0xff, g1 = (k1 >> 8) & 0xff, b1 = k1 & 0xff;
        int a2 = k2 >>> 24, r2 = (k2 >> 16) & 0xff, g2 = (k2 >> 8) & 0xff, b2 = k2 & 0xff;
        return Math.round(a1 + (a2 - a1) * t) << 24
                | Math.round(r1 + (r2 - r1) * t) << 16
                | Math.round(g1 + (g2 - g1) * t) << 8
                | Math.round(b1 + (b2 - b1) * t);
    }
}
