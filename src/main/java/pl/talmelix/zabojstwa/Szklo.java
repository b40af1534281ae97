/*
 * Builds and animates a client-side effect in which a posed player model turns to glass and
 * shatters. start cuts every quad face of the model's cuboids into jittered world-space triangles
 * and groups them into up to 150 shards around randomly chosen centres. For each shard it
 * precomputes the crack edges, velocity, spin axis, landing time and fade start, and stores
 * everything in a Stan on p.stan. tick and rysuj read that state each frame with the elapsed
 * milliseconds. Before STOP the figure stands whole while cracks spread from the impact point;
 * after STOP the shards fly on a parabola, land, slide and fade, and the sounds follow the same
 * timeline. start must run first, because both tick and rysuj cast p.stan to Stan.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.talmelix.render.Bufory;

/**
 * Efekt SZKŁO: postać pęka jak szklany posąg i rozpada się na odłamki, które lecą,
 * opadają na ziemię i powoli znikają.
 *
 * Każdą ścianę kostek modelu dzielimy na drobne trójkąty, a z nich składamy odłamki
 * wokół losowo wybranych środków (do 150). Odłamki bliżej punktu uderzenia są drobniejsze.
 * Trójkąty zachowują współrzędne UV skóry gracza, więc odłamki rysuje się jego skórą.
 */
final class Szklo {
    private Szklo() {}

    /** Cały efekt. */
    static final long ZYCIE = 2750;

    /**
     * All times here are milliseconds from the start of the effect, compared against the ms passed
     * to tick and rysuj. The crack front runs from PEKA_OD to PEKA_DO, shards start to fade at
     * ZNIKA_OD plus up to 450 ms, and ZYCIE is the total length.
     */
    private static final long STOP = 420;        // koniec fazy stania, początek rozpadu
    private static final long PEKA_OD = 30;
    private static final long PEKA_DO = 390;
    private static final long ZNIKA_OD = 1550;
    private static final long ZNIKA_DO = 2350;

    /**
     * The same constant is used by start to solve for the landing time and by ruch to move shards,
     * so both must use this one value or shards would stop above or below the ground.
     */
    private static final float G = 10f;          // bloki/s² — miękkie opadanie
    /**
     * A face's cell count is its edge length divided by this, rounded: an 8-pixel edge gives
     * round(8 / 2.6) = 3 cells.
     */
    private static final float KOMORKA = 2.6f;   // rozmiar komórki siatki podziału, w pikselach modelu

    /**
     * Plain RGB values with no alpha; transparency is supplied separately through
     * EfektySwiat.argb.
     */
    private static final int BIEL = 0xF4FAFF;
    private static final int BLEKIT = 0xBFDCFF;
    private static final int CHLOD = 0xDCE9FF;

    /** Kierunek światła do odblasków. */
    private static final Vector3f SWIATLO = new Vector3f(0.3f, 1f, 0.45f).normalize();

    /** Jeden kawałek ciała — powstaje z GRUPY trójkątów. */
    private static final class Odlamek {
        /** Pozycja początkowa = średnia środków trójkątów odłamka. */
        final Vector3f c0 = new Vector3f();
        /**
         * Velocity in blocks per second, because ruch multiplies it by time in seconds.
         */
        float vx, vy, vz;
        /**
         * Spin rate in radians per second around os; ruch multiplies it by the clamped flight
         * time, so spinning stops on landing.
         */
        float omega;
        /**
         * Unit rotation axis, normalised in start.
         */
        final Vector3f os = new Vector3f();
        /** Sekunda lotu, w której odłamek dotyka ziemi. */
        float ladowanie;
        /**
         * Millisecond at which fading begins; rysuj fades and shrinks the shard over the following
         * 350 ms.
         */
        long znika;

        /** Geometria — po 15 liczb na trójkąt: xyz (względem {@link #c0}) i uv skóry każdego wierzchołka. */
        float[] tri = new float[0];
        /** Normalna każdego trójkąta z osobna — oświetlenie liczone po POWIERZCHNI. */
        float[] norm = new float[0];
        /** Czy trójkąt pochodzi z samej części modelu, a nie z jej części potomnych. */
        boolean[] podstawa = new boolean[0];
        /**
         * In start this is first used as a counter while summing triangle centres into c0, and it
         * ends equal to tri.length / 15.
         */
        int ile;

        /** Krawędzie pęknięć — po 10 liczb: dwa końce (względem {@link #c0}), normalna, odległość od uderzenia. */
        float[] kraw = new float[0];
        /**
         * Number of entries filled in kraw, so kraw.length equals ileKraw * 10.
         */
        int ileKraw;
    }

    /** Iskra brokatu. */
    private record Iskra(float x, float y, float z, float vx, float vy, float vz, long zycie, float r, float faza) {}

    /** Cały stan jednego efektu. */
    private static final class Stan {
        final List<Odlamek> odlamki = new ArrayList<>();
        final List<Iskra> brokat = new ArrayList<>();
        Identifier skin;
        /**
         * Impact point in world coordinates; crack distances and the flash and ring are measured
         * from here.
         */
        final Vector3f uderzenie = new Vector3f();
        /**
         * Largest distance from the impact to any triangle vertex. It is the final radius of the
         * crack front and the scale used to turn distances into a 0..1 factor.
         */
        float rMax;
        /** Ile dźwięków lądowania już zagrało. */
        int wyladowalo;
    }

