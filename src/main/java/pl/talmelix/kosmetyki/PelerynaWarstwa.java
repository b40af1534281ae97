/*
 * Draws a player's cape as a bent strip of cloth attached to the body model. submit picks the
 * first worn cape id and resolves its texture. It then builds one Ksztalt from the smoothed
 * per-player Ruch state and a frame-selected Uv, and hands it to the collector once with a cutout
 * texture and, for HD capes outside the catalogue, again with a full-bright map. Ruch keeps state
 * in a static map keyed by entity id, and Ksztalt fixes the row profile in its constructor. Its
 * draw methods then emit front, back, side, bottom and top quads in model pixel units.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

import pl.talmelix.TalmelixClient;

/**
 * Warstwa renderu peleryn – siatka pasów tkaniny wygięta według kąta
 * peleryny, z falą biegnącą w dół i trzepotem narastającym ku dołowi.
 *
 * Normalne są uśrednione między sąsiednimi wierszami, więc pas tkaniny
 * oświetla się gładko. Układ naszej tekstury (szerokość 256):
 * - przód            u 0..120
 * - tył              u 120..240
 * - brzegi tkaniny   u 240..248
 * Peleryny HD spoza katalogu mogą mieć mapę "_poswiata.png", rysowaną jako
 * świecąca.
 */
