/*
 * Plays short previews from sprite sheets named `podglad_<plik>.png`, where each constant's frames
 * lie side by side in one row of W×H cells. `bestia` finds a constant by its exact name, or
 * returns null. `rysuj` loads the texture on first use and crops a centred region of each frame to
 * the panel's aspect ratio. It then either shows the fixed frame `najlepsza` or loops through the
 * frames, cross-fading each frame into the next.
 */
package pl.talmelix.zabojstwa;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import pl.talmelix.TalmelixClient;
import pl.talmelix.kosmetyki.TeksturaHd;

/**
 * Animowany podgląd efektu zabójstwa z arkusza klatek ({@code podglad_<plik>.png}).
 */
public enum PodgladEfektu {
    SLUP("slup", 12, 100, 3),
    FALA("fala", 12, 90, 3),
    DUSZA("dusza", 12, 190, 5),
    NAPIS("napis", 12, 200, 6),
    TREX("trex", 18, 190, 9),
    SAHUR("sahur", 18, 190, 6),
    LAMPION("lampion", 18, 300, 6),
    KONSTELACJA("konstelacja", 18, 300, 12),
    SZKLO("szklo", 18, 140, 4),
    LILIE("lilie", 18, 280, 12),
    PREZENT("prezent", 18, 190, 10),
    BALWAN("balwan", 18, 200, 9),
    KULIG("kulig", 18, 230, 8),
    CHOINKA("choinka", 18, 260, 13),
    KULA("kula", 18, 230, 11),
    ZORZA("zorza", 18, 270, 9),
    LAMPKI("lampki", 18, 220, 9);

    /**
     * Cell size of one frame in sheet pixels. The sheet is klatki·W wide and H tall.
     */
    private static final int W = 320;
    private static final int H = 200;

    private final String plik;
    private final int klatki;
    private final int krok;
    /** Klatka pokazywana, gdy podgląd jest nieruchomy. */
    private final int najlepsza;
    /**
     * Loaded on the first `rysuj` call and then kept for the constant's lifetime.
     */
    private Identifier tekstura;

    PodgladEfektu(String plik, int klatki, int krok, int najlepsza) {
        this.plik = plik;
        this.klatki = klatki;
        this.krok = krok;
        this.najlepsza = najlepsza;
    }

    /**
     * The comparison is exact and case-sensitive on the constant name.
     */
    public static PodgladEfektu bestia(String id) {
        for (PodgladEfektu p : values()) {
            if (p.name().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * @param ms czas pętli; {@code < 0} = stała najlepsza klatka.
     */
    public void rysuj(GuiGraphicsExtractor g, float x, float y, float w, float h, long ms, float a) {
        if (tekstura == null) {
            tekstura = TeksturaHd.z(TalmelixClient.id("textures/zabojstwa/podglad_" + plik + ".png"));
        }
        // wyśrodkowany wycinek klatki o proporcjach panelu
        float pw = W, ph = H;
        // A panel wider than 16:10 crops height. A 160×50 panel gives ph = 100 and v0 = 50, so the
        // middle 320×100 band is shown.
        if (w / h > (float) W / H) {
            ph = W * h / w;
        } else {
            pw = H * w / h;
        }
        int u0 = Math.round((W - pw) / 2f);
        int v0 = Math.round((H - ph) / 2f);
        int rw = Math.round(pw), rh = Math.round(ph);
        int ix = Math.round(x), iy = Math.round(y), iw = Math.round(w), ih = Math.round(h);
        // Alpha is clamped to [0,1], scaled to 0..255 and shifted into the top byte over white.
        int alfa = (Math.round(Math.max(0, Math.min(1, a)) * 255) << 24);
        if (ms < 0) {
            klatka(g, najlepsza, ix, iy, iw, ih, u0, v0, rw, rh, alfa | 0xFFFFFF);
            return;
        }
        // Example: LAMPKI loops every 18·220 + 500 = 4460 ms. `f` is capped at the last frame, so
        // that frame holds for its own step plus 500 ms.
        long okres = (long) klatki * krok + 500;
        float f = Math.min(klatki - 1, (ms % okres) / (float) krok);
        int i = (int) f;
        float reszta = f - i;
        klatka(g, i, ix, iy, iw, ih, u0, v0, rw, rh, alfa | 0xFFFFFF);
        if (reszta > 0.01f && i + 1 < klatki) {
            // The next frame is drawn over the current one with opacity equal to the fraction
            // elapsed, scaled by `a`.
            int a2 = Math.round(reszta * Math.max(0, Math.min(1, a)) * 255) << 24;
            klatka(g, i + 1, ix, iy, iw, ih, u0, v0, rw, rh, a2 | 0xFFFFFF);
        }
    }

    private void klatka(GuiGraphicsExtractor g, int i, int x, int y, int w, int h,
                        int u0, int v0, int rw, int rh, int kolor) {
        // The source x selects frame `i`'s cell plus the centring offset, and the sheet size is
        // given as klatki·W by H.
        g.blit(RenderPipelines.GUI_TEXTURED, tekstura, x, y, i * W + u0, v0, w, h, rw, rh, klatki * W, H, kolor);
    }
}
