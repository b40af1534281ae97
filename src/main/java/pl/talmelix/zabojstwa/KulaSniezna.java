/*
 * Draws and voices a snow-globe death effect lasting ZYCIE ms: the player's body freezes and
 * fades, a glass sphere grows around it, flakes swirl inside, cracks spread, and the shell
 * shatters into flying pieces. start must run first, because it fills the per-effect random state
 * in p.stan that rysuj casts back and reads every frame. tick plays sound cues at elapsed-time
 * thresholds that match the visual phases. rysuj derives every phase from the elapsed ms alone, so
 * a frame depends only on that time and the seeded state.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pl.talmelix.render.Bufory;

/**
 * Efekt „kuli śnieżnej”: ciało gracza zamarza i znika, wokół rośnie szklana
 * kula z wirującymi płatkami śniegu, która po chwili pęka i rozpada się na
 * kawałki.
 */
final class KulaSniezna {
    /** Całkowity czas trwania efektu. */
    static final long ZYCIE = 4700L;

    // fazy skali (ms) i pęknięcia
    private static final long ROSNIE_OD = 60L, ROSNIE_DO = 750L;
    /**
     * PEKA to PEKA_DO is the window in which cracks grow; ROZBITA starts the shatter, and rysuj
     * measures fall time tb from it.
     */
    private static final long PEKA = 3050L, PEKA_DO = 3330L, ROZBITA = 3380L;
    /**
     * Other radii are scaled from this one: flakes are clamped to 1.2, crack lines sit at 1.33,
     * the highlight at 1.2804 (0.97 × R) and the glow disc at 2.772 (2.1 × R).
     */
    private static final float R = 1.32F;         // promień kuli
    private static final float SRODEK = 1.2F;     // wysokość środka nad stopami
    private static final float PODSTAWA = 0.32F;  // wysokość podstawy
    /**
     * The shell is split into SZ latitude bands and DL longitude segments, and a face is indexed
     * as band * DL + segment.
     */
    private static final int SZ = 12, DL = 20;    // pasy szerokości × pasy długości
    private static final int PLATKI = 170;
    private static final int SZKLO = 0xDDF2FF;

    /**
     * Holds one effect's random layout, built once by start and read by rysuj and szklo.
     */
    private static final class Stan {
        // płatki: pozycje startowe przy ciele i parametry orbit w kuli
        final float[] ox = new float[PLATKI], oy = new float[PLATKI], oz = new float[PLATKI];
        /**
         * Per flake: pr is the orbit radius, wys the height relative to the centre, kat the start
         * angle, w the angular speed and r the sprite size.
         */
        final float[] pr = new float[PLATKI], wys = new float[PLATKI], kat = new float[PLATKI];
        final float[] w = new float[PLATKI], r = new float[PLATKI];
        // numer kawałka dla każdej ścianki siatki (pasy po dwa, losowej długości)
        final int[] kawalek = new int[SZ * DL];
        // kawałek: prędkość w bok, prędkość w górę, oś obrotu x/y, szybkość obrotu
        final float[][] lot = new float[SZ * DL][5];
        // rysy pęknięcia: kąt i długość
        final float[] rysaKat = new float[11], rysaDl = new float[11];
    }

