/*
 * Builds festive scenery out of solid, coloured geometry. Every shape is written as quads into one
 * vertex consumer, which `bryla` obtains for a shared untextured, translucent, depth-tested render
 * type. A caller gets the consumer, places a matrix at a world point relative to the camera with
 * `w`, and takes a light factor from `jasnosc`. It then calls the shape methods, which bake all
 * shading into vertex colours because the pipeline has no lighting or texture. The class holds no
 * state beyond constants, and `lot` and `spadek` give distances for damped motion.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import pl.talmelix.TalmelixClient;

/**
 * Biblioteka form: klocki o ostrych krawędziach, walce, kule, gwiazdy,
 * śnieżynki, płatki i konfetti.
 */
final class Swieta {

    private Swieta() {
    }

    /**
     * Plain 0xRRGGBB values with no alpha byte; alpha is added only when a vertex colour is packed
     * through `c` or `EfektySwiat.argb`.
     */
    static final int CZERWONY = 0xC8202A;
    static final int ZIELONY = 0x1E6B34;
    static final int ZLOTO = 0xF2C94C;
    static final int SNIEG = 0xF4F8FF;
    static final int LOD = 0xBFE3FF;
    static final int CIEPLY = 0xFFD9A0;
    static final int BRAZ = 0x6B4226;
    static final int CIEMNY = 0x1A1A22;
    /** Barwy lampek. */
    static final int[] LAMPKI = {0xFF3B3B, 0xFFC93C, 0x3FA9FF, 0x3CDC6A, 0xFF6FD8};

    // ---- Wspólny rodzaj renderingu dla wszystkich brył ----

