/*
 * Draws an animated sky preview into the rectangle x, y, w, h at overall opacity a, using only
 * gradient fills, plain fills and two tinted textures. rysuj draws one scene per Niebo.Styl and
 * then always adds a ground band and a fog band around the horizon. Helpers build every scene:
 * niebo for the two-band background, gwiazdy for twinkling stars, zorza for curtain bands, meteor,
 * blask for a soft glow stretched to an ellipse, and tarcza for a disc. Positions come from frac
 * of index multiples, so the layout stays the same from frame to frame and only terms involving
 * the time t move it; no state is kept between calls.
 */
package pl.talmelix.atmosfera;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import pl.talmelix.TalmelixClient;

/**
 * Podgląd nieba w kreatorze, rysowany gradientami i teksturami GUI.
 * Animacja liczy się z czasu systemowego.
 */
public final class PodgladNieba {

    private PodgladNieba() {}

    private static final Identifier POSWIATA = TalmelixClient.id("textures/gui/wiz/poswiata.png");
    private static final Identifier TARCZA = TalmelixClient.id("textures/gui/wiz/tarcza.png");

    public static void rysuj(GuiGraphicsExtractor g, Niebo.Styl st, float x, float y, float w, float h, float a) {
        // Time in seconds, wrapped every 3,600,000 ms; at the wrap t drops back near 0 and moving
        // elements jump, e.g. 3,600,500 ms gives t = 0.5.
        double t = (System.currentTimeMillis() % 3_600_000L) / 1000.0; // zapętla się co godzinę
        // With y = 10 and h = 100 the horizon sits at 84; everything below it becomes ground.
        float hy = y + h * 0.74F; // linia horyzontu nad ziemią

        switch (st) {
            case ZORZA -> {
                niebo(g, x, y, w, hy, a, 0x040A1A, 0x0C2640, 0x1E5868);
                gwiazdy(g, x, y, w, hy, 60, t, 3, 0xFFFFFF, a);
                // Two passes with different speed, height, opacity and faza keep the bands from
                // lining up.
                zorza(g, x, hy, w, h * 0.55F, t * 1.3, a, 0x9CFFC8, 0x3A6CFF, 1);
                zorza(g, x, hy, w, h * 0.4F, t * 1.1 + 9, a * 0.7F, 0x8CFFB0, 0x6A4CFF, 2);
            }
            case MGLAWICA -> {
                niebo(g, x, y, w, hy, a, 0x0A0618, 0x1E0C38, 0x4A1C62);
                // kolorowe obłoki mgławicy
                int[] kol = {0xFF5CC8, 0x8A4CFF, 0x4C7CFF};
                // Nine clouds drift right at 0.01 per second, wrapped by frac, and each one's
                // opacity swings between 0.25a and 0.55a with its own phase i.
                for (int i = 0; i < 9; i++) {
                    float px = x + w * (0.1F + 0.85F * frac(i * 0.618F + (float) t * 0.01F));
                    float py = y + h * (0.12F + 0.45F * frac(i * 0.37F));
                    float r = w * (0.12F + 0.1F * frac(i * 0.71F));
                    blask(g, px, py, r, r * 0.8F, kol[i % 3], a * (0.4F + 0.15F * (float) Math.sin(t * 0.4 + i)));
                }
                gwiazdy(g, x, y, w, hy, 80, t, 5, 0xFFFFFF, a);
            }
            case CZARNA_DZIURA -> {
                niebo(g, x, y, w, hy, a, 0x07041A, 0x1A0C3A, 0x4A247A);
                gwiazdy(g, x, y, w, hy, 60, t, 7, 0xFFFFFF, a);
                float cx = x + w * 0.5F, cy = y + h * 0.36F;
                // All sizes scale from R. Drawing order matters: the black disc of radius R covers
                // the centre of the earlier disc of radius 1.15R, leaving a rim 0.15R wide, and
                // the last streak is drawn over the black disc.
                float R = h * 0.09F; // promień "cienia"
                // szeroka poświata w tle
                blask(g, cx, cy, R * 6f, R * 6f, 0x7A4CFF, a * 0.55F);
                // pionowe smugi światła nad i pod rdzeniem
                g.fillGradient(r(cx - R * 0.12f), r(cy - R * 6f), r(cx + R * 0.12f), r(cy), argb(0f, 0xC0A0FF), argb(a * 0.6f, 0xD8C0FF));
                g.fillGradient(r(cx - R * 0.12f), r(cy), r(cx + R * 0.12f), r(cy + R * 6f), argb(a * 0.6f, 0xD8C0FF), argb(0f, 0xC0A0FF));
                // pulsujący pierścień akrecji za cieniem
                float wir = 0.85F + 0.15F * (float) Math.sin(t * 2.0);
                blask(g, cx, cy, R * 4.2f, R * 1.25f, 0xD090FF, a * 0.8F * wir);
                // jasny środek pierścienia i obwódka wokół cienia
                blask(g, cx, cy, R * 2.8f, R * 0.7f, 0xFFE6B8, a * 0.9F);
                tarcza(g, cx, cy, R * 1.15f, 0xFFF4E8, a * 0.9F);
                // czarna tarcza cienia
                tarcza(g, cx, cy, R, 0x000000, a);
                // jasna smuga pierścienia przed cieniem
                blask(g, cx, cy + R * 0.45f, R * 2.6f, R * 0.35f, 0xFFF0D8, a * 0.7F * wir);
            }
            case METEORY -> {
                niebo(g, x, y, w, hy, a, 0x04081A, 0x0C1632, 0x223468);
                gwiazdy(g, x, y, w, hy, 90, t, 11, 0xFFFFFF, a);
                for (int i = 0; i < 4; i++) {
                    // Each meteor is offset by 0.37 of a cycle and one cycle lasts about 1.11 s. u
                    // is the progress through the cycle, and floor(cyk) changes every cycle, which
                    // moves ox to a new column. The opacity sin(PI u) is 0 at u = 0 and at u = 1
                    // and full at u = 0.5, so each meteor fades in and out.
                    double cyk = t * 0.9 + i * 0.37;
                    float u = (float) (cyk - Math.floor(cyk)); // postęp przelotu 0..1
                    float ox = x + w * frac(i * 0.43F + (float) Math.floor(cyk) * 0.29F);
                    float oy = y + h * (0.05F + 0.25F * frac(i * 0.61F));
                    meteor(g, ox + u * w * 0.35F, oy + u * h * 0.35F, w * 0.12F, a * (float) Math.sin(Math.PI * u));
                }
            }
            case SMUGI -> {
                niebo(g, x, y, w, hy, a, 0x050A1C, 0x0A1232, 0x1E2E5A);
                float cx = x + w * 0.5F, cy = y + h * 0.10F;
                // 46 trails circle a centre at 10% of the height. Each has radius rho, an arc
                // length dl between 0.5 and 1.5 rad, and a start angle that turns 0.25 rad/s. i %
                // 7 is checked first, so 0, 21 and 42 take the first colour.
                for (int i = 0; i < 46; i++) {
                    float rho = h * (0.08F + 0.85F * frac(i * 0.618F));
                    float th0 = frac(i * 0.37F) * 6.28F + (float) t * 0.25F;
                    float dl = 0.5F + frac(i * 0.29F);
                    int kol = i % 7 == 0 ? 0xFFD8A8 : (i % 3 == 0 ? 0xB8C8FF : 0xE8ECFF);
                    for (int j = 0; j < 16; j++) {
                        float k = j / 16f;
                        // j = 0 sits at the end of the arc (th0 - dl) with opacity 0, and opacity
                        // rises with k squared towards th0, so the moving end is brightest.
                        float th = th0 - dl * (1f - k);
                        float px = cx + (float) Math.cos(th) * rho;
                        float py = cy + (float) Math.sin(th) * rho * 0.9f;
                        // Only the horizon and the side edges are tested; points above y are
                        // drawn.
                        if (py > hy - 1f || px < x || px > x + w) {
                            continue;
                        }
                        g.fill(r(px), r(py), r(px) + 2, r(py) + 2, argb(a * 0.8F * k * k, kol));
                    }
                }
            }
            case ZACHOD -> {
                // This style skips niebo and uses three bands that break at 45% and 78% of the way
                // to the horizon; each band ends on the colour the next one starts with, so there
                // are no seams.
                g.fillGradient(r(x), r(y), r(x + w), r(y + (hy - y) * 0.45f), argb(a, 0x161640), argb(a, 0x6A3C9C));
                g.fillGradient(r(x), r(y + (hy - y) * 0.45f), r(x + w), r(y + (hy - y) * 0.78f), argb(a, 0x6A3C9C), argb(a, 0xE0508E));
                g.fillGradient(r(x), r(y + (hy - y) * 0.78f), r(x + w), r(hy), argb(a, 0xE0508E), argb(a, 0xFFB45A));
                // The sun sits 6% of the height above the horizon; its two glows are drawn before
                // the disc so the disc stays on top.
                float sx = x + w * 0.3F, sy = hy - h * 0.06F;
                blask(g, sx, sy, w * 0.45f, h * 0.35f, 0xFF8A4C, a * 0.55F);
                blask(g, sx, sy, w * 0.16f, w * 0.16f, 0xFFC070, a * 0.8F);
                tarcza(g, sx, sy, h * 0.07f, 0xFFF4D0, a);
                // smugi chmur
                for (int i = 0; i < 6; i++) {
                    // Clouds drift right by 0.012 of the width per second, wrapping at the edge.
                    float cx = x + w * frac(i * 0.31F + (float) t * 0.012F);
                    float cy = y + h * (0.35F + 0.25F * frac(i * 0.57F));
                    blask(g, cx, cy, w * 0.22f, h * 0.035f, i % 2 == 0 ? 0xFFB080 : 0xC05A8A, a * 0.75F);
                }
            }
            case KRWAWY -> {
                niebo(g, x, y, w, hy, a, 0x0A0204, 0x2E050A, 0x6A0E18);
                gwiazdy(g, x, y, w, hy, 30, t, 13, 0xFFB0A0, a * 0.5F);
                // wielki krwisty księżyc
                float mx = x + w * 0.62F, my = y + h * 0.32F, R = h * 0.13F;
                // puls swings between 0.7 and 1.0 and dims both glows together.
                float puls = 0.85F + 0.15F * (float) Math.sin(t * 0.6);
                blask(g, mx, my, R * 5f, R * 5f, 0xFF2030, a * 0.5F * puls);
                blask(g, mx, my, R * 2f, R * 2f, 0xFF4A3A, a * 0.6F * puls);
                tarcza(g, mx, my, R, 0xC8302A, a);
                blask(g, mx - R * 0.3f, my - R * 0.3f, R * 0.9f, R * 0.9f, 0xFF8A70, a * 0.55F);
            }
            case PROMIENIE -> {
                niebo(g, x, y, w, hy, a, 0x080418, 0x1A0A34, 0x46186E);
                gwiazdy(g, x, y, w, hy, 50, t, 17, 0xFFFFFF, a);
                for (int i = 0; i < 9; i++) {
                    float bx = x + w * frac(i * 0.37F + (float) t * 0.01F);
                    float bw = 2f + 4f * frac(i * 0.53F);
                    float top = y + h * (0.05F + 0.3F * frac(i * 0.71F));
                    // The squared sine ranges over 0..1, which gives 0.45..1.0; squaring keeps
                    // beams dim for longer and makes their peaks short.
                    float puls = 0.45F + 0.55F * (float) Math.pow(0.5 + 0.5 * Math.sin(t * 0.7 + i), 2);
                    // Beam width is 2..6 px, fading from transparent at the top to brightest at
                    // the horizon.
                    g.fillGradient(r(bx - bw / 2), r(top), r(bx + bw / 2), r(hy), argb(0f, 0x9A5CFF), argb(a * 0.75F * puls, 0xF0D8FF));
                }
            }
            // Used for every style not matched above.
            default -> {
                // galaktyka z planetą
                niebo(g, x, y, w, hy, a, 0x120A2E, 0x6A34C0, 0xF090F0);
                gwiazdy(g, x, y, w, hy, 60, t, 19, 0xFFFFFF, a);
                // fale nebuli — kolorowe smugi
                zorza(g, x, hy, w, h * 0.42F, t, a, 0xFF7CF0, 0x5A5CFF, 3);
                // planeta
                float px = x + w * 0.72F, py = y + h * 0.30F, R = h * 0.12F;
                blask(g, px, py, R * 2.6f, R * 2.6f, 0xD8B8FF, a * 0.45F);
                blask(g, px, py, R * 2.4f, R * 0.5f, 0xEADCFF, a * 0.7F);
                tarcza(g, px, py, R, 0xB49AE0, a);
                blask(g, px - R * 0.35f, py - R * 0.35f, R * 0.9f, R * 0.9f, 0xF4ECFF, a * 0.6F);
                blask(g, px, py + R * 0.2f, R * 2.2f, R * 0.32f, 0xEADCFF, a * 0.55F);
            }
        }

        // odcień mgły przy horyzoncie zależny od stylu
        int mgla = switch (st) {
            case ZORZA -> 0x2C7078;
            case ZACHOD -> 0xF29068;
            case KRWAWY -> 0x6A1820;
            case METEORY, SMUGI -> 0x34488A;
            default -> 0xA060D0;
        };
        // The ground is filled first so the fog bands that follow overlap it. Fog fades in over 8%
        // of the height above the horizon, peaks at 0.85a, and fades out over 10% below it.
        g.fill(r(x), r(hy), r(x + w), r(y + h), argb(a, 0x0B0D12));
        g.fillGradient(r(x), r(hy - h * 0.08f), r(x + w), r(hy), argb(0f, mgla), argb(a * 0.85F, mgla));
        g.fillGradient(r(x), r(hy), r(x + w), r(hy + h * 0.10f), argb(a * 0.85F, mgla), argb(0f, mgla));
    }