    //
    // ----------------------------- BRYŁOWANIE -----------------------------
    //

    private static void poza(net.minecraft.client.model.player.PlayerModel m) {
        // Fixed mid-stride pose that is baked into the triangles during the visit in start; start
        // calls resetPose on every part afterwards.
        m.rightArm.xRot = -0.55f;
        m.rightArm.zRot = 0.12f;
        m.leftArm.xRot = 0.35f;
        m.leftArm.zRot = -0.18f;
        m.rightLeg.xRot = 0.32f;
        m.leftLeg.xRot = -0.28f;
        m.head.xRot = -0.18f;
        m.head.yRot = 0.15f;
    }

    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        Stan s = new Stan();
        Random los = p.los;
        // The skin's body texture becomes the texture of the translucent shard pass in rysuj,
        // which is why the triangles keep their UVs.
        PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
        s.skin = skin.body().texturePath();

        PlayerModel model = Przemiany.model(mc, skin);
        poza(model);

        // Maps model space to the world at the player's position and yaw; each cube's own pose is
        // multiplied onto it below.
        Matrix4f swiat = Przemiany.macierzCiala(p.poz, p.yaw);
        List<float[]> trojkaty = new ArrayList<>();
        for (ModelPart cz : new ModelPart[] {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg}) {
            cz.visit(new PoseStack(), (poza, sciezka, nr, kostka) -> {
                Matrix4f m = new Matrix4f(swiat).mul(poza.pose());
                // An empty path means the cube belongs to the part itself rather than to a child
                // part; only such triangles can seed shards and show cracks.
                boolean podstawa = sciezka.isEmpty();
                for (ModelPart.Polygon sc : kostka.polygons) podziel(sc, m, podstawa, los, trojkaty);
            });
        }
        for (ModelPart c : model.allParts()) c.resetPose();
        // With no geometry, an empty Stan is still stored so that tick and rysuj can cast p.stan;
        // rysuj then returns early because odlamki is empty.
        if (trojkaty.isEmpty()) { p.stan = s; return; }

        // Punkt uderzenia: pierś, odsunięta w kierunku kamery.
        Vector3f piers = new Vector3f((float) p.poz.x, (float) p.poz.y + 1.15f, (float) p.poz.z);
        // Horizontal direction to the camera, scaled to 0.2 blocks; when the camera is almost
        // directly above, the length test fails and the chest point is used unshifted.
        Vector3f doKam = new Vector3f((float) (p.kamera.x - p.poz.x), 0, (float) (p.kamera.z - p.poz.z));
        if (doKam.lengthSquared() > 1e-4f) doKam.normalize(0.2f);
        s.uderzenie.set(piers).add(doKam);
        for (float[] t : trojkaty)
            for (int k = 0; k < 3; k++)
                s.rMax = Math.max(s.rMax, s.uderzenie.distance(t[k * 5], t[k * 5 + 1], t[k * 5 + 2]));

        // Środki odłamków: losowe trójkąty podstawy, odrzucane, gdy leżą za blisko już wybranych.
        List<Vector3f> srodki = new ArrayList<>();
        List<Integer> kolejnosc = new ArrayList<>();
        // Index 18 is the base flag written by trojkat, so only base triangles are candidates for
        // shard centres.
        for (int i = 0; i < trojkaty.size(); i++) if (trojkaty.get(i)[18] > 0) kolejnosc.add(i);
        Collections.shuffle(kolejnosc, los);
        for (int i : kolejnosc) {
            Vector3f c = srodek(trojkaty.get(i));
            // The 0.5 floor on rMax keeps d from growing large when the model is tiny; d is capped
            // at 1 on the next line.
            float d = c.distance(s.uderzenie) / Math.max(0.5f, s.rMax);
            // Minimalny odstęp: 0,11 blisko uderzenia, 0,32 daleko.
            float min = 0.11f + 0.21f * Math.min(1f, d);
            boolean ok = true;
            for (Vector3f q : srodki) if (q.distance(c) < min) { ok = false; break; }
            if (ok) srodki.add(c);
            // The shuffled order makes the cap of 150 pick centres spread over the whole body
            // rather than from the first parts visited.
            if (srodki.size() >= 150) break;
        }

        // Każdy trójkąt trafia do najbliższego środka.
        int[] kawalek = new int[trojkaty.size()];
        int[] ile = new int[srodki.size()];
        for (int i = 0; i < trojkaty.size(); i++) {
            Vector3f c = srodek(trojkaty.get(i));
            int best = 0; float bd = Float.MAX_VALUE;
            for (int j = 0; j < srodki.size(); j++) {
                float d = srodki.get(j).distanceSquared(c);
                if (d < bd) { bd = d; best = j; }
            }
            kawalek[i] = best; ile[best]++;
        }

        // Negative infinity when no collision block is found, which later makes shards never land.
        double ziemia = ziemia(mc, p.poz);
        Vector3f osCiala = new Vector3f((float) p.poz.x, 0, (float) p.poz.z);