    private KulaSniezna() {}

    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        Stan s = new Stan();
        Random los = p.los;
        for (int i = 0; i < PLATKI; i++) {
            s.ox[i] = (los.nextFloat() - 0.5F) * 0.6F;
            s.oy[i] = 0.1F + 1.8F * los.nextFloat();
            s.oz[i] = (los.nextFloat() - 0.5F) * 0.6F;
            // Taking the square root of a uniform value spreads orbit radii evenly over a disc's
            // area rather than crowding them at the centre; the range is 0.25 to 1.10.
            s.pr[i] = 0.25F + 0.85F * (float) java.lang.Math.sqrt(los.nextFloat());
            s.wys[i] = -0.9F + 1.9F * los.nextFloat();
            s.kat[i] = los.nextFloat() * 6.283F;
            s.w[i] = 0.7F + 0.6F * los.nextFloat();
            s.r[i] = 0.03F + 0.035F * los.nextFloat();
        }
        // Groups faces into pieces made of two bands and a run of 2 or 3 segments; a run that
        // starts at segment 18 with length 3 is clamped at DL, so it covers only two faces. That
        // gives at most 6 × 10 = 60 piece numbers.
        int nr = 0;
        for (int i = 0; i < SZ; i += 2) {
            for (int j = 0; j < DL; ) {
                int dl = 2 + los.nextInt(2);
                for (int a = i; a < java.lang.Math.min(SZ, i + 2); a++) {
                    for (int b = j; b < java.lang.Math.min(DL, j + dl); b++) s.kawalek[a * DL + b] = nr;
                }
                j += dl;
                nr++;
            }
        }
        // lot gets SZ * DL rows, which is more than the number of pieces, so any piece number
        // written to kawalek has a row.
        for (int k = 0; k < s.kawalek.length; k++) {
            s.lot[k][0] = 1.6F + 2.4F * los.nextFloat();
            s.lot[k][1] = 1.2F + 2.0F * los.nextFloat();
            s.lot[k][2] = los.nextFloat() - 0.5F;
            s.lot[k][3] = los.nextFloat() - 0.5F;
            s.lot[k][4] = 4F + 8F * los.nextFloat();
        }
        for (int i = 0; i < s.rysaKat.length; i++) {
            // Spaces the 11 crack rays evenly around the impact point, each jittered by up to ±0.2
            // rad.
            s.rysaKat[i] = (float) (6.283185307179586 * i / s.rysaKat.length) + (los.nextFloat() - 0.5F) * 0.4F;
            s.rysaDl[i] = 0.7F + 0.9F * los.nextFloat();
        }
        p.stan = s;
    }

    /**
     * Each cue has its own index for p.raz, paired with a time condition. 750 ms is the end of
     * growth, PEKA and PEKA + 160 = 3210 are the two crack hits, and ROZBITA is the shatter, which
     * stacks three sounds.
     */
    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        // o is the globe centre, SRODEK above the feet; only the first cue plays at the feet.
        Vec3 o = p.poz.add(0, SRODEK, 0);
        if (p.raz(0, true)) Przemiany.graj(mc, SoundEvents.POWDER_SNOW_PLACE, p.poz, 1F, 0.8F);
        if (p.raz(1, ms >= 300)) Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, o, 1F, 1.6F);
        if (p.raz(2, ms >= ROSNIE_DO)) Przemiany.graj(mc, SoundEvents.GLASS_PLACE, o, 1F, 1.3F);
        if (p.raz(3, ms >= 1200)) Przemiany.graj(mc, SoundEvents.POWDER_SNOW_STEP, o, 0.8F, 0.7F);
        if (p.raz(4, ms >= PEKA)) Przemiany.graj(mc, SoundEvents.GLASS_HIT, o, 1.2F, 1.4F);
        if (p.raz(5, ms >= PEKA + 160)) Przemiany.graj(mc, SoundEvents.GLASS_HIT, o, 1.2F, 1.1F);
        if (p.raz(6, ms >= ROZBITA)) {
            Przemiany.graj(mc, SoundEvents.GLASS_BREAK, o, 1.2F, 1.0F);
            Przemiany.graj(mc, SoundEvents.GLASS_BREAK, o, 0.9F, 1.3F);
            Przemiany.graj(mc, SoundEvents.AMETHYST_CLUSTER_BREAK, o, 1.0F, 1.2F);
        }
    }

    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo, Vector3f gora,
                      Vector3f przod, Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        // The cast assumes start already stored a Stan in p.stan.
        Stan s = (Stan) p.stan;
        Matrix4f baza = ps.last().pose();
        float jas = Swieta.jasnosc(p.poz.add(0, 1, 0));
        float noc = Przemiany.noc(mc);
        // Every vertex is built relative to the camera around this centre and drawn with the
        // unmoved pose baza.
        Vector3f c = new Vector3f((float) (p.poz.x - kamera.x),
                (float) (p.poz.y + SRODEK - kamera.y), (float) (p.poz.z - kamera.z));
        // Seconds since the shatter, and zero before it; at ms = 3880, tb = 0.5.
        float tb = java.lang.Math.max(0, ms - ROZBITA) / 1000F;

        // --- ciało gracza zamarza i znika
        if (ms < 2900) cialo(mc, ps, bufory, kamera, p, ms);

        // --- podstawa kuli
        VertexConsumer br = Swieta.bryla(bufory);
        // The base grows over the first 320 ms and shrinks between 3880 and 4580 ms, applied as a
        // height scale.
        float pod = EfektySwiat.easeOut(Bestie.cz(ms, 0, 320))
                * (1F - Przemiany.gladko(ms, 3880, 4580));
        if (pod > 0.01F) {
            // Only y is scaled, so the base squashes flat rather than shrinking sideways.
            Matrix4f m = Swieta.w(baza, p.poz, kamera).scale(1F, pod, 1F);
            Swieta.walec(br, m, 0F, 0.24F, 1.02F, 0x5A3A24, 1F, jas);
            Swieta.walec(br, m, 0.24F, PODSTAWA, 0.96F, Swieta.ZLOTO, 1F, jas);
        }

        VertexConsumer sz = Przemiany.szklo(bufory);
        VertexConsumer sw = Przemiany.swiatlo(bufory);
        float t = ms / 1000F;

        // --- płatki śniegu wirujące wewnątrz kuli
        float wir = Przemiany.gladko(ms, 700, 2600);
        for (int i = 0; i < PLATKI; i++) {
            // Flakes join in order of their start height: oy in 0.1..1.9 gives start times from
            // 1550 to 2450 ms, and each then takes 700 ms to move from the body to its orbit.
            long od = 1500 + (long) (s.oy[i] * 500);
            float u = Przemiany.gladko(ms, od, od + 700);
            if (u <= 0) continue;
            // As wir rises from 0 to 1, the spin multiplier goes from 1.2 to 4.4.
            float kat = s.kat[i] + t * s.w[i] * (1.2F + 3.2F * wir);
            float x = (float) java.lang.Math.cos(kat) * s.pr[i];
            float z = (float) java.lang.Math.sin(kat) * s.pr[i];
            float y = s.wys[i] + 0.12F * (float) java.lang.Math.sin(t * 2.3F + s.kat[i] * 3F);
            float d = (float) java.lang.Math.sqrt(x * x + y * y + z * z);
            float max = 1.2F;
            // Keeps flakes within 1.2 of the centre, inside the 1.32 shell; for example x = 1.1, y
            // = 1.0, z = 0 gives d ≈ 1.49, so each coordinate is scaled by about 0.81.
            if (d > max) { x *= max / d; y *= max / d; z *= max / d; }
            // The start point near the body, converted to coordinates relative to the centre by
            // subtracting SRODEK.
            float bx = s.ox[i], by = s.oy[i] - SRODEK, bz = s.oz[i];
            float px = bx + (x - bx) * u, py = by + (y - by) * u, pz = bz + (z - bz) * u;
            // After the shatter, flakes fly outward along their direction from the centre at 3.2 ×
            // w, get an extra upward push of 1.4 and are pulled down by spadek. The added 0.001
            // avoids dividing by zero for a flake exactly at the centre.
            if (tb > 0) {
                float n = (float) java.lang.Math.sqrt(px * px + py * py + pz * pz) + 0.001F;
                float v = 3.2F * s.w[i];
                px += Swieta.lot(px / n * v, 2.4F, tb);
                pz += Swieta.lot(pz / n * v, 2.4F, tb);
                py += Swieta.lot(py / n * v + 1.4F, 2.4F, tb) - Swieta.spadek(1.4F, 2.4F, tb);
            }
            // płatki gasną pod koniec efektu
            float a = u * (1F - Przemiany.gladko(ms, 4080, 4600));
            Swieta.platek(sz, baza, c.x + px, c.y + py, c.z + pz, prawo, gora, s.r[i], 0xFFFFFF, 0.95F * a);
            // At night each flake gets a second, larger, faint sprite in the light buffer.
            if (noc > 0.05F)
                Swieta.platek(sw, baza, c.x + px, c.y + py, c.z + pz, prawo, gora, s.r[i] * 2.4F, Swieta.LOD,
                        0.25F * noc * a);
        }

        // --- kula rośnie: najpierw tylna, potem przednia strona szkła
        float rosnie = EfektySwiat.easeOut(Bestie.cz(ms, ROSNIE_OD, ROSNIE_DO));
        // The back half is emitted before the front half into the same consumer, so the near glass
        // is drawn after the far glass.
        if (rosnie > 0.001F) {
            szklo(sz, baza, c, s, ms, tb, rosnie, false);
            szklo(sz, baza, c, s, ms, tb, rosnie, true);
        }
        // świecący brzeg rosnącej kuli
        if (rosnie > 0.01F && rosnie < 1F) {
            // The latitude of the growth edge: rosnie 0 gives the bottom pole, 0.5 the equator and
            // 1 the top. This matches the band limit in szklo, so the ring tracks the shell's open
            // edge.
            float fi = (float) (java.lang.Math.PI * rosnie - java.lang.Math.PI / 2);
            float yr = (float) java.lang.Math.sin(fi) * R;
            float rr = (float) java.lang.Math.cos(fi) * R;
            for (int j = 0; j < 40; j++) {
                double k0 = 6.283185307179586 * j / 40, k1 = 6.283185307179586 * (j + 1) / 40;
                Vector3f a0 = new Vector3f(c.x + (float) java.lang.Math.cos(k0) * rr, c.y + yr,
                        c.z + (float) java.lang.Math.sin(k0) * rr);
                Vector3f a1 = new Vector3f(c.x + (float) java.lang.Math.cos(k1) * rr, c.y + yr,
                        c.z + (float) java.lang.Math.sin(k1) * rr);
                // Each ring segment's facing direction is taken from its start point toward the
                // camera.
                Przemiany.smugaProsto(sw, a0, a1, new Vector3f(a0).negate().normalize(), 0.05F, Swieta.LOD,
                        0.8F * (1F - rosnie * 0.6F));
            }
        }
        // odblask na całej kuli
        float cala = Bestie.cz(ms, 600, 750) * (1F - Bestie.cz(ms, 3360, 3420));
        // The highlight sits up and to the left, tilted toward the camera, at 0.97 × R from the
        // centre. The wide disc is a glow around the whole globe that grows stronger at night.
        if (cala > 0.01F) {
            Vector3f doK = new Vector3f(c).negate().normalize();
            Vector3f lewoGora = new Vector3f(gora).mul(0.55F).sub(new Vector3f(prawo).mul(0.45F))
                    .add(new Vector3f(doK).mul(0.7F)).normalize().mul(1.2804F).add(c);
            Przemiany.dysk(sw, baza, lewoGora.x, lewoGora.y, lewoGora.z, prawo, gora, 0.32F,
                    0xFFFFFF, 0.55F * cala);
            Przemiany.dysk(sw, baza, lewoGora.x, lewoGora.y, lewoGora.z, prawo, gora, 0.1F,
                    0xFFFFFF, 0.9F * cala);
            // poświata wokół kuli
            Przemiany.dysk(sw, baza, c.x, c.y, c.z, prawo, gora, 2.772F, Swieta.LOD,
                    (0.04F + 0.10F * noc) * cala);
        }

        // --- pęknięcia rozchodzą się od punktu uderzenia
        float rys = EfektySwiat.easeOut(Bestie.cz(ms, PEKA, PEKA_DO))
                * (1F - Bestie.cz(ms, ROZBITA, ROZBITA + 60));
        // The impact point is the direction toward the camera nudged right and up. e1 and e2 span
        // the tangent plane there, and each ray bends along the sphere for rysaDl × rys radians
        // with a small zigzag across its path.
        if (rys > 0.01F) {
            Vector3f doK = new Vector3f(c).negate().normalize();
            Vector3f n0 = new Vector3f(doK).add(new Vector3f(prawo).mul(0.35F)).add(
                    new Vector3f(gora).mul(0.2F)).normalize();
            Vector3f e1 = new Vector3f(gora).cross(n0).normalize();
            Vector3f e2 = new Vector3f(n0).cross(e1).normalize();
            for (int i = 0; i < s.rysaKat.length; i++) {
                Vector3f kier = new Vector3f(e1).mul((float) java.lang.Math.cos(s.rysaKat[i]))
                        .add(new Vector3f(e2).mul((float) java.lang.Math.sin(s.rysaKat[i])));
                float dl = s.rysaDl[i] * rys;
                Vector3f prev = null;
                int n = 8;
                for (int k = 0; k <= n; k++) {
                    float kat = dl * k / n;
                    float zyg = 0.06F * (float) java.lang.Math.sin(k * 2.7F + i);
                    Vector3f d = new Vector3f(n0).mul((float) java.lang.Math.cos(kat))
                            .add(new Vector3f(kier).mul((float) java.lang.Math.sin(kat)))
                            .add(new Vector3f(kier).cross(n0).mul(zyg)).normalize().mul(1.33F).add(c);
                    if (prev != null)
                        Przemiany.smugaProsto(sw, prev, d, new Vector3f(d).negate().normalize(),
                                0.022F, 0xFFFFFF, 0.9F * (1F - 0.5F * k / n));
                    prev = d;
                }
            }
            // A bright spot marks the impact on the shell surface.
            Vector3f pu = new Vector3f(n0).mul(R).add(c);
            Przemiany.dysk(sw, baza, pu.x, pu.y, pu.z, prawo, gora, 0.35F, 0xFFFFFF, 0.6F * rys);
        }
        // błysk rozbicia
        float blysk = Przemiany.garb(ms, 3410L, 100);
        if (blysk > 0.01F)
            Przemiany.dysk(sw, baza, c.x, c.y, c.z, prawo, gora, 3.4F, 0xE8F6FF, 0.65F * blysk);
    }

    /** Jedna strona powłoki szkła; {@code przod} decyduje, czy rysujemy czoło, czy tył. */
    private static void szklo(VertexConsumer vc, Matrix4f baza, Vector3f c, Stan s, long ms,
                              float tb, float rosnie, boolean przod) {
        // The glass fades between 3830 and 4530 ms, and below 0.003 nothing is drawn.
        float a = 1F - Przemiany.gladko(ms, 3830, 4530);
        if (a <= 0.003F) return;
        // Draws only the bands the growth has reached. With rosnie = 0.42, ceil(5.04) = 6 bands
        // are drawn, and band 5 is cut at latitude 0.42π − π/2, just past its start at 5/12 of the
        // way up, so it is a thin sliver.
        int ileSz = java.lang.Math.min(SZ, (int) java.lang.Math.ceil(rosnie * SZ));
        for (int i = 0; i < ileSz; i++) {
            float fi0 = (float) (java.lang.Math.PI * i / SZ - java.lang.Math.PI / 2);
            float fi1 = (float) (java.lang.Math.PI * java.lang.Math.min((i + 1F) / SZ, rosnie) - java.lang.Math.PI / 2);
            // This skips a band that the clamp reduced to zero height.
            if (fi1 <= fi0) continue;
            for (int j = 0; j < DL; j++) {
                float th0 = (float) (6.283185307179586 * j / DL);
                float th1 = (float) (6.283185307179586 * (j + 1) / DL);
                // The corners are on the unit sphere and are scaled by R and offset by c when
                // emitted.
                Vector3f[] v = {sf(fi0, th0), sf(fi0, th1), sf(fi1, th1), sf(fi1, th0)};
                Vector3f n = sf((fi0 + fi1) / 2, (th0 + th1) / 2);
                Vector3f srodekK = new Vector3f(n).mul(R).add(c);
                Matrix4f m = baza;
                // All faces of one piece share the speeds and spin stored in lot. The outward push
                // uses each face's own centre direction, and the face turns about its own centre
                // srodekK before falling under spadek 9.
                if (tb > 0) {
                    float[] l = s.lot[s.kawalek[i * DL + j]];
                    Vector3f k = sf((fi0 + fi1) / 2, (th0 + th1) / 2);
                    m = new Matrix4f(baza)
                            .translate(srodekK.x + Swieta.lot(k.x * l[0], 1.3F, tb),
                                    srodekK.y + Swieta.lot(k.y * l[0] + l[1], 1.3F, tb)
                                            - Swieta.spadek(9F, 1.3F, tb),
                                    srodekK.z + Swieta.lot(k.z * l[0], 1.3F, tb))
                            .rotate(l[4] * tb, new Vector3f(l[2], l[3], 0.3F).normalize())
                            .translate(-srodekK.x, -srodekK.y, -srodekK.z);
                }
                Vector3f oko = new Vector3f(srodekK).negate();
                // Facing is tested with the moved normal, so a spinning piece can switch between
                // the back and front passes.
                Vector3f nw = m.transformDirection(new Vector3f(n));
                float wprost = nw.dot(oko.normalize());
                // Each face is drawn in exactly one of the two calls; a face exactly edge-on falls
                // into the back pass.
                if ((wprost > 0) != przod) continue; // rysujemy tylko swoją stronę
                float f = java.lang.Math.abs(wprost);
                // Faces seen edge-on are more opaque and whiter: f = 1 gives alpha 0.07 and f = 0
                // gives 0.57, before the fade.
                float al = (0.07F + 0.50F * (float) java.lang.Math.pow(1F - f, 3)) * a;
                int kol = EfektySwiat.argb(al, Przemiany.miesz(SZKLO, 0xFFFFFF, 1F - f));
                Przemiany.quad(vc, m,
                        c.x + v[0].x * R, c.y + v[0].y * R, c.z + v[0].z * R, kol,
                        c.x + v[1].x * R, c.y + v[1].y * R, c.z + v[1].z * R, kol,
                        c.x + v[2].x * R, c.y + v[2].y * R, c.z + v[2].z * R, kol,
                        c.x + v[3].x * R, c.y + v[3].y * R, c.z + v[3].z * R, kol);
            }
        }
    }

    /**
     * Returns a unit-sphere point from latitude fi, which runs from −π/2 at the bottom to π/2 at
     * the top, and longitude th, with y pointing up.
     */
    private static Vector3f sf(float fi, float th) {
        float cf = (float) java.lang.Math.cos(fi);
        return new Vector3f(cf * (float) java.lang.Math.cos(th), (float) java.lang.Math.sin(fi),
                cf * (float) java.lang.Math.sin(th));
    }

    private static void cialo(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera,
                              Przemiany.Pojawienie p, long ms) {
        // The body fades between 1500 and 2700 ms; rysuj stops calling this after 2900 ms.
        float a = 1F - Przemiany.gladko(ms, 1500, 2700);
        if (a <= 0.01F) return;
        float zimno = Przemiany.gladko(ms, 0, 650);
        PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
        PlayerModel model = Przemiany.model(mc, skin);
        // The arms spread and the head tips by amounts that scale with zimno over the first 650
        // ms.
        model.rightArm.zRot = 0.35F * zimno;
        model.leftArm.zRot = -0.35F * zimno;
        model.head.xRot = -0.25F * zimno;
        float unos = 0.25F * EfektySwiat.easeOut(Bestie.cz(ms, 500, 2500));
        float obrot = 90F * EfektySwiat.easeIn(Bestie.cz(ms, 600, 2800));
        // The tint moves from white toward pale blue as zimno rises.
        int tint = Przemiany.miesz(0xFFFFFF, 0xA8D8FF, zimno);
        // The lift is applied inside a pushed pose and then popped, so the caller's stack is
        // unchanged for the glass drawn afterward.
        ps.pushPose();
        ps.translate(0, unos, 0);
        Przemiany.cialo(ps, bufory, kamera, p, skin, model, obrot, 1F, 1F, 1F,
                EfektySwiat.argb(a, tint), 0xF000F0);
        ps.popPose();
    }
}