    // --- narzędzia rysowania --------------------------------------------------------

    private static void niebo(GuiGraphicsExtractor g, float x, float y, float w, float hy, float a,
                              int gora, int srodek, int dol) {
        // The middle colour sits at 55% of the way from the top to the horizon.
        float m = y + (hy - y) * 0.55F;
        g.fillGradient(r(x), r(y), r(x + w), r(m), argb(a, gora), argb(a, srodek));
        g.fillGradient(r(x), r(m), r(x + w), r(hy), argb(a, srodek), argb(a, dol));
    }

    private static void gwiazdy(GuiGraphicsExtractor g, float x, float y, float w, float hy, int ile,
                                double t, int ziarno, int kol, float a) {
        for (int i = 0; i < ile; i++) {
            // ziarno shifts the index sequence so each style gets a different but fixed layout;
            // the 0.92 factor keeps every star above the horizon.
            float px = x + w * frac(i * 0.754877F + ziarno * 0.1F);
            float py = y + (hy - y) * 0.92F * frac(i * 0.56984F + ziarno * 0.37F);
            // Brightness is 0.4..1.0, and each star has its own speed of 1.2..3.7 rad/s and its
            // own phase i.
            float migot = 0.4F + 0.6F * (float) (0.5 + 0.5 * Math.sin(t * (1.2 + frac(i * 0.31F) * 2.5) + i));
            int s = i % 9 == 0 ? 3 : 2;
            g.fill(r(px), r(py), r(px) + s, r(py) + s, argb(a * migot, kol));
            if (i % 9 == 0) {
                blask(g, px + 1, py + 1, 6, 6, kol, a * 0.5F * migot); // co dziewiąta gwiazda dostaje poświatę
            }
        }
    }