        // Arrays are sized from the counts in ile before anything is written, so each shard's
        // triangles can be stored in place.
        for (int j = 0; j < srodki.size(); j++) {
            Odlamek o = new Odlamek();
            o.tri = new float[ile[j] * 15];
            o.norm = new float[ile[j] * 3];
            o.podstawa = new boolean[ile[j]];
            s.odlamki.add(o);
        }
        // c0 is accumulated as a sum of centroids and divided on the next step; ile is incremented
        // here from zero up to the same count as ile[j].
        for (int i = 0; i < trojkaty.size(); i++) {
            Odlamek o = s.odlamki.get(kawalek[i]);
            o.c0.add(srodek(trojkaty.get(i)));
            o.ile++;
        }
        for (Odlamek o : s.odlamki) if (o.ile > 0) o.c0.div(o.ile);

        // Next free triangle slot per shard while the triangles are copied in.
        int[] wpisane = new int[srodki.size()];
        for (int i = 0; i < trojkaty.size(); i++) {
            float[] t = trojkaty.get(i);
            Odlamek o = s.odlamki.get(kawalek[i]);
            int n = wpisane[kawalek[i]]++;
            for (int k = 0; k < 3; k++) {
                // Positions are stored relative to c0 so that the shard's matrix rotates it about
                // its own centre.
                o.tri[n * 15 + k * 5]     = t[k * 5]     - o.c0.x;
                o.tri[n * 15 + k * 5 + 1] = t[k * 5 + 1] - o.c0.y;
                o.tri[n * 15 + k * 5 + 2] = t[k * 5 + 2] - o.c0.z;
                o.tri[n * 15 + k * 5 + 3] = t[k * 5 + 3];
                o.tri[n * 15 + k * 5 + 4] = t[k * 5 + 4];
            }
            o.norm[n * 3]     = t[15];
            o.norm[n * 3 + 1] = t[16];
            o.norm[n * 3 + 2] = t[17];
            o.podstawa[n] = t[18] > 0;
        }