public final class PelerynaWarstwa extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * The mesh is 16 rows by 10 columns, so it has 17 by 11 points; each column is one pixel wide,
     * spanning x from -5 to 5.
     */
    private static final int WIERSZE = 16;
    private static final int KOLUMNY = 10;
    private static final float GRUBOSC = 1.5f; // grubość tkaniny
    /**
     * Half the cloth thickness: the front surface sits +POL and the back -POL along each point's
     * normal.
     */
    private static final float POL = GRUBOSC / 2f;
    private static final float TEKSTURA_W = 256f;
    /** Szerokość jednej strony (przodu lub tyłu) na teksturze. */
    private static final float STRONA_W = 120f;
    private static final float BRZEG_U = 240f; // początek pasa brzegów na teksturze
    /** Połowa szerokości wycięcia dołu. */
    private static final float WCIECIE_POL = 3.25f;
    /** Głębokość wycięcia na środku dołu. */
    private static final float WCIECIE = 2.25f;

    public PelerynaWarstwa(RenderLayerParent<AvatarRenderState, PlayerModel> rodzic) {
        super(rodzic);
    }

    /**
     * Returns the first worn id that counts as a cape, or null when there is no local player or
     * nothing matches. A catalogue entry decides through its peleryna flag, and anything outside
     * the catalogue decides by its id prefix.
     */
    public static String peleryna(AvatarRenderState s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return null;
        return Szafa.pierwsza(Kosmetyki.noszone(s), id -> {
            Szafa.Rzecz r = Szafa.rzecz(id);
            if (r == null)
                return false;
            if (r.wpis() != null)
                return r.wpis().peleryna();
            // rzecz spoza katalogu: peleryną jest wszystko z prefiksem
            return id.startsWith("peleryna_");
        });
    }

    /** Tekstura z katalogu, gdy rzecz ma wpis; inaczej nasza (HD przez TeksturaHd). */
    public static Identifier tekstura(String id) {
        Katalog.Wpis w = Katalog.wpis(id);
        if (w != null)
            return Katalog.tekstura(w);
        // Ids without a catalogue entry are expected to start with "peleryna_" (the test in
        // peleryna). For example, "peleryna_x_hd" maps to file "x_hd.png" and is passed through
        // TeksturaHd.z because of the "_hd" suffix.
        Identifier plik = TalmelixClient.id("textures/kosmetyki/peleryny/" + id.substring("peleryna_".length()) + ".png");
        return id.endsWith("_hd") ? TeksturaHd.z(plik) : plik;
    }

    /**
     * Mapa "_poswiata.png" obok HD peleryny spoza katalogu, rysowana na pełnej
     * jasności (eyes). Dla pozostałych peleryn brak poświaty.
     */
    private static Identifier poswiata(String id) {
        // Same condition as the HD branch of tekstura, so a glow map only ever accompanies an HD
        // texture; "peleryna_x_hd" looks for "x_hd_poswiata.png".
        if (id.endsWith("_hd") && Katalog.wpis(id) == null) {
            return TeksturaHd.z(TalmelixClient.id("textures/kosmetyki/peleryny/"
                    + id.substring("peleryna_".length()) + "_poswiata.png"));
        }
        return null;
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo, AvatarRenderState s, float yRot,
            float xRot) {
        String id = peleryna(s);
        if (id == null || s.isInvisible)
            return;
        // z elytrą peleryny nie rysujemy
        if (s.chestEquipment.is(Items.ELYTRA))
            return;

        // Push and pop keep every transform below local to this layer.
        pose.pushPose();
        // odsunięcie, gdy na piersi jest zakładany przedmiot
        if (!s.chestEquipment.isEmpty() && s.chestEquipment.has(DataComponents.EQUIPPABLE)) {
            // Values are in blocks: about 0.85 pixel up and 1.1 pixels back, clearing the chest
            // item.
            pose.translate(0, -0.053125f, 0.06875f);
        }
        // Follows the body part's current pose. Then 0.125 block is 2 pixels back, and the 1/16
        // scale makes every mesh coordinate below a pixel.
        getParentModel().body.translateAndRotate(pose);
        pose.translate(0, 0, 0.125f);
        pose.scale(0.0625f, 0.0625f, 0.0625f);
        // Half of capeLean2, in degrees, rolls the cape sideways around Z.
        pose.mulPose(Axis.ZP.rotationDegrees(s.capeLean2 / 2.0f));
        // wcięcie dołu tylko dla naszych peleryn bez HD
        Ksztalt k = new Ksztalt(s, Ruch.dla(s), !id.endsWith("_hd") && Katalog.wpis(id) == null, Uv.dla(id, s));
        Identifier plik = tekstura(id);
        // Geometry is emitted later by the collector through the lambda, which captures k and the
        // light value.
        kolektor.submitCustomGeometry(pose, RenderTypes.entityCutout(plik), (p, vc) -> k.rysuj(p, vc, swiatlo));
        // poświata na pełnej jasności (eyes), rysowana tylko tam, gdzie mapa nie jest przezroczysta
        Identifier swieci = poswiata(id);
        if (swieci != null)
            kolektor.submitCustomGeometry(pose, RenderTypes.eyes(swieci), k::rysujPoswiate);
        pose.popPose();
    }

    /**
     * Zakresy UV: przód (zu0..zu1), tył (pu0..pu1), brzegi (bu0..bu1) oraz
     * pionowy zakres bieżącej klatki (v0..v1).
     */
    record Uv(float zu0, float zu1, float pu0, float pu1, float bu0, float bu1, float v0, float v1) {
        /**
         * Fractions of a 256-wide texture: 0.46875 is u 120, 0.9375 is u 240, 0.96875 is u 248.
         */
        static final Uv NASZ = new Uv(0f, 0.46875f, 0.46875f, 0.9375f, 0.9375f, 0.96875f, 0f, 1f);

        static Uv dla(String id, AvatarRenderState s) {
            Katalog.Wpis w = Katalog.wpis(id);
            if (w == null)
                return NASZ;
            // klatki animacji ułożone pionowo, zmiana co "tempo" ticków
            int k = Math.max(1, w.klatki());
            // The frame is the whole number of tempo-tick steps modulo the frame count. With 4
            // frames, tempo 5 and age 12: 12/5 = 2.4, so frame 2, fh = 0.25 and v0 = 0.5. The
            // max(1, …) guards keep a zero count or tempo from dividing by zero.
            int klatka = k > 1 ? (int) (s.ageInTicks / Math.max(1, w.tempo())) % k : 0;
            float fh = 1f / k;
            float v0 = klatka * fh;
            // standardowy układ peleryny Minecrafta (tekstura 64x32)
            if (w.ukladMinecraft()) {
                // On a 64x32 sheet this is front u 1..11 px, back 12..22 px, edge 0..1 px, and
                // rows 1..17 of 32 scaled into the current frame.
                return new Uv(0.015625f, 0.171875f, 0.1875f, 0.34375f, 0f, 0.015625f, v0 + fh / 32f,
                        v0 + fh * 17f / 32f);
            }
            return new Uv(
                    NASZ.zu0, NASZ.zu1,
                    NASZ.pu0, NASZ.pu1,
                    NASZ.bu0, NASZ.bu1,
                    v0, v0 + fh);
        }

        /**
         * Maps t from 0..1 linearly onto this frame's v0..v1.
         */
        float v(float t) {
            return v0 + (v1 - v0) * t;
        }
    }

    /**
     * Stan ruchu peleryny dla każdego gracza, wygładzany w czasie, więc
     * parametry dochodzą do celu płynnie. Wpisy nieużywane od 10 s są
     * usuwane.
     */
    private static final class Ruch {
        /**
         * NaN marks an entry not yet used: the first call snaps alfa to its target and uses dt 0.
         */
        float alfa = Float.NaN;
        float ruch, faza, faza2, wiek = Float.NaN;
        long widziany;
        /**
         * Keyed by entity id and shared by every render of that player.
         */
        private static final Map<Integer, Ruch> GRACZE = new HashMap<>();
        private static long sprzatanie;

        static Ruch dla(AvatarRenderState s) {
            long teraz = System.currentTimeMillis();
            // The sweep runs at most once every 10 s and drops players not rendered for 10 s.
            if (teraz - sprzatanie > 10_000) {
                GRACZE.values().removeIf(stary -> teraz - stary.widziany > 10_000);
                sprzatanie = teraz;
            }
            Ruch r = GRACZE.computeIfAbsent(s.id, id -> {
                Ruch n = new Ruch();
                // Seeds the phases from the id so different players' capes are out of step. For id
                // 200: 200 % 97 = 6, giving 2.22, and 200 % 89 = 22, giving 5.06.
                n.faza = id % 97 * 0.37f;
                n.faza2 = id % 89 * 0.23f;
                return n;
            });
            r.widziany = teraz;
            // dt w sekundach z wieku encji, ograniczony do 0.1 s
            float dt = Float.isNaN(r.wiek) ? 0 : Math.max(0, Math.min(0.1f, (s.ageInTicks - r.wiek) / 20f));
            r.wiek = s.ageInTicks;
            // Target angle in degrees, with 6 as the resting hang.
            float cel = 6f + s.capeLean / 2f + s.capeFlap * 0.4f; // kąt docelowy z parametrów peleryny
            if (Float.isNaN(r.alfa))
                r.alfa = cel;
            // szybko się unosi, powoli opada
            r.alfa += (cel - r.alfa) * (1f - (float) Math.exp(-dt * (cel > r.alfa ? 7f : 3.5f)));
            // ruch goes from 0 at alfa 6° to 1 at 56°, clamped.
            float ruchCel = Math.max(0f, Math.min(1f, (r.alfa - 6f) / 50f));
            r.ruch += (ruchCel - r.ruch) * (1f - (float) Math.exp(-dt * 3f));
            float czestosc = 0.45f + 1.1f * r.ruch; // w ruchu fala biegnie szybciej
            // Phases feed sin(2π·faza), so wrapping at the integer 1000 keeps the wave continuous
            // while bounding float growth.
            r.faza = (r.faza + czestosc * dt) % 1000;
            r.faza2 = (r.faza2 + czestosc * 0.8f * dt) % 1000;
            return r;
        }
    }

    /** Geometria peleryny dla jednej klatki: profil wierszy (y, z) i ich nachylenie. */
    private static final class Ksztalt {
        /**
         * Centre-line profile in pixels: index 0 at the neck, index WIERSZE at the bottom.
         */
        final float[] y = new float[WIERSZE + 1];
        final float[] z = new float[WIERSZE + 1];
        final float[] kat = new float[WIERSZE + 1]; // nachylenie każdego rzędu (do normalnych)
        final Ruch r;
        final boolean wciecie;
        final Uv uv;

        Ksztalt(AvatarRenderState s, Ruch r, boolean wciecie, Uv uv) {
            this.r = r;
            this.wciecie = wciecie;
            this.uv = uv;
            // kąt wiersza: podstawa rosnąca ku dołowi plus fala biegnąca w dół
            float gora = 6f + 0.6f * (r.alfa - 6f);
            float dol = (r.alfa - gora) * 2.5f;
            float fala = 3.5f + 7.5f * r.ruch;
            float[] wiersz = new float[WIERSZE];
            for (int i = 0; i < WIERSZE; i++) {
                float v = (i + 0.5f) / WIERSZE;
                // Wave amplitude grows with v, and the −0.9·v phase shift makes each crest travel
                // downward as faza increases.
                float f = fala * v * (float) Math.sin(2 * Math.PI * (r.faza - v * 0.9f));
                // Clamped at 100° so the bottom never folds back over itself.
                wiersz[i] = (float) Math.toRadians(Math.min(100, gora + dol * (float) Math.pow(v, 1.5) + f));
            }
            // Each row is one pixel long. A row at angle 0 runs straight along y, and larger
            // angles push it out in z. The profile starts half a thickness out in z.
            z[0] = POL;
            for (int i = 0; i < WIERSZE; i++) {
                y[i + 1] = y[i] + (float) Math.cos(wiersz[i]);
                z[i + 1] = z[i] + (float) Math.sin(wiersz[i]);
            }
            // kąt na granicy wierszy to średnia sąsiadów; skrajne bez zmian
            kat[0] = wiersz[0];
            // The end rows have no neighbour on one side, so they keep their own row angle.
            kat[WIERSZE] = wiersz[WIERSZE - 1];
            for (int i = 1; i < WIERSZE; i++) {
                kat[i] = (wiersz[i - 1] + wiersz[i]) / 2f;
            }
        }

        /** Trzepot: przy szyi prawie zero, na dole najwięcej. */
        float trzepot(float x, float v) {
            // Strength grows with v², so at rest and v = 0.5 it is 0.15·0.25 ≈ 0.04 pixel.
            float sila = (0.15f + 0.35f * r.ruch) * v * v;
            return sila * (float) Math.sin(2 * Math.PI * r.faza2 + x * 0.2f - v * 2.5f);
        }

        /**
         * Punkt siatki interpolowany między wierszami i przesunięty trzepotem
         * wzdłuż normalnej; zwraca {x, y, z, ny, nz}.
         */
        float[] punkt(float x, float v) {
            // At v = 1, r = 16 and i is clamped to 15 with f = 1, so the bottom lands exactly on
            // the last profile point.
            float r = v * WIERSZE;
            int i = Math.min(WIERSZE - 1, (int) r);
            float f = r - i;
            float py = y[i] + (y[i + 1] - y[i]) * f;
            float pz = z[i] + (z[i + 1] - z[i]) * f;
            float k = kat[i] + (kat[i + 1] - kat[i]) * f;
            // (ny, nz) is perpendicular to the row direction (cos k, sin k) in the y-z plane.
            float ny = -(float) Math.sin(k);
            float nz = (float) Math.cos(k);
            float t = trzepot(x, v);
            // Flutter moves the point along the normal, but the normal itself is left unchanged.
            return new float[] { x, py + ny * t, pz + nz * t, ny, nz };
        }

        /** Poświata: ta sama siatka co przód, na pełnej jasności. */
        void rysujPoswiate(PoseStack.Pose p, VertexConsumer vc) {
            // Same mirrored front U as rysuj, but offset 0.78 instead of POL (0.75), so the glow
            // sits 0.03 pixel in front of the cloth.
            float[][][] s = siatka();
            for (int c = 0; c < KOLUMNY; c++)
                for (int w = 0; w < WIERSZE; w++) {
                    float u0 = uv.zu0 + (1 - c / (float) KOLUMNY) * (uv.zu1 - uv.zu0);
                    float u1 = uv.zu0 + (1 - (c + 1) / (float) KOLUMNY) * (uv.zu1 - uv.zu0);
                    // odrobinę przed przodem peleryny
                    quad(p, vc, 0xF000F0, 0.78f, s[c][w], s[c + 1][w], s[c + 1][w + 1], s[c][w + 1],
                            u0, u1, uv.v(w / (float) WIERSZE), uv.v((w + 1) / (float) WIERSZE));
                }
        }

        /**
         * Points are recomputed on every call: columns x = −5..5 in pixels, rows v = 0..1.
         */
        float[][][] siatka() {
            float[][][] s = new float[KOLUMNY + 1][WIERSZE + 1][];
            for (int c = 0; c <= KOLUMNY; c++)
                for (int w = 0; w <= WIERSZE; w++)
                    s[c][w] = punkt(-5 + c, w / (float) WIERSZE);
            return s;
        }

        void rysuj(PoseStack.Pose p, VertexConsumer vc, int swiatlo) {
            float[][][] s = siatka();
            for (int c = 0; c < KOLUMNY; c++) {
                for (int w = 0; w < WIERSZE; w++) {
                    float u0 = c / (float) KOLUMNY;
                    float u1 = (c + 1) / (float) KOLUMNY;
                    float v0 = uv.v(w / (float) WIERSZE);
                    float v1 = uv.v((w + 1) / (float) WIERSZE);
                    float[] a = s[c][w], b = s[c + 1][w], cc = s[c + 1][w + 1], d = s[c][w + 1];
                    // The front U is mirrored: column 0 gets zu1, column 10 gets zu0.
                    float su0 = uv.zu0 + (1 - u0) * (uv.zu1 - uv.zu0);
                    float su1 = uv.zu0 + (1 - u1) * (uv.zu1 - uv.zu0);
                    quad(p, vc, swiatlo, POL, a, b, cc, d, su0, su1, v0, v1); // przód, U odwrócone
                    float pu0 = uv.pu0 + u0 * (uv.pu1 - uv.pu0);
                    float pu1 = uv.pu0 + u1 * (uv.pu1 - uv.pu0);
                    // The back uses −POL, and wierzcholek flips its normal by the same sign.
                    quad(p, vc, swiatlo, -POL, b, a, d, cc, pu1, pu0, v0, v1); // tył
                }
            }
            // boki: lewy i prawy brzeg tkaniny
            for (int w = 0; w < WIERSZE; w++) {
                float v0 = uv.v(w / (float) WIERSZE), v1 = uv.v((w + 1) / (float) WIERSZE);
                // bok −1 and +1 become the x normal of the left and right sides.
                brzeg(p, vc, swiatlo, s[0][w], s[0][w + 1], v0, v1, -1);
                brzeg(p, vc, swiatlo, s[KOLUMNY][w], s[KOLUMNY][w + 1], v0, v1, +1);
            }
            // dół: prosty albo z wycięciem na środku
            float[] x = wciecie
                    ? new float[] { -5, -WCIECIE_POL, 0, WCIECIE_POL, 5 }
                    : new float[] { -5, 5 };
            for (int i = 0; i < x.length - 1; i++) {
                // With the notch, x = 0 gets v = 1 − 2.25/16 ≈ 0.86 while ±3.25 and ±5 stay at 1.
                // The bottom strip therefore rises to a point in the middle.
                float[] a = punkt(x[i], wciecie ? dolV(x[i]) : 1f);
                float[] b = punkt(x[i + 1], wciecie ? dolV(x[i + 1]) : 1f);
                brzeg(p, vc, swiatlo, a, b, uv.v0, uv.v1, 0);
            }
            // Top hem from the left to the right column at v = 0; bok 0 gives it normal +y.
            brzeg(p, vc, swiatlo, s[0][0], s[KOLUMNY][0], uv.v0, uv.v1, 0); // górny rąbek
        }

        /**
         * Wysokość dolnego wierzchołka w wycięciu: 1 poza wycięciem, a ku
         * środkowi liniowo wyżej, aż o WCIECIE pikseli na samym środku.
         *
         * @param x położenie wierzchołka na osi szerokości (-5...5)
         * @return v dolnego wierzchołka (0..1)
         */
        private static float dolV(float x) {
            // Example: x = 1.625 gives f = 0.5 and v = 1 − 2.25·0.5/16 ≈ 0.93.
            float d = Math.abs(x);
            if (d >= WCIECIE_POL)
                return 1f;
            float f = (1f - d / WCIECIE_POL);
            return 1f - WCIECIE * f / WIERSZE;
        }

        private void quad(PoseStack.Pose p, VertexConsumer vc, int swiatlo, float strona,
                float[] a, float[] b, float[] c, float[] d, float u0, float u1, float v0, float v1) {
            wierzcholek(p, vc, swiatlo, a, strona, u0, v0);
            wierzcholek(p, vc, swiatlo, b, strona, u1, v0);
            wierzcholek(p, vc, swiatlo, c, strona, u1, v1);
            wierzcholek(p, vc, swiatlo, d, strona, u0, v1);
        }

        private static void wierzcholek(PoseStack.Pose p, VertexConsumer vc, int swiatlo,
                float[] q, float strona, float u, float v) {
            // signum keeps the normal unit length while turning it outward on the back face;
            // strona also moves the vertex by that distance.
            float ny = q[3] * Math.signum(strona);
            float nz = q[4] * Math.signum(strona);
            // Opaque white tint with no overlay, so the texture shows unchanged apart from
            // lighting.
            vc.addVertex(p, q[0], q[1] + q[3] * strona, q[2] + q[4] * strona).setColor(0xFFFFFFFF).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(swiatlo).setNormal(p, 0f, ny, nz);
        }

        /** Pas grubości tkaniny między punktami a i b. */
        private void brzeg(PoseStack.Pose p, VertexConsumer vc, int swiatlo, float[] a, float[] b,
                float v0, float v1, int bok) {
            float u0 = uv.bu0, u1 = uv.bu1;
            // Side strips get normal ±x. Bottom and top strips (bok 0) always get +y, whatever the
            // bend.
            float nx = bok, ny = bok == 0 ? 1 : 0;
            // czworobok: przód a → przód b → tył b → tył a
            float[][] r = {
                    { a[0], a[1] + a[3] * POL, a[2] + a[4] * POL },
                    { b[0], b[1] + b[3] * POL, b[2] + b[4] * POL },
                    { b[0], b[1] - b[3] * POL, b[2] - b[4] * POL },
                    { a[0], a[1] - a[3] * POL, a[2] - a[4] * POL }
            };
            // This local uv hides the field. u runs across the thickness and v along the edge.
            float[][] uv = { { u0, v0 }, { u0, v1 }, { u1, v1 }, { u1, v0 } };
            for (int i = 0; i < 4; i++) {
                vc.addVertex(p, r[i][0], r[i][1], r[i][2]).setColor(0xFFFFFFFF).setUv(uv[i][0], uv[i][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(swiatlo)
                        .setNormal(p, nx, ny, 0f);
            }
        }
    }

}