    /** Fala zorzy — szereg kreseczek z przygasającym dołem. */
    private static void zorza(GuiGraphicsExtractor g, float x, float hy, float w, float wys,
                              double t, float a, int dol, int gora, int faza) {
        // The band is built from columns 2 px wide. Column height varies between 0.10 and 1.0 of
        // wys. okno brings brightness to 0 at both ends, and jas ranges from 0.35 to 1.0 times
        // a·okno. The base bobs between 0 and 6 px above hy. Each column fades from the
        // transparent gora colour at the top to dol at the base; the caller passes dol first.
        for (int i = 0; i < w; i += 2) {
            float u = i / w;
            float xx = x + i;
            float okno = (float) Math.sin(Math.PI * u); // zanika przy brzegach
            float hh = wys * (0.55F + 0.30F * (float) Math.sin(u * 7f + t * 0.6 + faza)
                    + 0.15F * (float) Math.sin(u * 17f - t * 0.9));
            // poziome smugi jasności
            float smugi = 0.5F + 0.5F * (float) (Math.sin(u * 90f + t * 2.0 + faza) * Math.sin(u * 31f - t * 0.7));
            float jas = a * okno * (0.35F + 0.65F * smugi * smugi);
            float base = hy - 3 - 3 * (float) Math.sin(u * 5f + t * 0.4 + faza);
            g.fillGradient(r(xx), r(base - hh), r(xx + 2), r(base), argb(0f, gora), argb(jas * 0.85f, dol));
        }
    }