        // Krawędzie pęknięć: wspólne krawędzie trójkątów podstawy należących do różnych odłamków.
        // Każda trafia do obu sąsiadujących odłamków, z normalną własnego trójkąta.
        Map<String, int[]> krawedzie = new HashMap<>();
        List<float[]> pekniecia = new ArrayList<>();   // ax,ay,az, bx,by,bz, nx,ny,nz, d
        List<Integer> czyje = new ArrayList<>();
        for (int i = 0; i < trojkaty.size(); i++) {
            float[] t = trojkaty.get(i);
            if (t[18] <= 0) continue;
            for (int k = 0; k < 3; k++) {
                int k2 = (k + 1) % 3;
                String a = klucz(t, k), b = klucz(t, k2);
                String kl = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
                int[] inny = krawedzie.get(kl);
                // The first triangle to see an edge records itself; a later triangle with the same
                // key completes the pair.
                if (inny == null) { krawedzie.put(kl, new int[] {i, k}); continue; }
                // An edge inside a single shard is not a crack.
                if (kawalek[inny[0]] == kawalek[i]) continue;
                // Both entries use the endpoints from t; only the normal and the owning shard come
                // from the triangle on each side.
                for (int strona = 0; strona < 2; strona++) {
                    int ti = strona == 0 ? i : inny[0];
                    float[] tt = trojkaty.get(ti);
                    float x0 = t[k * 5], y0 = t[k * 5 + 1], z0 = t[k * 5 + 2];
                    float x1 = t[k2 * 5], y1 = t[k2 * 5 + 1], z1 = t[k2 * 5 + 2];
                    // Distance from the edge midpoint to the impact; rysuj reveals the edge once
                    // the crack front passes this value.
                    float d = s.uderzenie.distance((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2);
                    pekniecia.add(new float[] {x0, y0, z0, x1, y1, z1, tt[15], tt[16], tt[17], d});
                    czyje.add(kawalek[ti]);
                }
            }
        }
        // The edges are counted per shard first so that each kraw array can be allocated at its
        // exact size.
        int[] ileK = new int[srodki.size()];
        for (int c : czyje) ileK[c]++;
        for (int j = 0; j < srodki.size(); j++) s.odlamki.get(j).kraw = new float[ileK[j] * 10];
        for (int e = 0; e < pekniecia.size(); e++) {
            Odlamek o = s.odlamki.get(czyje.get(e));
            float[] k = pekniecia.get(e);
            int n = o.ileKraw++;
            o.kraw[n * 10]     = k[0] - o.c0.x;
            o.kraw[n * 10 + 1] = k[1] - o.c0.y;
            o.kraw[n * 10 + 2] = k[2] - o.c0.z;
            o.kraw[n * 10 + 3] = k[3] - o.c0.x;
            o.kraw[n * 10 + 4] = k[4] - o.c0.y;
            o.kraw[n * 10 + 5] = k[5] - o.c0.z;
            // The normal and the impact distance are copied unchanged, since only positions are
            // made relative to c0.
            System.arraycopy(k, 6, o.kraw, n * 10 + 6, 4);
        }

        for (Odlamek o : s.odlamki) {
            // Odskok OD OSI ciała…
            Vector3f odOsi = new Vector3f(o.c0.x - osCiala.x, 0, o.c0.z - osCiala.z);
            // …i OD PUNKTU UDERZENIA.
            Vector3f odUderzenia = new Vector3f(o.c0).sub(s.uderzenie);
            float d = Math.min(1f, odUderzenia.length() / Math.max(0.5f, s.rMax));
            // Outward push from the body axis is weighted 1.4 and push away from the impact 0.8
            // before normalising, so shards mostly spread sideways.
            Vector3f kier = odOsi.mul(1.4f).add(odUderzenia.mul(0.8f));
            // Falls back to a random horizontal direction when the shard sits on the axis at the
            // impact point, which would otherwise normalise a zero vector.
            if (kier.lengthSquared() < 1e-4f) kier.set(los.nextFloat() - 0.5f, 0, los.nextFloat() - 0.5f);
            kier.normalize();
            // Odłamki bliżej uderzenia lecą szybciej.
            float v = (1.5f + 2f * los.nextFloat()) * (1.35f - 0.55f * d);
            o.vx = kier.x * v + (los.nextFloat() - 0.5f) * 0.8f;
            // Adds an upward kick of 1.2 to 3.0 blocks/s on top of the directed speed.
            o.vy = kier.y * v + 1.2f + 1.8f * los.nextFloat();
            o.vz = kier.z * v + (los.nextFloat() - 0.5f) * 0.8f;
            o.os.set(los.nextFloat() - 0.5f, los.nextFloat() - 0.5f, los.nextFloat() - 0.5f);
            // Guards the normalisation when all three random offsets happen to be near zero.
            if (o.os.lengthSquared() < 1e-4f) o.os.set(1, 0, 0);
            o.os.normalize();
            o.omega = 4f + 9f * los.nextFloat();
            // Czas spadku z parabolicznego ruchu na wysokość ziemi; bez ziemi odłamek nie ląduje.
            float h = (float) (o.c0.y - ziemia - 0.05);
            // Solves c0.y + vy·t − G·t²/2 = ground + 0.05 for the later root. Example: vy = 2, h =
            // 1 gives (2 + √(4 + 20)) / 10 ≈ 0.69 s. A shard already at or below the ground lands
            // at 0 s.
            o.ladowanie = Double.isInfinite(ziemia) ? Float.MAX_VALUE
                    : h <= 0 ? 0 : (o.vy + (float) Math.sqrt(o.vy * o.vy + 2 * G * h)) / G;
            // Fading starts between 1550 and 2000 ms, so shards disappear in a staggered way.
            o.znika = ZNIKA_OD + (long) (los.nextFloat() * 450f);
        }

        // Iskry brokatu startujące ze środków losowych odłamków.
        for (int i = 0; i < 46 && !s.odlamki.isEmpty(); i++) {
            Odlamek o = s.odlamki.get(los.nextInt(s.odlamki.size()));
            s.brokat.add(new Iskra(o.c0.x, o.c0.y, o.c0.z,
                    (los.nextFloat() - 0.5f) * 2.4f, 0.4f + 1.8f * los.nextFloat(), (los.nextFloat() - 0.5f) * 2.4f,
                    600 + (long) (los.nextFloat() * 800), 0.025f + 0.035f * los.nextFloat(), los.nextFloat() * 6.3f));
        }

        p.stan = s;
    }