    /**
     * Potok bez tekstury z kolorem na wierzchołek: mieszanie przezroczyste,
     * test i zapis głębi, bez odrzucania tylnych ścian.
     */
    private static final RenderPipeline BRYLA_POTOK = net.minecraft.client.renderer.RenderPipelines.register(
            com.mojang.blaze3d.pipeline.RenderPipeline.builder()
                    .withBindGroupLayout(net.minecraft.client.renderer.BindGroupLayouts.MATRICES_PROJECTION)
                    .withLocation(TalmelixClient.id("pipeline/bryla"))
                    .withVertexShader("core/position_color")
                    .withFragmentShader("core/position_color")
                    .withColorTargetState(new com.mojang.blaze3d.pipeline.ColorTargetState(
                            com.mojang.blaze3d.pipeline.BlendFunction.TRANSLUCENT))
                    .withDepthStencilState(new com.mojang.blaze3d.pipeline.DepthStencilState(
                            com.mojang.blaze3d.platform.CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .withCull(false)
                    .withVertexBinding(0, com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(com.mojang.blaze3d.PrimitiveTopology.QUADS)
                    .build());
    /**
     * Built once when the class loads, so every solid drawn through `bryla` shares one render
     * type.
     */
    private static final net.minecraft.client.renderer.rendertype.RenderType BRYLA =
            net.minecraft.client.renderer.rendertype.RenderType.create("talmelix_bryla",
                    net.minecraft.client.renderer.rendertype.RenderSetup.builder(BRYLA_POTOK).createRenderSetup());

    /** Jasność punktu z oświetlenia świata — do przyciemnienia barw. */
    static float jasnosc(net.minecraft.world.phys.Vec3 o) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            return 1f;
        }
        // The raw level runs from 0 to 15 and maps linearly onto 0.30 to 1.0. For example, 9 gives
        // 0.30 + 0.70 × 0.6 = 0.72, and the `min` caps anything above 15 at full light.
        int raw = mc.level.getMaxLocalRawBrightness(net.minecraft.core.BlockPos.containing(o));
        // od 0.3 w ciemności do pełnego światła
        return 0.30f + 0.70f * Math.min(1f, raw / 15f);
    }

    /**
     * The shape methods below emit position and colour quads only, which matches the
     * POSITION_COLOR quad layout of `BRYLA`, so they should be given this consumer.
     */
    static VertexConsumer bryla(pl.talmelix.render.Bufory bufory) {
        return bufory.getBuffer(BRYLA);
    }

    /** Kopia macierzy bazowej przesunięta do punktu o względem kamery. */
    static Matrix4f w(Matrix4f baza, Vec3 o, Vec3 kamera) {
        // Copies `baza` so the caller's matrix stays unchanged. The camera offset is subtracted in
        // double before the cast to float, which keeps precision when both points lie far from the
        // world origin.
        return new Matrix4f(baza).translate(
                (float) (o.x - kamera.x), (float) (o.y - kamera.y), (float) (o.z - kamera.z));
    }

    /**
     * Prostopadłościan o ostrych krawędziach. Każda ściana dostaje stałe
     * cieniowanie według orientacji: góra pełna, spód najciemniejszy, boki
     * w pośrednich odcieniach.
     */
    static void kostka(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
            float x1, float y1, float z1, int rgb, float a, float jas) {
        // Nearly invisible boxes emit nothing; the same cut-off guards every shape method.
        if (a <= 0.003f) {
            return;
        }
        // The shade factors are multiplied by `jas`. With `jas` = 0.72, the top gets 0.72, the
        // bottom 0.36, the X faces 0.59 to 0.49 and the Z faces 0.49 to 0.40.
        int g = c(rgb, jas, a);
        int d = c(rgb, 0.50f * jas, a);
        int xa = c(rgb, 0.82f * jas, a);
        int xb = c(rgb, 0.68f * jas, a);
        int za = c(rgb, 0.68f * jas, a);
        int zb = c(rgb, 0.56f * jas, a);

        // Culling is off, so vertex winding does not hide any face.
        Przemiany.quad(vc, m, x0, y1, z0, g, x0, y1, z1, g, x1, y1, z1, g, x1, y1, z0, g); // góra
        Przemiany.quad(vc, m, x0, y0, z0, d, x1, y0, z0, d, x1, y0, z1, d, x0, y0, z1, d); // dół

        // On each side face, the lower edge takes the darker tone and the upper edge the lighter
        // one, giving a vertical gradient.
        Przemiany.quad(vc, m, x0, y0, z0, xb, x0, y0, z1, xb, x0, y1, z1, xa, x0, y1, z0, xa); // minus X
        Przemiany.quad(vc, m, x1, y0, z0, xb, x1, y1, z0, xa, x1, y1, z1, xa, x1, y0, z1, xb); // plus X
        Przemiany.quad(vc, m, x0, y0, z0, zb, x0, y1, z0, za, x1, y1, z0, za, x1, y0, z0, zb); // minus Z
        Przemiany.quad(vc, m, x0, y0, z1, zb, x1, y0, z1, zb, x1, y1, z1, za, x0, y1, z1, za); // plus Z
    }

    /**
     * Takes a centre and half-sizes. A centre y of 1 with `sy` of 0.5 spans y from 0.5 to 1.5.
     */
    static void kostkaS(VertexConsumer vc, Matrix4f m, float cx, float cy, float cz,
            float sx, float sy, float sz, int rgb, float a, float jas) {
        kostka(vc, m, cx - sx, cy - sy, cz - sz, cx + sx, cy + sy, cz + sz, rgb, a, jas);
    }

    /**
     * Scales the colour by `f` through `Przemiany.ciemniej` and then packs it with alpha `a`.
     */
    private static int c(int rgb, float f, float a) {
        return EfektySwiat.argb(a, Przemiany.ciemniej(rgb, f));
    }

    /** Stały kierunek oświetlenia kul i konfetti. */
    private static final org.joml.Vector3f SLONCE = new org.joml.Vector3f(0.35f, 1f, 0.45f).normalize();

    /**
     * Kula (spłaszczana w osi Y przez sy) oświetlana per wierzchołek: kolor
     * mieszany między cieniem (`cien`) a barwą (`rgb`) według kąta do
     * {@link #SLONCE} i przyciemniany jasnością `jas`.
     */
    static void kula(VertexConsumer vc, Matrix4f m, float cx, float cy, float cz,
            float r, float sy, int rgb, int cien, float a, float jas) {
        if (a <= 0.003f || r <= 0.001f) {
            return;
        }
        // There are 10 latitude bands and 18 longitude segments. The arrays have one extra row and
        // column so that `i + 1` and `j + 1` always exist, and column `dl` repeats column 0 to
        // close the seam.
        int szer = 10;
        int dl = 18;
        float[][] px = new float[szer + 1][dl + 1];
        float[][] py = new float[szer + 1][dl + 1];
        float[][] pz = new float[szer + 1][dl + 1];
        int[][] kol = new int[szer + 1][dl + 1];
        for (int i = 0; i <= szer; i++) {
            // `fi` runs from −π/2 to π/2. At both poles `cf` is 0, so a whole row collapses to one
            // point and the polar quads become triangles.
            double fi = Math.PI * i / szer - Math.PI / 2;
            float cf = (float) Math.cos(fi);
            float sf = (float) Math.sin(fi);
            for (int j = 0; j <= dl; j++) {
                double th = 2 * Math.PI * j / dl;
                float nx = cf * (float) Math.cos(th);
                float nz = cf * (float) Math.sin(th);
                float ny = sf;
                px[i][j] = cx + nx * r;
                py[i][j] = cy + ny * r * sy;
                pz[i][j] = cz + nz * r;
                // The Lambert term is clamped at 0, so `f` ranges from 0.25 on the side facing
                // away from `SLONCE` to 1.0 facing it. `f` sets the mix between `cien` and `rgb`
                // and adds 0.8 to 1.0 of the brightness on top of `jas`.
                float l = Math.max(0f, nx * SLONCE.x + ny * SLONCE.y + nz * SLONCE.z);
                float f = 0.25f + 0.75f * l;
                kol[i][j] = EfektySwiat.argb(a,
                        Przemiany.ciemniej(Przemiany.miesz(cien, rgb, f), jas * (0.8f + 0.2f * f)));
            }
        }
        // Each grid cell becomes one quad joining its four corners, and colours are interpolated
        // between them.
        for (int i = 0; i < szer; i++) {
            for (int j = 0; j < dl; j++) {
                Przemiany.quad(vc, m,
                        px[i][j], py[i][j], pz[i][j], kol[i][j],
                        px[i][j + 1], py[i][j + 1], pz[i][j + 1], kol[i][j + 1],
                        px[i + 1][j + 1], py[i + 1][j + 1], pz[i + 1][j + 1], kol[i + 1][j + 1],
                        px[i + 1][j], py[i + 1][j], pz[i + 1][j], kol[i + 1][j]);
            }
        }
    }

    /**
     * Walec wzdłuż osi Y o 24 ścianach bocznych, z górną pokrywą w pełnej
     * jasności.
     */
    static void walec(VertexConsumer vc, Matrix4f m, float y0, float y1, float r,
            int rgb, float a, float jas) {
        if (a <= 0.003f) {
            return;
        }
        // The cylinder is centred on the matrix origin in X and Z, so the caller positions it
        // through `m`. No bottom cap is drawn.
        int n = 24;
        int gora = c(rgb, jas, a);
        for (int i = 0; i < n; i++) {
            double k0 = 2 * Math.PI * i / n;
            double k1 = 2 * Math.PI * (i + 1) / n;
            float x0 = (float) Math.cos(k0) * r;
            float z0 = (float) Math.sin(k0) * r;
            float x1 = (float) Math.cos(k1) * r;
            float z1 = (float) Math.sin(k1) * r;
            // cieniowanie obrotowe: ściany zwrócone w jedną stronę najjaśniejsze, reszta ciemniejsza
            float l = 0.55f + 0.30f * (float) Math.max(0, Math.cos((k0 + k1) / 2 - 0.9));
            int b0 = c(rgb, l * jas, a);
            int b1 = c(rgb, l * 0.80f * jas, a);
            Przemiany.quad(vc, m, x0, y0, z0, b1, x1, y0, z1, b1, x1, y1, z1, b0, x0, y1, z0, b0);
            // The first two vertices are both the centre, so each quad is a triangle in a fan that
            // forms the top cap.
            Przemiany.quad(vc, m, 0, y1, 0, gora, 0, y1, 0, gora, x1, y1, z1, gora, x0, y1, z0, gora);
        }
    }

    // ---- Gwiazdy i śnieżynki ----

    static void gwiazda(VertexConsumer vc, Matrix4f m, org.joml.Vector3f o, org.joml.Vector3f a, org.joml.Vector3f b,
            float r, float wew, int ramiona, float obrot, int srodek, int kolor, float alfa) {
        if (alfa <= 0.003f || r <= 0.001f) {
            return;
        }
        // The arm tips take `kolor`, the centre takes `srodek`, and the inner corners take their
        // half-way mix.
        int cs = EfektySwiat.argb(alfa, srodek);
        int cw = EfektySwiat.argb(alfa, Przemiany.miesz(srodek, kolor, 0.5f));
        int ck = EfektySwiat.argb(alfa, kolor);
        // Arms are spaced 2π/`ramiona` apart, and each inner corner sits half a spacing to either
        // side at radius `r × wew`. With five arms that is 72° per arm and corners at ±36°, so
        // neighbouring arms share corners.
        for (int i = 0; i < ramiona; i++) {
            double k = obrot + 2 * Math.PI * i / ramiona;
            double kl = k - Math.PI / ramiona;
            double kp = k + Math.PI / ramiona;
            // wierzchołek ramienia i wewnętrzny narożnik z każdej strony
            float[] t = pkt(o, a, b, k, r);
            float[] l = pkt(o, a, b, kl, r * wew);
            float[] p = pkt(o, a, b, kp, r * wew);
            Przemiany.quad(vc, m, o.x, o.y, o.z, cs, l[0], l[1], l[2], cw, t[0], t[1], t[2], ck, p[0], p[1], p[2], cw);
        }
    }

    /**
     * Sine goes along `a` and cosine along `b`, so angle 0 points along `b`; `kierunek` uses the
     * opposite pairing.
     */
    private static float[] pkt(org.joml.Vector3f o, org.joml.Vector3f a, org.joml.Vector3f b, double k, float r) {
        float c = (float) Math.cos(k) * r;
        float s = (float) Math.sin(k) * r;
        return new float[]{o.x + a.x * s + b.x * c, o.y + a.y * s + b.y * c, o.z + a.z * s + b.z * c};
    }

    /** Śnieżynka o sześciu ramionach, każde z dwiema parami odgałęzień, w płaszczyźnie wektorów a i b. */
    static void sniezynka(VertexConsumer vc, Matrix4f m, org.joml.Vector3f o, org.joml.Vector3f a, org.joml.Vector3f b,
            float r, float obrot, int rgb, float alfa) {
        if (alfa <= 0.003f || r <= 0.001f) {
            return;
        }
        // Each stroke's width is laid across this normal, so `a` and `b` must not be parallel.
        org.joml.Vector3f n = new org.joml.Vector3f(a).cross(b).normalize();
        // The main stroke width is 11 % of the radius, and branches use 80 % of that.
        float sz = r * 0.110f;
        for (int i = 0; i < 6; i++) {
            double k = obrot + Math.PI / 3 * i;
            org.joml.Vector3f kier = kierunek(a, b, k);
            org.joml.Vector3f tip = new org.joml.Vector3f(kier).mul(r).add(o);
            Przemiany.smuga(vc, m, o, tip, n, sz, rgb, alfa, alfa * 0.8f);
            // Branches start at 42 % and 68 % of the arm, with lengths 0.34r and 0.24r. Each pair
            // splits π/3.6, which is 50°, to either side of the arm and fades to lower alpha than
            // the arm.
            for (float f : new float[]{0.42f, 0.68f}) {
                org.joml.Vector3f punkt = new org.joml.Vector3f(kier).mul(r * f).add(o);
                float dl = r * (f < 0.5f ? 0.34f : 0.24f);
                for (int s = -1; s <= 1; s += 2) {
                    org.joml.Vector3f g = kierunek(a, b, k + s * Math.PI / 3.6).mul(dl).add(punkt);
                    Przemiany.smuga(vc, m, punkt, g, n, sz * 0.80f, rgb, alfa * 0.85f, alfa * 0.60f);
                }
            }
        }
    }

    /**
     * Cosine goes along `a` and sine along `b`. The result has unit length only when `a` and `b`
     * are orthonormal, and its length scales the arms in `sniezynka`.
     */
    private static org.joml.Vector3f kierunek(org.joml.Vector3f a, org.joml.Vector3f b, double k) {
        float c = (float) Math.cos(k);
        float s = (float) Math.sin(k);
        return new org.joml.Vector3f(a).mul(c).add(new org.joml.Vector3f(b).mul(s));
    }

    /** Sześciokątny płatek, pełny w środku i zanikający ku brzegom. */
    static void platek(VertexConsumer vc, Matrix4f m, float x, float y, float z,
            org.joml.Vector3f a, org.joml.Vector3f b, float r, int rgb, float alfa) {
        if (alfa <= 0.003f || r <= 0.0005f) {
            return;
        }
        int cs = EfektySwiat.argb(alfa, rgb);
        // The rim colour has zero alpha, so translucent blending fades each sector from the opaque
        // centre to nothing at the edge.
        int cb = EfektySwiat.argb(0f, rgb);
        for (int i = 0; i < 6; i++) {
            double k0 = Math.PI / 3 * i;
            double k1 = Math.PI / 3 * (i + 1);
            float c0 = (float) Math.cos(k0) * r;
            float s0 = (float) Math.sin(k0) * r;
            float c1 = (float) Math.cos(k1) * r;
            float s1 = (float) Math.sin(k1) * r;
            // The centre is repeated so each of the six 60° sectors is a triangle, and angle 0
            // lies along `a`.
            Przemiany.quad(vc, m, x, y, z, cs, x, y, z, cs,
                    x + a.x * c1 + b.x * s1, y + a.y * c1 + b.y * s1, z + a.z * c1 + b.z * s1, cb,
                    x + a.x * c0 + b.x * s0, y + a.y * c0 + b.y * s0, z + a.z * c0 + b.z * s0, cb);
        }
    }

    // ---- Konfetti i ruch ----

    static void konfetti(VertexConsumer vc, Matrix4f m, float x, float y, float z,
            float dl, float sz, float ax, float ay, float az, float kat,
            int rgb, float a, float jas) {
        if (a <= 0.003f) {
            return;
        }
        // Moves to the piece, then rotates by `kat` about the normalised axis. The quad lies in
        // the local XY plane and is `2 × dl` by `2 × sz`.
        Matrix4f k = new Matrix4f(m).translate(x, y, z)
                .rotate(kat, new org.joml.Vector3f(ax, ay, az).normalize());
        // Płatek zwrócony płaszczyzną w słońce rozjaśnia się ku bieli,
        // ustawiony krawędzią ciemnieje — stąd migotanie przy obrocie
        org.joml.Vector3f n = new org.joml.Vector3f(0, 0, 1);
        // Only the rotation is applied to the normal, not `m`, so lighting depends on the spin
        // itself. The absolute value lights both faces alike.
        new Matrix4f().rotate(kat, new org.joml.Vector3f(ax, ay, az).normalize()).transformDirection(n);
        float l = Math.abs(n.dot(SLONCE));
        // At `l` = 1 the colour mixes 0.35 toward white and keeps full `jas`. At `l` = 0 it gets
        // no whitening and half brightness.
        int col = EfektySwiat.argb(a, Przemiany.ciemniej(
                Przemiany.miesz(rgb, 0xFFFFFF, 0.35f * l * l), (0.5f + 0.5f * l) * jas));
        Przemiany.quad(vc, k, -dl, -sz, 0, col, dl, -sz, 0, col, dl, sz, 0, col, -dl, sz, 0, col);
    }

    /** Droga przy oporze liniowym k: lot z prędkości początkowej v, spadek pod stałym przyspieszeniem g. */
    static float lot(float v, float k, float t) {
        // Gives v/k × (1 − e^(−kt)), approaching v/k as t grows; `k` must be non-zero. For
        // example, v = 2, k = 1, t = 1 gives about 1.26.
        return v / k * (1 - (float) Math.exp(-k * t));
    }

    /**
     * Gives g/k × (t − (1 − e^(−kt))/k), which tends toward a terminal speed of g/k; `k` must be
     * non-zero. For example, g = 1, k = 1, t = 1 gives about 0.37.
     */
    static float spadek(float g, float k, float t) {
        return g / k * (t - (1 - (float) Math.exp(-k * t)) / k);
    }
}