    /** Meteor — głowica z ogonem przygasającym za nią. */
    private static void meteor(GuiGraphicsExtractor g, float x, float y, float dl, float a) {
        // Twelve 2-px squares step back up-left by dl/12 each. Opacity falls as (1-k) squared, and
        // only the first square (j = 0) is drawn in the first colour.
        for (int j = 0; j < 12; j++) {
            float k = j / 12f;
            g.fill(r(x - dl * k), r(y - dl * k), r(x - dl * k) + 2, r(y - dl * k) + 2,
                    argb(a * (1f - k) * (1f - k), j == 0 ? 0xFFFFFF : 0xD8E4FF));
        }
        blask(g, x, y, 6, 6, 0xE8F0FF, a * 0.7F);
    }

    /** Rozmyta plama (miękkie odblaski/tło). */
    private static void blask(GuiGraphicsExtractor g, float cx, float cy, float rx, float ry, int kol, float a) {
        // The drawn size is also passed as the texture size, so the whole texture stretches across
        // the ellipse. The minimum of 1 stops a zero radius from giving an empty size.
        int w = Math.max(1, Math.round(rx * 2)), h = Math.max(1, Math.round(ry * 2));
        g.blit(RenderPipelines.GUI_TEXTURED, POSWIATA, Math.round(cx - rx), Math.round(cy - ry),
                0, 0, w, h, w, h, argb(a, kol));
    }

    /** Tarcza (księżyc, słońce, planeta). */
    private static void tarcza(GuiGraphicsExtractor g, float cx, float cy, float rr, int kol, float a) {
        // Same stretching as blask, always square, so the disc stays round.
        int s = Math.max(1, Math.round(rr * 2));
        g.blit(RenderPipelines.GUI_TEXTURED, TARCZA, Math.round(cx - rr), Math.round(cy - rr),
                0, 0, s, s, s, s, argb(a, kol));
    }

    /**
     * Returns the part after the floor, always in [0, 1), also for negative input: frac(-0.25) =
     * 0.75.
     */
    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    private static int r(float v) {
        return Math.round(v);
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1 and rounded, e.g. a = 0.5 gives 128, and the mask keeps rgb out
        // of the alpha byte.
        int aa = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        return (aa << 24) | (rgb & 0xFFFFFF);
    }
}