    /** Tnie czworokątną ścianę siatką komórek z lekko poruszonymi węzłami na trójkąty. */
    private static void podziel(ModelPart.Polygon sc, Matrix4f m, boolean podstawa, Random los, List<float[]> wynik) {
        ModelPart.Vertex[] v = sc.vertices();
        // Faces that are not four-sided produce no triangles.
        if (v.length != 4) return;   // tylko czworokąty
        // Brzegi #0–#1 i #0–#3 wyznaczają wymiary ściany.
        float w = odl(v[0], v[1]);   // szerokość, w pikselach
        float h = odl(v[0], v[3]);   // wysokość
        if (w < 0.01f || h < 0.01f) return;
        int nx = Math.max(1, Math.round(w / KOMORKA));
        int ny = Math.max(1, Math.round(h / KOMORKA));
        // One world-space normal shared by every triangle of the face.
        Vector3f n = m.transformDirection(new Vector3f(sc.normal())).normalize();

        // Grid of (nx + 1) × (ny + 1) nodes stored row by row; node (i, j) is at j·(nx + 1) + i.
        float[][] pkt = new float[(nx + 1) * (ny + 1)][];
        for (int j = 0; j <= ny; j++)
            for (int i = 0; i <= nx; i++) {
                float s = (float) i / nx, t = (float) j / ny;
                // Węzły wewnętrzne przesuwamy losowo; brzegi ściany zostają na miejscu.
                if (i > 0 && i < nx) s += (los.nextFloat() - 0.5f) * 0.7f / nx;
                if (j > 0 && j < ny) t += (los.nextFloat() - 0.5f) * 0.7f / ny;
                // s runs along the edge v0→v1 and t along v0→v3; dwu gives v[2] at s = t = 1.
                float x = dwu(v[0].x(), v[1].x(), v[2].x(), v[3].x(), s, t);
                float y = dwu(v[0].y(), v[1].y(), v[2].y(), v[3].y(), s, t);
                float z = dwu(v[0].z(), v[1].z(), v[2].z(), v[3].z(), s, t);
                Vector3f q = m.transformPosition(new Vector3f(x / 16f, y / 16f, z / 16f));
                // Each node holds x, y, z in world blocks followed by the skin u, v at that point.
                pkt[j * (nx + 1) + i] = new float[] {
                        q.x, q.y, q.z,
                        dwu(v[0].u(), v[1].u(), v[2].u(), v[3].u(), s, t),
                        dwu(v[0].v(), v[1].v(), v[2].v(), v[3].v(), s, t)};
            }
        // Przekątne losowo w kratkach — bez tego trójkąty tworzyłyby regularny wzór.
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++) {
                // a, b, c, d are the cell corners (i, j), (i+1, j), (i+1, j+1), (i, j+1) in order
                // around the cell.
                float[] a = pkt[j * (nx + 1) + i], b = pkt[j * (nx + 1) + i + 1];
                float[] c = pkt[(j + 1) * (nx + 1) + i + 1], d = pkt[(j + 1) * (nx + 1) + i];
                if (los.nextBoolean()) {
                    wynik.add(trojkat(a, b, c, n, podstawa));
                    wynik.add(trojkat(a, c, d, n, podstawa));
                } else {
                    wynik.add(trojkat(a, b, d, n, podstawa));
                    wynik.add(trojkat(b, c, d, n, podstawa));
                }
            }
    }

    private static float[] trojkat(float[] a, float[] b, float[] c, Vector3f n, boolean podstawa) {
        // Layout: floats 0–14 are three vertices of x, y, z, u, v; 15–17 are the normal; 18 is 1
        // for a base triangle and 0 otherwise.
        float[] t = new float[19];
        System.arraycopy(a, 0, t, 0, 5);
        System.arraycopy(b, 0, t, 5, 5);
        System.arraycopy(c, 0, t, 10, 5);
        t[15] = n.x;
        t[16] = n.y;
        t[17] = n.z;
        t[18] = podstawa ? 1f : 0f;
        return t;
    }

    private static float dwu(float a, float b, float c, float d, float s, float t) {
        // Bilinear interpolation across the four corners; for example s = 0.5, t = 0 gives (a + b)
        // / 2.
        return (1 - t) * ((1 - s) * a + s * b) + t * ((1 - s) * d + s * c);
    }

    private static float odl(ModelPart.Vertex a, ModelPart.Vertex b) {
        // Straight-line distance between two model vertices, in model pixels.
        float dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Środek ciężkości trójkąta. */
    private static Vector3f srodek(float[] t) {
        return new Vector3f((t[0] + t[5] + t[10]) / 3f, (t[1] + t[6] + t[11]) / 3f, (t[2] + t[7] + t[12]) / 3f);
    }

    private static String klucz(float[] t, int k) {
        // Vertex k rounded to 1/2000 of a block, so that equal positions compare equal as text;
        // for example 0.12345 becomes 247.
        return Math.round(t[k * 5] * 2000f) + "," + Math.round(t[k * 5 + 1] * 2000f) + "," + Math.round(t[k * 5 + 2] * 2000f);
    }

    /** Wierzch pierwszego bloku z kolizją pod postacią, szukany do 7 bloków w dół.
     *  {@code -∞}, gdy żadnego nie ma. */
    private static double ziemia(Minecraft mc, Vec3 poz) {
        // The search starts half a block above the feet, so a block the player stands inside is
        // found first; seven blocks are checked in total.
        BlockPos.MutableBlockPos bp = BlockPos.containing(poz.x, poz.y + 0.5, poz.z).mutable();
        for (int i = 0; i < 7; i++) {
            BlockState st = mc.level.getBlockState(bp);
            VoxelShape ks = st.getCollisionShape(mc.level, bp);
            // ks.max gives the top of the shape within the block, so a half-height block yields
            // its Y plus 0.5.
            if (!ks.isEmpty()) return bp.getY() + ks.max(Direction.Axis.Y);
            bp.move(Direction.DOWN);
        }
        return Double.NEGATIVE_INFINITY;
    }

    //
    // ----------------------------- DŹWIĘK -----------------------------
    //

    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        Stan s = (Stan) p.stan;
        Vec3 piers = p.poz.add(0, 1.1, 0);

        // Three one-off cues, each with its own index in p.raz: a high chime at once, a low glass
        // hit at 140 ms, and three layered breaking sounds at STOP.
        if (p.raz(0, true)) Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_HIT, piers, 1.0f, 1.7f);

        if (p.raz(1, ms >= 140))
            Przemiany.graj(mc, SoundEvents.GLASS_HIT, piers, 1.0f, 0.75f);

        if (p.raz(2, ms >= STOP)) {
            Przemiany.graj(mc, SoundEvents.GLASS_BREAK, piers, 1.1f, 0.9f);
            Przemiany.graj(mc, SoundEvents.GLASS_BREAK, piers, 0.8f, 1.25f);
            Przemiany.graj(mc, SoundEvents.AMETHYST_CLUSTER_BREAK, piers, 0.6f, 1.4f);
        }

        // Dźwięki lądowania: kolejny gra, gdy ziemi dotknie następna szósta część odłamków (najwyżej 5 razy).
        if (ms > STOP && s.wyladowalo < 5) {
            // Seconds since the shatter, the same time base that ruch and the landing times use.
            float t = (ms - STOP) / 1000f;
            int ile = 0;
            for (Odlamek o : s.odlamki) if (o.ladowanie <= t) ile++;
            int prog = (s.wyladowalo + 1) * Math.max(1, s.odlamki.size() / 6);
            if (ile >= prog) {
                Przemiany.graj(mc, SoundEvents.SMALL_AMETHYST_BUD_BREAK, p.poz.add(0, 0.2, 0),
                        0.7f - 0.1f * s.wyladowalo, 1.3f + 0.12f * s.wyladowalo);
                s.wyladowalo++;
            }
        }
    }

    //
    // ----------------------------- RYSOWANIE -----------------------------
    //

    /** Pozycja i kąt obrotu odłamka — z tego samego równania, z którego liczy się czas lądowania. */
    private static float[] ruch(Odlamek o, float t) {
        // Before the shatter a shard sits at its rest position with no rotation.
        if (t <= 0) return new float[] {o.c0.x, o.c0.y, o.c0.z, 0};
        // Clamping to the landing time holds y at ground level and freezes the spin once the shard
        // has landed.
        float tl = Math.min(t, o.ladowanie);
        float x = o.c0.x + o.vx * tl;
        float z = o.c0.z + o.vz * tl;
        float y = o.c0.y + o.vy * tl - 0.5f * G * tl * tl;
        // Po lądowaniu odłamek jeszcze krótko sunie po ziemi, coraz wolniej.
        if (t > o.ladowanie) {
            // The extra slide tends towards 0.08 s worth of horizontal velocity; for example vx =
            // 3 adds at most 0.24 blocks, mostly within the first half second.
            float p = 0.08f * (1f - (float) Math.exp(-(t - o.ladowanie) * 6f));
            x += o.vx * p;
            z += o.vz * p;
        }
        return new float[] {x, y, z, o.omega * tl};
    }

    /**
     * Draws, in order, the skin-textured shards, the crack and sheen glow while ms is below 500,
     * the impact flash and ring, and after STOP the specular glints, edges and sparks.
     */
    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo, Vector3f gora, Vector3f przod, Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        Stan s = (Stan) p.stan;
        if (s.odlamki.isEmpty()) return;

        // Every position is translated by minus the camera, so the geometry is camera-relative
        // under this pose.
        Matrix4f baza = ps.last().pose();
        // Negative before STOP, which ruch treats as the rest pose.
        float t = (ms - STOP) / 1000f;
        // Light is sampled once at chest height and shared by every shard.
        int swiatlo = LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(p.poz.x, p.poz.y + 1.2, p.poz.z));

        boolean stoi = ms < STOP;

        // Macierz, obrót i przezroczystość każdego odłamka liczymy raz na klatkę.
        int n = s.odlamki.size();
        Matrix4f[] mac = new Matrix4f[n];
        Quaternionf[] obr = new Quaternionf[n];
        float[] alfa = new float[n];
        for (int i = 0; i < n; i++) {
            Odlamek o = s.odlamki.get(i);
            float[] r = ruch(o, t);
            // Znikający odłamek blednie i kurczy się.
            float zn = 1f - Przemiany.gladko(ms, o.znika, o.znika + 350);
            alfa[i] = zn;
            // The quaternion is kept separately so that the normals can be rotated without the
            // translation or scale.
            obr[i] = new Quaternionf().rotateAxis(r[3], o.os);
            mac[i] = new Matrix4f(baza)
                    .translate((float) (r[0] - kamera.x), (float) (r[1] - kamera.y), (float) (r[2] - kamera.z))
                    .rotate(obr[i])
                    .scale(Math.max(0.01f, 0.35f + 0.65f * zn));
        }

        // Najpierw same odłamki ze skórą gracza.
        VertexConsumer vc = bufory.getBuffer(RenderTypes.entityTranslucent(s.skin));
        // While standing, the shards are tinted towards CHLOD over the first 200 ms; once they fly
        // they are untinted.
        int odcien = stoi ? Przemiany.miesz(0xFFFFFF, CHLOD, Przemiany.gladko(ms, 0, 200)) : 0xFFFFFF;
        Vector3f nn = new Vector3f();
        for (int i = 0; i < n; i++) {
            Odlamek o = s.odlamki.get(i);
            if (alfa[i] <= 0.01f) continue;
            int kolor = EfektySwiat.argb(alfa[i], odcien);
            for (int k = 0; k < o.ile; k++) {
                obr[i].transform(o.norm[k * 3], o.norm[k * 3 + 1], o.norm[k * 3 + 2], nn);
                int b = k * 15;
                for (int w = 0; w < 4; w++) {
                    // min(w, 2) emits vertices 0, 1, 2, 2, so each triangle goes out as a quad
                    // whose last corner is repeated.
                    int q = b + Math.min(w, 2) * 5;
                    vc.addVertex(mac[i], o.tri[q], o.tri[q + 1], o.tri[q + 2])
                            .setColor(kolor)
                            .setUv(o.tri[q + 3], o.tri[q + 4])
                            .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                            .setLight(swiatlo)
                            .setNormal(nn.x, nn.y, nn.z);
                }
            }
        }

        // All of the glow layers from here on share this second buffer.
        vc = Przemiany.swiatlo(bufory);

        // Direction towards the viewer, used to turn strips and rings so they face the camera.
        Vector3f doOka = new Vector3f(przod).negate();

        // Pękanie: front rozchodzi się od punktu uderzenia i odsłania krawędzie pęknięć.
        if (ms < 500) {
            // The front radius grows from 0 to rMax between PEKA_OD and PEKA_DO.
            float front = s.rMax * EfektySwiat.easeOut(Bestie.cz(ms, PEKA_OD, PEKA_DO));
            float gasna = 1f - Bestie.cz(ms, STOP, STOP + 80);
            for (int i = 0; i < n; i++) {
                Odlamek o = s.odlamki.get(i);
                for (int e = 0; e < o.ileKraw; e++) {
                    int b = e * 10;
                    float d = o.kraw[b + 9];
                    if (d > front) continue;   // front jeszcze nie doszedł — szkło jest CAŁE
                    // A Gaussian peak at the front: an edge 0.12 blocks behind it gets e⁻¹ ≈ 0.37,
                    // so only edges close behind the front are drawn white.
                    float czolo = (float) Math.exp(-Math.pow((front - d) / 0.12f, 2));
                    float a = (0.55f + 0.45f * czolo) * gasna;
                    krawedz(vc, mac[i], o.kraw, b, 0.014f, 0.016f, a, czolo > 0.5f ? BIEL : BLEKIT, doOka);
                }
            }

            // Ukośny pas odblasku przesuwający się po ciele.
            float sp = -1.1f + 2.3f * Przemiany.gladko(ms, PEKA_OD + 50, PEKA_OD + 370);
            Vector3f pas = new Vector3f(prawo).add(new Vector3f(gora).mul(1.3f)).normalize();
            for (int i = 0; i < n; i++) {
                Odlamek o = s.odlamki.get(i);
                for (int k = 0; k < o.ile; k++) {
                    if (!o.podstawa[k]) continue;
                    int b = k * 15;
                    float cx = o.c0.x + (o.tri[b] + o.tri[b + 5] + o.tri[b + 10]) / 3f - s.uderzenie.x;
                    float cy = o.c0.y + (o.tri[b + 1] + o.tri[b + 6] + o.tri[b + 11]) / 3f - s.uderzenie.y;
                    float cz = o.c0.z + (o.tri[b + 2] + o.tri[b + 7] + o.tri[b + 12]) / 3f - s.uderzenie.z;
                    // Distance from the band centre in units of 0.16 blocks, giving a Gaussian
                    // highlight with a peak alpha of 0.30.
                    float u = (cx * pas.x + cy * pas.y + cz * pas.z - sp) / 0.16f;
                    float a = 0.30f * (float) Math.exp(-u * u) * gasna;
                    if (a < 0.01f) continue;
                    int c = EfektySwiat.argb(a, BIEL);
                    Przemiany.quad(vc, mac[i],
                            o.tri[b],     o.tri[b + 1],  o.tri[b + 2],  c,
                            o.tri[b + 5], o.tri[b + 6],  o.tri[b + 7],  c,
                            o.tri[b + 10],o.tri[b + 11], o.tri[b + 12], c,
                            o.tri[b + 10],o.tri[b + 11],o.tri[b + 12], c);
                }
            }
        }

        // Krótki błysk w punkcie uderzenia.
        float blysk = Przemiany.garb(ms, STOP + 15, 70);
        // Impact point relative to the camera, shared by the flash and the ring.
        Vector3f u = new Vector3f((float) (s.uderzenie.x - kamera.x), (float) (s.uderzenie.y - kamera.y), (float) (s.uderzenie.z - kamera.z));
        if (blysk > 0.01f) {
            Przemiany.dysk(vc, baza, u.x, u.y, u.z, prawo, gora, 1.6f, BLEKIT, 0.45f * blysk);
            Przemiany.dysk(vc, baza, u.x, u.y, u.z, prawo, gora, 0.5f, BIEL, 0.80f * blysk);
        }

        // Fala uderzenia: rozszerzający się pierścień.
        float to = Bestie.cz(ms, STOP, STOP + 380);
        if (to > 0 && to < 1)
            obrecz(vc, baza, u, prawo, gora, doOka, 0.3f + 2.1f * EfektySwiat.easeOut(to), 0.32f * (1 - to) * (1 - to));

        // Glints, flying edges and sparks belong only to the flight phase.
        if (stoi) return;

        // ---- FAZA LOTU ------------------------------------------------

        for (int i = 0; i < n; i++) {
            Odlamek o = s.odlamki.get(i);
            if (alfa[i] <= 0.01f) continue;

            // Shard centre in the camera frame; the half vector between the direction to the eye
            // and SWIATLO gives a Blinn-style specular term.
            Vector3f c = mac[i].transformPosition(new Vector3f());
            Vector3f h = new Vector3f(c).negate().normalize().add(SWIATLO).normalize();
            for (int k = 0; k < o.ile; k++) {
                obr[i].transform(o.norm[k * 3], o.norm[k * 3 + 1], o.norm[k * 3 + 2], nn);
                // The absolute value lights both sides of a face, and the exponent of 28 keeps the
                // glint narrow.
                float sp = (float) Math.pow(Math.abs(nn.dot(h)), 28) * alfa[i];
                if (sp < 0.03f) continue;
                int b = k * 15;
                int kol = EfektySwiat.argb(0.65f * sp, BIEL);
                Przemiany.quad(vc, mac[i],
                        o.tri[b],     o.tri[b + 1],  o.tri[b + 2],  kol,
                        o.tri[b + 5], o.tri[b + 6],  o.tri[b + 7],  kol,
                        o.tri[b + 10],o.tri[b + 11], o.tri[b + 12], kol,
                        o.tri[b + 10],o.tri[b + 11], o.tri[b + 12], kol);
            }
            for (int e = 0; e < o.ileKraw; e++) {
                int b = e * 10;
                // Krawędź świeci mocniej, gdy jej ściana odbija światło w stronę kamery.
                obr[i].transform(o.kraw[b + 6], o.kraw[b + 7], o.kraw[b + 8], nn);
                // A lower exponent than the faces, so edges catch light over a wider range of
                // angles, with alpha between 0.22 and 0.92.
                float sp = (float) Math.pow(Math.abs(nn.dot(h)), 16);
                krawedz(vc, mac[i], o.kraw, b, 0.012f, 0, (0.22f + 0.70f * sp) * alfa[i], sp > 0.4f ? BIEL : BLEKIT, doOka);
            }
        }

        // Migoczący brokat.
        for (Iskra b : s.brokat) {
            // Sparks are timed from the shatter and are hidden before it and after their own
            // lifetime.
            long w = ms - STOP;
            if (w < 0 || w > b.zycie()) continue;
            float tt = w / 1000f, f = (float) w / b.zycie();
            float x = b.x() + b.vx() * tt;
            // Gravity of 5 blocks/s², softer than the shards' G.
            float y = b.y() + b.vy() * tt - 2.5f * tt * tt;
            float z = b.z() + b.vz() * tt;
            // Fades linearly over the spark's life while twinkling with a period of about 105 ms.
            float a = (1 - f) * (0.5f + 0.5f * (float) Math.sin(w * 0.06 + b.faza()));
            float rx = (float) (x - kamera.x), ry = (float) (y - kamera.y), rz = (float) (z - kamera.z);
            // A wide faint halo four times the radius under a bright core.
            Przemiany.dysk(vc, baza, rx, ry, rz, prawo, gora, b.r() * 4f, BLEKIT, 0.25f * a);
            Przemiany.dysk(vc, baza, rx, ry, rz, prawo, gora, b.r(), BIEL, 0.95f * a);
        }
    }

    /** Jedna krawędź: odsunięta o swoją normalną (żeby siadła na swoim trójkącie, nie w szwie)
     *  i rysowana jako smuga zwrócona do kamery. */
    private static void krawedz(VertexConsumer vc, Matrix4f m, float[] k, int b, float sz, float odsun, float a, int kolor, Vector3f doOka) {
        if (a <= 0.01f) return;
        // Pushing the edge out along its own normal keeps the two shards' copies of a shared edge
        // apart, so each stays on its own triangle.
        float ox = k[b + 6] * odsun, oy = k[b + 7] * odsun, oz = k[b + 8] * odsun;
        Vector3f poczatek = m.transformPosition(new Vector3f(k[b] + ox, k[b + 1] + oy, k[b + 2] + oz));
        Vector3f koniec = m.transformPosition(new Vector3f(k[b + 3] + ox, k[b + 4] + oy, k[b + 5] + oz));
        Przemiany.smugaProsto(vc, poczatek, koniec, doOka, sz, kolor, a);
    }

    /** Pierścień o promieniu {@code r} w płaszczyźnie ekranu, złożony z 48 smug. */
    private static void obrecz(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f prawo, Vector3f gora, Vector3f doOka, float r, float a) {
        // 48 segments of 7.5° each, in the plane spanned by prawo and gora, so the ring always
        // faces the screen.
        int n = 48;
        for (int i = 0; i < n; i++) {
            double k0 = 2 * Math.PI * i / n, k1 = 2 * Math.PI * (i + 1) / n;
            Vector3f poczatek = new Vector3f(c).add(new Vector3f(prawo).mul((float) Math.cos(k0) * r)).add(new Vector3f(gora).mul((float) Math.sin(k0) * r));
            Vector3f koniec = new Vector3f(c).add(new Vector3f(prawo).mul((float) Math.cos(k1) * r)).add(new Vector3f(gora).mul((float) Math.sin(k1) * r));
            Przemiany.smuga(vc, m, poczatek, koniec, doOka, 0.09f, BLEKIT, a, a);
        }
    }
}
