/*
 * Client-side hit effects: a hit on another living entity spawns effect objects into static lists,
 * and each rendered frame advances and draws them. uderzono filters the hit and efekt picks the
 * effect set from the configured style. rysuj measures the frame time, calls ruch to move, bounce,
 * age and remove the objects, then emits camera-relative vertices through the disc, ring and splat
 * helpers. Falling drops that land on a solid block can leave ground splats (Plama). All lists are
 * static and unsynchronised, so creation and drawing are expected to run on the client thread.
 */
package pl.talmelix.trafienia;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;
import pl.talmelix.render.Bufory;
import pl.talmelix.render.Warstwy;

/**
 * Efekty trafienia po stronie klienta: krople z grawitacją i smugami, plamy na ziemi,
 * fale, błyski i odłamki kryształu, zależnie od stylu wybranego w konfiguracji.
 * Ruch liczony per ramka z czasu między ramkami; elementy usuwane po zaniku.
 */
public final class Trafienia {

    // liczba segmentów dysku
    private static final int SEG = 32;
    /**
     * Number of sectors in a splat outline, finer than SEG so the wobbly edge and its spikes stay
     * smooth.
     */
    private static final int SEG_PLAMY = 48;
    /**
     * Cap on live drops, checked by both drop-spawning loops before each add, so a burst stops
     * early once the list is full.
     */
    private static final int MAX_KROPLI = 260;
    /**
     * Cap on live splats, checked in ruch before a landing drop creates a new one.
     */
    private static final int MAX_PLAM = 48;
    /**
     * Default downward acceleration for drops in blocks per second squared, since dt is in
     * seconds; kropleStylu overwrites it per drop.
     */
    private static final float GRAWITACJA = 15.0F;

    /**
     * Moving drop: world position in doubles, velocity in blocks per second, radius r, age wiek
     * and lifetime zycie in seconds; g, smuga and plami hold the defaults used by the default
     * style.
     */
    private static final class Kropla {
        double x, y, z;
        float vx, vy, vz;
        float r, wiek, zycie;
        float g = GRAWITACJA;
        float smuga = 0.07F;     // długość smugi względem prędkości
        boolean plami = true;
    }

    /** Kryształowy odłamek: trójkątna płytka spadająca, obrót wokół stałej osi. */
    private static final class Odlamek {
        double x, y, z;
        float vx, vy, vz;
        float wiek, zycie, r;
        float obrot, obrotV;
        org.joml.Vector3f os = new org.joml.Vector3f();
    }

    /**
     * Ground splat: faza shifts the sine terms of its outline so each splat gets a different
     * shape, and each satelity entry is {dx, dz, size}, all as fractions of the splat radius.
     */
    private static final class Plama {
        double x, y, z;
        float r, wiek;
        float zycie;
        float faza;
        float[][] satelity;
    }

    /**
     * Used both for expanding rings (FALE) and for flashes (BLYSKI); a negative wiek delays
     * drawing until ruch has aged it past zero, which also lengthens the total lifetime by that
     * delay.
     */
    private static final class Fala {
        double x, y, z;
        float wiek;
        float zycie;
        float r;
        float szer = 0.16F;      // grubość pierścienia jako ułamek r
        boolean pozioma;         // płaska na ziemi vs zwrócona do kamery
    }

    /**
     * Filled by efekt, aged and pruned in ruch, drawn in rysuj; wyczysc empties all five together.
     */
    private static final java.util.List<Kropla> KROPLE = new java.util.ArrayList<>();
    private static final java.util.List<Plama> PLAMY = new java.util.ArrayList<>();
    private static final java.util.List<Fala> FALE = new java.util.ArrayList<>();
    private static final java.util.List<Fala> BLYSKI = new java.util.ArrayList<>();
    private static final java.util.List<Odlamek> ODLAMKI = new java.util.ArrayList<>();
    /**
     * One shared generator for every random offset, speed, size and lifetime.
     */
    private static final Random LOS = new Random();
    /**
     * System.nanoTime of the previous rysuj call; 0 marks that no frame has been timed yet, so the
     * first frame uses dt = 0.
     */
    private static long ostatnio;

    private Trafienia() {}

    /**
     * Entry point for a hit: ignores it when the module is off, the target is not living, there is
     * no local player, or the target is the player.
     */
    public static void uderzono(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        if (!Modul.TRAFIENIA.wlaczony() || !(e instanceof LivingEntity) || mc.player == null || e == mc.player) return;
        // kryt is true only while the player has fall distance, is off the ground, not in water
        // and not on a climbable block; it enlarges and multiplies most effects.
        boolean kryt = mc.player.fallDistance > 0.0 && !mc.player.onGround()
                && !mc.player.isInWater() && !mc.player.onClimbable();
        efekt(mc, e, kryt);
    }

    private static void efekt(Minecraft mc, Entity e, boolean kryt) {
        Konfig k = TalmelixClient.konfig;
        // k.trSila ograniczone do 0.5..2.0
        float sila = Math.max(0.5F, Math.min(2.0F, k.trSila));
        // Vector from 60% of the target's height up to the player's eyes; only its horizontal part
        // is kept below.
        Vec3 doOka = mc.player.getEyePosition().subtract(e.position().add(0.0, e.getBbHeight() * 0.6, 0.0));
        Vec3 kier = new Vec3(doOka.x, 0.0, doOka.z).normalize();
        // Hit point on the side of the bounding box facing the player: half the width along the
        // horizontal direction toward the player, 60% of the height up.
        Vec3 p = e.position().add(kier.x * e.getBbWidth() * 0.5, e.getBbHeight() * 0.6, kier.z * e.getBbWidth() * 0.5);

        // wspólny błysk w miejscu trafienia
        BLYSKI.add(fala(p, 0.16F, kryt ? 1.2F : 0.85F, false));

        // Arrow cases do not fall through; any style string other than the three named ones takes
        // the default set.
        switch (k.trStyl) {
            case "ISKRY" -> {
                if (k.trFala) FALE.add(fala(p, 0.30F, kryt ? 1.3F : 1.0F, false));
                // 20 or 30 drops scaled by sila at 5–9 blocks/s, gravity 7 and short streaks;
                // plami is false, so these never make splats.
                kropleStylu(p, kier, Math.round((kryt ? 30 : 20) * sila), 5.0F, 9.0F, 7.0F, 0.15F, false, 0.40F, 0.016F);
            }
            case "KREGI" -> {
                for (int i = 0; i < 3; i++) {
                    // Ring radii grow by 55% per index, e.g. 0.8, 1.24 and 1.68 without kryt.
                    Fala f = fala(p, 0.50F, (kryt ? 1.0F : 0.80F) * (1.0F + 0.55F * i), false);
                    f.wiek = -0.09F * i;   // opóźniony start kolejnych pierścieni
                    f.szer = 0.055F;       // wąski pierścień
                    FALE.add(f);
                }
                // Slow drops with no gravity and no streak, giving a floating burst around the hit
                // point.
                kropleStylu(p, kier, kryt ? 14 : 10, 1.5F, 2.5F, 0.0F, 0.0F, false, 0.50F, 0.030F);
            }
            case "KRYSZTAL" -> {
                // Flat ring just above the target's feet rather than at the hit point.
                if (k.trFala) FALE.add(fala(e.position().add(0.0, 0.06, 0.0), 0.50F, kryt ? 2.0F : 1.5F, true));
                int n = Math.round((kryt ? 16 : 11) * sila);
                for (int i = 0; i < n; i++) {
                    Odlamek o = new Odlamek();
                    o.x = p.x; o.y = p.y; o.z = p.z;
                    // atan2 of the negated direction aims away from the player, i.e. behind the
                    // target, with a Gaussian spread of about 1.1 rad.
                    double kat = Math.atan2(-kier.z, -kier.x) + LOS.nextGaussian() * 1.1;
                    float v = 2.5F + LOS.nextFloat() * 3.0F;
                    o.vx = (float) Math.cos(kat) * v;
                    o.vz = (float) Math.sin(kat) * v;
                    o.vy = 2.0F + LOS.nextFloat() * 3.5F;
                    o.r = 0.060F + LOS.nextFloat() * 0.070F;
                    o.zycie = 0.7F + LOS.nextFloat() * 0.5F;
                    o.obrotV = (LOS.nextFloat() - 0.5F) * 18.0F;
                    // Random spin axis, normalised, fixed for the shard's life; odlamek rotates by
                    // obrot around it.
                    o.os.set(LOS.nextFloat() - 0.5F, LOS.nextFloat() - 0.5F, LOS.nextFloat() - 0.5F).normalize();
                    ODLAMKI.add(o);
                }
            }
            default -> {
                if (k.trFala) {
                    FALE.add(fala(p, 0.42F, kryt ? 1.7F : 1.25F, false));
                    if (kryt) FALE.add(fala(p, 0.60F, 2.3F, false));
                    FALE.add(fala(e.position().add(0.0, 0.06, 0.0), 0.55F, kryt ? 2.2F : 1.6F, true));
                }
                int ile = Math.round((kryt ? 22 : 14) * sila);
                // Default drops keep the Kropla field defaults: gravity GRAWITACJA, streak 0.07
                // and plami true, so only these can leave splats.
                for (int i = 0; i < ile && KROPLE.size() < MAX_KROPLI; i++) {
                    Kropla d = new Kropla();
                    d.x = p.x; d.y = p.y; d.z = p.z;
                    // Same away-from-player aim with a tighter 0.9 rad spread; upward speed 1.5–6
                    // gives an arc that falls back onto the ground.
                    double kat = Math.atan2(-kier.z, -kier.x) + LOS.nextGaussian() * 0.9;
                    float poz = 2.2F + LOS.nextFloat() * 3.6F;
                    d.vx = (float) Math.cos(kat) * poz;
                    d.vz = (float) Math.sin(kat) * poz;
                    d.vy = 1.5F + LOS.nextFloat() * 4.5F;
                    d.r = (0.035F + LOS.nextFloat() * 0.050F) * (kryt ? 1.25F : 1.0F);
                    d.zycie = 0.9F + LOS.nextFloat() * 0.5F;
                    KROPLE.add(d);
                }
            }
        }
    }

    /** Rozsyp drobin w stożku ZA ciosem (przeciwnie do kier), szerokim, z dużą wariacją szybkości. */
    private static void kropleStylu(Vec3 p, Vec3 kier, int ile, float vOd, float vDo, float g, float smuga,
            boolean plami, float zycie, float r) {
        // Shares MAX_KROPLI with the default style, so a full list silently drops the remaining
        // particles.
        for (int i = 0; i < ile && KROPLE.size() < MAX_KROPLI; i++) {
            Kropla d = new Kropla();
            d.x = p.x; d.y = p.y; d.z = p.z;
            // Random Gaussian direction biased upward (y scaled by 0.7 and shifted by 0.3), then
            // nudged by 0.4 of the away-from-player direction and renormalised, so drops spread
            // widely but lean behind the target.
            org.joml.Vector3f kierunek = new org.joml.Vector3f(
                    (float) LOS.nextGaussian(), (float) LOS.nextGaussian() * 0.7F + 0.3F,
                    (float) LOS.nextGaussian()).normalize()
                    .add((float) -kier.x * 0.4F, 0.0F, (float) -kier.z * 0.4F).normalize();
            // Speed uniform in [vOd, vDo); with vOd = vDo = 0 the drops would not move.
            float v = vOd + LOS.nextFloat() * (vDo - vOd);
            d.vx = kierunek.x * v; d.vy = kierunek.y * v; d.vz = kierunek.z * v;
            // Radius and lifetime vary by ±30% and ±25% around the passed values.
            d.r = r * (0.7F + LOS.nextFloat() * 0.6F);
            d.zycie = zycie * (0.75F + LOS.nextFloat() * 0.5F);
            d.g = g; d.smuga = smuga; d.plami = plami;
            KROPLE.add(d);
        }
    }

    /**
     * Fresh Fala with age 0 and the default 0.16 ring thickness; callers adjust wiek or szer
     * afterwards.
     */
    private static Fala fala(Vec3 p, float zycie, float r, boolean pozioma) {
        Fala f = new Fala();
        f.x = p.x; f.y = p.y; f.z = p.z; f.zycie = zycie; f.r = r; f.pozioma = pozioma;

        return f;
    }

    public static void rysuj(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        long teraz = System.nanoTime();
        // Example: a 30 ms frame gives dt 0.03, while a 200 ms stall is capped at 0.05, so objects
        // never jump far or tunnel through blocks after a pause.
        float dt = ostatnio == 0L ? 0.0F : Math.min(0.05F, (teraz - ostatnio) / 1.0E9F);
        // Updated before the early return, so idle frames keep the clock current and the first
        // frame with effects gets only one frame's dt.
        ostatnio = teraz;
        // mc.level must exist because ruch samples block collision shapes.
        if (mc.level == null || (KROPLE.isEmpty() && PLAMY.isEmpty() && FALE.isEmpty()
                && BLYSKI.isEmpty() && ODLAMKI.isEmpty())) return;

        // Any RuntimeException, including from movement, wipes every effect list and logs one
        // line, so rendering continues without them.
        try {   // bezpiecznik: błąd czyści efekty zamiast przerywać renderowanie
        ruch(mc, dt);
        // All vertices are built relative to this camera position; prawo and gora are the camera's
        // right and up axes, used for billboards that face the viewer.
        Vec3 kam = ctx.levelState().cameraRenderState.pos;
        Quaternionf orient = ctx.levelState().cameraRenderState.orientation;
        org.joml.Vector3f prawo = orient.transform(new org.joml.Vector3f(1, 0, 0));
        org.joml.Vector3f gora = orient.transform(new org.joml.Vector3f(0, 1, 0));
        Matrix4f m = ctx.poseStack().last().pose();
        // Index 0 is used for glows, splat bodies and transparent edges, index 1 for drop bodies,
        // streak heads and ring highlights.
        int[] kol = kolory(TalmelixClient.konfig.trKolor);

        // 1) plamy
        if (!PLAMY.isEmpty()) {
            // Splat bodies go to the debug quad buffer, because plama emits four vertices per
            // cell; everything after uses the glow layer.
            VertexConsumer vc = Bufory.z(ctx).getBuffer(RenderTypes.debugQuads());
            for (Plama p : PLAMY) plama(vc, m, p, kam, kol);
        }
        VertexConsumer vc = Bufory.z(ctx).getBuffer(Warstwy.poswiata());
        // poświata plam
        for (Plama p : PLAMY) {
            float t = p.wiek / p.zycie;
            float a = 0.35F * (1.0F - t) * (1.0F - t);   // dogaszenie kwadratowe
            // Flat glow disc 1.9× the splat radius, lifted slightly above it and fading with the
            // square of remaining life, e.g. alpha 0.0875 at half life.
            if (a > 0.01F) kolo(vc, m, rel(p.x, p.y + 0.010, p.z, kam), new org.joml.Vector3f(1, 0, 0),
                    new org.joml.Vector3f(0, 0, 1), p.r * 1.9F, kol[0], a, 0.0F);
        }
        // 2) fale + błyski (wygaszane kwadratem)
        for (Fala f : FALE) fala(vc, m, f, kam, prawo, gora, kol);
        for (Fala b : BLYSKI) {
            float t = b.wiek / b.zycie;
            float a = (1.0F - t) * (1.0F - t);
            org.joml.Vector3f s = rel(b.x, b.y, b.z, kam);
            // Flash radius grows from 60% to 100% of r while three stacked discs (wide glow, mid
            // core, small 0x00FFFFFF centre) fade together.
            float r = b.r * (0.6F + 0.4F * easeOut(t));
            kolo(vc, m, s, prawo, gora, r * 1.6F, kol[0], 0.45F * a, 0.0F);
            kolo(vc, m, s, prawo, gora, r * 0.7F, kol[1], 0.90F * a, 0.0F);
            kolo(vc, m, s, prawo, gora, r * 0.3F, 0x00FFFFFF, a, 0.0F);
        }
        // 3) krople + kryształowe odłamki
        for (Kropla d : KROPLE) kropla(vc, m, d, kam, prawo, gora, kol);
        for (Odlamek o : ODLAMKI) odlamek(vc, m, o, kam, kol);
        } catch (RuntimeException e) {
            wyczysc();
            TalmelixClient.LOG.warn("Efekt trafienia przerwany: {}", e.toString());
        }
    }

    private static void ruch(Minecraft mc, float dt) {
        // Iterates backward so remove(i) does not skip the next element.
        for (int i = KROPLE.size() - 1; i >= 0; i--) {
            Kropla d = KROPLE.get(i);
            d.wiek += dt;
            d.vy -= d.g * dt;
            // Frame-rate independent horizontal drag: with dt 0.05 each step keeps about 94% of
            // the speed; vertical speed only gets gravity.
            float opor = (float) Math.exp(-dt * 1.2F);
            d.vx *= opor; d.vz *= opor;
            double nx = d.x + d.vx * dt, ny = d.y + d.vy * dt, nz = d.z + d.vz * dt;
            // Collision is tested at the next position before moving, so a drop that would enter a
            // solid block is removed without moving into it.
            BlockPos bp = BlockPos.containing(nx, ny, nz);
            BlockState stan = mc.level.getBlockState(bp);
            if (!stan.getCollisionShape(mc.level, bp).isEmpty()) {
                // A splat needs a splat-capable drop moving downward, splats enabled in config,
                // room under MAX_PLAM and a 45% chance; otherwise the drop just disappears.
                if (d.plami && d.vy < 0.0F && TalmelixClient.konfig.trPlamy
                        && PLAMY.size() < MAX_PLAM && LOS.nextFloat() < 0.45F) {
                    // Placed on top of the hit block's cell (its Y plus 1) with a small lift,
                    // regardless of the block's actual shape height.
                    plama(nx, bp.getY() + 1.012, nz, d.r);
                }
                KROPLE.remove(i);
            } else {
                d.x = nx; d.y = ny; d.z = nz;
                // Expiry is checked only for drops that moved; colliding ones were already removed
                // above.
                if (d.wiek > d.zycie) KROPLE.remove(i);
            }
        }
        // Age is added inside the predicate, so aging and pruning happen in one pass; the object
        // is removed once age exceeds its lifetime.
        PLAMY.removeIf(p -> (p.wiek += dt) > p.zycie);
        FALE.removeIf(f -> (f.wiek += dt) > f.zycie);
        BLYSKI.removeIf(f -> (f.wiek += dt) > f.zycie);
        for (int i = ODLAMKI.size() - 1; i >= 0; i--) {
            Odlamek o = ODLAMKI.get(i);
            o.wiek += dt;
            o.vy -= 12.0F * dt;   // grawitacja odłamków
            o.obrot += o.obrotV * dt;
            o.x += o.vx * dt; o.y += o.vy * dt; o.z += o.vz * dt;
            // odbicie od ziemi
            BlockPos bp = BlockPos.containing(o.x, o.y, o.z);
            if (!mc.level.getBlockState(bp).getCollisionShape(mc.level, bp).isEmpty()) {
                o.y = bp.getY() + 1.02;
                // Example: vy −5 becomes 1.75 upward, and horizontal speed and spin are damped, so
                // repeated contacts settle the shard.
                o.vy = Math.abs(o.vy) * 0.35F;   // lekkie podskoczenie
                o.vx *= 0.6F; o.vz *= 0.6F;
                o.obrotV *= 0.5F;
            }
            if (o.wiek > o.zycie) ODLAMKI.remove(i);
        }
    }

    private static void plama(double x, double y, double z, float r) {
        Plama p = new Plama();
        // Each new splat sits 0.0004 higher than the count before it, e.g. with 10 splats live it
        // is raised by 0.004.
        p.x = x; p.y = y + PLAMY.size() * 0.0004; p.z = z;   // mikro-stopnie, żeby się nie zlewały
        // Splat radius is 2.6–4.4× the drop radius and it lives 1.5–2.2 s.
        p.r = r * (2.6F + LOS.nextFloat() * 1.8F);
        p.zycie = 1.5F + LOS.nextFloat() * 0.7F;
        p.faza = LOS.nextFloat() * 100.0F;
        // 3 to 7 satellite droplets placed 1.3–2.4 splat radii from the centre, each 0.10–0.30 of
        // the radius in size.
        int n = 3 + LOS.nextInt(5);
        p.satelity = new float[n][];
        for (int i = 0; i < n; i++) {
            float kat = LOS.nextFloat() * 6.2832F;
            float od = 1.3F + LOS.nextFloat() * 1.1F;
            p.satelity[i] = new float[] {(float) Math.cos(kat) * od, (float) Math.sin(kat) * od,
                    0.10F + LOS.nextFloat() * 0.20F};
        }
        PLAMY.add(p);
    }

    private static void plama(VertexConsumer vc, Matrix4f m, Plama p, Vec3 kam, int[] kol) {
        float t = p.wiek / p.zycie;
        // Scale pops in over the first 0.14 s with overshoot: easeOutBack passes above 1 before
        // settling at exactly 1.
        float skala = easeOutBack(Math.min(1.0F, p.wiek / 0.14F));
        // Example: at t = 0.825 the linear fade is 0.5, squared to 0.25.
        float a = t < 0.65F ? 1.0F : 1.0F - (t - 0.65F) / 0.35F;   // utrzymanie, potem miękki zanik
        a = a * a;   // dogaszanie kwadratowe
        if (a < 0.01F) return;
        org.joml.Vector3f s = rel(p.x, p.y, p.z, kam);
        float r = p.r * skala;
        // krzywa promienia per sektor — jedna dla wszystkich warstw
        float[] rk = new float[SEG_PLAMY + 1];
        for (int i = 0; i <= SEG_PLAMY; i++) {
            double k = i * Math.PI * 2.0 / SEG_PLAMY;
            double w = 1.0 + 0.16 * Math.sin(3.0 * k + p.faza) + 0.10 * Math.sin(5.0 * k + p.faza * 2.0F)
                    + 0.06 * Math.sin(9.0 * k + p.faza * 3.0F)
                    + 0.45 * Math.pow(Math.max(0.0, Math.sin(7.0 * k + p.faza * 1.7)), 8.0);   // ostre języki krwi
            rk[i] = r * (float) w;
        }
        // warstwy: jasny środek → ciało → przezroczysta krawędź
        int srodek = argb(0.92F * a, mieszaj(kol[0], 0xFFFFFF, 0.35F));
        int ciało = argb(0.88F * a, kol[0]);
        int brzeg = argb(0.0F, kol[0]);   // krawędź: ten sam odcień, alfa 0
        // Each sector is split into three radial bands along the shared contour: centre to 45%,
        // 45% to 92%, and a thin fade from 92% to 106%.
        float[] pr = {0.0F, 0.45F, 0.92F, 1.06F};   // promienie warstw względem krzywej
        int[] kl = {srodek, ciało, ciało, brzeg};
        for (int i = 0; i < SEG_PLAMY; i++) {
            double k0 = i * Math.PI * 2.0 / SEG_PLAMY, k1 = (i + 1) * Math.PI * 2.0 / SEG_PLAMY;
            float c0 = (float) Math.cos(k0), s0 = (float) Math.sin(k0);
            float c1 = (float) Math.cos(k1), s1 = (float) Math.sin(k1);
            for (int j = 0; j < pr.length - 1; j++) {
                // One quad per band per sector; the inner two vertices use band j and the outer
                // two band j + 1, so colours blend radially and adjacent sectors share edges.
                vc.addVertex(m, s.x + c0 * rk[i] * pr[j], s.y, s.z + s0 * rk[i] * pr[j]).setColor(kl[j]);
                vc.addVertex(m, s.x + c1 * rk[i + 1] * pr[j], s.y, s.z + s1 * rk[i + 1] * pr[j]).setColor(kl[j]);
                vc.addVertex(m, s.x + c1 * rk[i + 1] * pr[j + 1], s.y, s.z + s1 * rk[i + 1] * pr[j + 1]).setColor(kl[j + 1]);
                vc.addVertex(m, s.x + c0 * rk[i] * pr[j + 1], s.y, s.z + s0 * rk[i] * pr[j + 1]).setColor(kl[j + 1]);
            }
        }
        // satelity: [dx, dz, promień] względem promienia plamy
        float sk2 = easeOutBack(Math.max(0.0F, Math.min(1.0F, (p.wiek - 0.05F) / 0.16F)));
        for (float[] st : p.satelity) {
            float sr = p.r * st[2] * sk2;
            // Skips satellites too small to see, which includes every satellite while sk2 is still
            // 0.
            if (sr < 0.002F) continue;
            // Offsets use the current scaled radius r, so satellites move outward as the splat
            // grows.
            float cx = s.x + st[0] * r, cz = s.z + st[1] * r;
            for (int i = 0; i < 20; i++) {
                float c0 = (float) Math.cos(i * Math.PI * 2 / 20), s0 = (float) Math.sin(i * Math.PI * 2 / 20);
                float c1 = (float) Math.cos((i + 1) * Math.PI * 2 / 20), s1 = (float) Math.sin((i + 1) * Math.PI * 2 / 20);
                // Each of 20 segments emits two quads: an inner body cell from the centre out to
                // 0.85 of the size, then an edge cell from 0.85 to 1.15 fading to transparent.
                vc.addVertex(m, cx, s.y, cz).setColor(ciało);
                vc.addVertex(m, cx, s.y, cz).setColor(ciało);
                vc.addVertex(m, cx + c1 * sr * 0.85F, s.y, cz + s1 * sr * 0.85F).setColor(ciało);
                vc.addVertex(m, cx + c0 * sr * 0.85F, s.y, cz + s0 * sr * 0.85F).setColor(ciało);
                vc.addVertex(m, cx + c0 * sr * 0.85F, s.y, cz + s0 * sr * 0.85F).setColor(ciało);
                vc.addVertex(m, cx + c1 * sr * 0.85F, s.y, cz + s1 * sr * 0.85F).setColor(ciało);
                vc.addVertex(m, cx + c1 * sr * 1.15F, s.y, cz + s1 * sr * 1.15F).setColor(brzeg);
                vc.addVertex(m, cx + c0 * sr * 1.15F, s.y, cz + s0 * sr * 1.15F).setColor(brzeg);
            }
        }
    }

    private static void fala(VertexConsumer vc, Matrix4f m, Fala f, Vec3 kam, org.joml.Vector3f prawo,
            org.joml.Vector3f gora, int[] kol) {
        // Delayed rings (negative age from the KREGI style) are not drawn until they reach age 0.
        if (f.wiek < 0.0F) return;
        float t = f.wiek / f.zycie;
        float a = (float) Math.pow(1.0F - t, 1.5);
        // easeOut: szybki start, potem hamowanie
        float r = f.r * (0.15F + 0.85F * easeOut(t));
        float sz = f.r * f.szer * (1.0F - 0.6F * t);   // pierścień się wychudza z czasem
        org.joml.Vector3f s = rel(f.x, f.y, f.z, kam);
        // Flat rings lie in the world X–Z plane; others use the camera's right and downward axes
        // so they face the viewer.
        org.joml.Vector3f p = f.pozioma ? new org.joml.Vector3f(1, 0, 0) : prawo;
        org.joml.Vector3f q = f.pozioma ? new org.joml.Vector3f(0, 0, 1) : new org.joml.Vector3f(gora).negate();
        // przezroczysty brzeg → jasne ostrze → przezroczysty brzeg
        int jasny = mieszaj(kol[1], 0xFFFFFF, 0.5F);
        // Two gradient rings meet at radius r: the inner one brightens outward, the outer one is
        // 0.6 as wide and fades out, giving a sharp bright crest.
        pierscien(vc, m, s, p, q, r - sz, r, argb(0.0F, kol[0]), argb(0.90F * a, jasny));
        pierscien(vc, m, s, p, q, r, r + sz * 0.6F, argb(0.90F * a, jasny), argb(0.0F, kol[0]));
    }

    private static void kropla(VertexConsumer vc, Matrix4f m, Kropla d, Vec3 kam,
            org.joml.Vector3f prawo, org.joml.Vector3f gora, int[] kol) {
        float t = d.wiek / d.zycie;
        // dogaszanie w ostatnich 30% życia
        float a = t < 0.7F ? 1.0F : 1.0F - (t - 0.7F) / 0.3F;
        org.joml.Vector3f s = rel(d.x, d.y, d.z, kam);
        // Drops shrink to 65% of their radius by the end of life.
        float r = d.r * (1.0F - 0.35F * t);
        org.joml.Vector3f v = new org.joml.Vector3f(d.vx, d.vy, d.vz);
        float pr = v.length();
        // Streak only for drops faster than 0.3 blocks/s with a positive smuga; smuga 0 disables
        // it.
        if (pr > 0.3F && d.smuga > 0.0F) {
            // smuga: jasna głowa + zanikający ogon przeciwnie do prędkości
            org.joml.Vector3f doKam = new org.joml.Vector3f(s).negate().normalize();
            // Width axis perpendicular to both the velocity and the line of sight; when they are
            // nearly parallel the cross product is tiny and no streak is drawn.
            org.joml.Vector3f w = new org.joml.Vector3f(v).cross(doKam);
            if (w.lengthSquared() > 1.0E-6F) {
                w.normalize().mul(r * 0.9F);
                // Tail length is speed × smuga capped at 0.9 blocks, e.g. 8 blocks/s × 0.07 gives
                // 0.56 behind the drop.
                org.joml.Vector3f ogon = new org.joml.Vector3f(v).normalize().mul(-Math.min(0.9F, pr * d.smuga)).add(s);
                int g = argb(0.70F * a, kol[1]);
                int o = argb(0.0F, kol[0]);
                vc.addVertex(m, s.x + w.x, s.y + w.y, s.z + w.z).setColor(g);
                vc.addVertex(m, s.x - w.x, s.y - w.y, s.z - w.z).setColor(g);
                vc.addVertex(m, ogon.x, ogon.y, ogon.z).setColor(o);
            }
        }
        // A wide faint camera-facing glow three times the radius, then the solid body at full
        // radius.
        kolo(vc, m, s, prawo, gora, r * 3.0F, kol[0], 0.35F * a, 0.0F);   // poświata
        kolo(vc, m, s, prawo, gora, r, kol[1], a, 0.0F);                   // korpus
    }

    /** Odłamek kryształu: trójkąt obracany wokół osi + lekka poświata. */
    private static void odlamek(VertexConsumer vc, Matrix4f m, Odlamek o, Vec3 kam, int[] kol) {
        float t = o.wiek / o.zycie;
        float a = t < 0.7F ? 1.0F : 1.0F - (t - 0.7F) / 0.3F;
        org.joml.Vector3f s = rel(o.x, o.y, o.z, kam);
        // Rotation by the accumulated angle obrot around the shard's fixed axis os.
        Quaternionf q = new Quaternionf().rotateAxis(o.obrot, o.os);
        org.joml.Vector3f w0 = q.transform(new org.joml.Vector3f(0, o.r * 1.4F, 0)).add(s);      // szczyt
        org.joml.Vector3f w1 = q.transform(new org.joml.Vector3f(o.r * 0.8F, -o.r * 0.7F, 0)).add(s);
        org.joml.Vector3f w2 = q.transform(new org.joml.Vector3f(-o.r * 0.6F, -o.r * 0.8F, 0)).add(s);
        int c = argb(0.85F * a, mieszaj(kol[1], 0xFFFFFF, 0.5F));
        int e = argb(0.55F * a, kol[0]);
        org.joml.Vector3f[] w = {w0, w1, w2};
        // Three triangles from the centre to each edge of the shard, coloured bright at the centre
        // and darker at the corners.
        for (int i = 0; i < 3; i++) {   // wachlarz: jasny środek → ciemne krawędzie
            org.joml.Vector3f w0v = w[i], w1v = w[(i + 1) % 3];
            vc.addVertex(m, s.x, s.y, s.z).setColor(c);
            vc.addVertex(m, w0v.x, w0v.y, w0v.z).setColor(e);
            vc.addVertex(m, w1v.x, w1v.y, w1v.z).setColor(e);
        }
        // The glow disc uses fixed world X and Y axes, so it does not turn to face the camera.
        kolo(vc, m, s, new org.joml.Vector3f(1, 0, 0), new org.joml.Vector3f(0, 1, 0),
                o.r * 2.2F, kol[0], 0.18F * a, 0.0F);   // lekki błysk kryształu
    }

    /** Dysk na płaszczyźnie (p,q) wokół środka. */
    private static void kolo(VertexConsumer vc, Matrix4f m, org.joml.Vector3f s,
            org.joml.Vector3f p, org.joml.Vector3f q, float r, int rgb, float a, float aBrzeg) {
        // The centre vertex takes alpha a and rim vertices aBrzeg; every caller passes 0 for the
        // rim, so discs fade to transparent edges.
        int c = argb(a, rgb);
        int b = argb(aBrzeg, rgb);
        // SEG separate triangles from the centre, three vertices each.
        for (int i = 0; i < SEG; i++) {
            double k0 = i * Math.PI * 2.0 / SEG, k1 = (i + 1) * Math.PI * 2.0 / SEG;
            float c0 = (float) Math.cos(k0) * r, s0 = (float) Math.sin(k0) * r;
            float c1 = (float) Math.cos(k1) * r, s1 = (float) Math.sin(k1) * r;
            vc.addVertex(m, s.x, s.y, s.z).setColor(c);
            vc.addVertex(m, s.x + p.x * c0 + q.x * s0, s.y + p.y * c0 + q.y * s0, s.z + p.z * c0 + q.z * s0).setColor(b);
            vc.addVertex(m, s.x + p.x * c1 + q.x * s1, s.y + p.y * c1 + q.y * s1, s.z + p.z * c1 + q.z * s1).setColor(b);
        }
    }

    /** Pierścień z gradientem c0 (wewn.) → c1 (zewn.). */
    private static void pierscien(VertexConsumer vc, Matrix4f m, org.joml.Vector3f s,
            org.joml.Vector3f p, org.joml.Vector3f q, float r0, float r1, int c0, int c1) {
        // A ring with no positive outer radius is skipped, and a negative inner radius is clamped
        // to 0, making the ring a filled disc.
        if (r1 <= 0.0F) return;
        r0 = Math.max(0.0F, r0);
        // gęściej niż dysk, żeby cienki pierścień był gładki
        int seg = 64;
        // Two triangles per segment, six vertices, spanning from radius r0 to r1.
        for (int i = 0; i < seg; i++) {
            double k0 = i * Math.PI * 2.0 / seg, k1 = (i + 1) * Math.PI * 2.0 / seg;
            float x0 = (float) Math.cos(k0), y0 = (float) Math.sin(k0);
            float x1 = (float) Math.cos(k1), y1 = (float) Math.sin(k1);
            org.joml.Vector3f a0 = punkt(s, p, q, x0 * r0, y0 * r0);
            org.joml.Vector3f a1 = punkt(s, p, q, x1 * r0, y1 * r0);
            org.joml.Vector3f b0 = punkt(s, p, q, x0 * r1, y0 * r1);
            org.joml.Vector3f b1 = punkt(s, p, q, x1 * r1, y1 * r1);
            vc.addVertex(m, a0.x, a0.y, a0.z).setColor(c0);
            vc.addVertex(m, a1.x, a1.y, a1.z).setColor(c0);
            vc.addVertex(m, b1.x, b1.y, b1.z).setColor(c1);
            vc.addVertex(m, a0.x, a0.y, a0.z).setColor(c0);
            vc.addVertex(m, b1.x, b1.y, b1.z).setColor(c1);
            vc.addVertex(m, b0.x, b0.y, b0.z).setColor(c1);
        }
    }

    private static org.joml.Vector3f punkt(org.joml.Vector3f s, org.joml.Vector3f p, org.joml.Vector3f q,
            float u, float v) {
        return new org.joml.Vector3f(s.x + p.x * u + q.x * v, s.y + p.y * u + q.y * v, s.z + p.z * u + q.z * v);
    }

    /**
     * Subtracts in double before casting, keeping precision for positions far from the world
     * origin.
     */
    private static org.joml.Vector3f rel(double x, double y, double z, Vec3 kam) {
        return new org.joml.Vector3f((float) (x - kam.x), (float) (y - kam.y), (float) (z - kam.z));
    }

    /**
     * Unknown colour names fall back to the default pair.
     */
    private static int[] kolory(String kolor) {
        return switch (kolor) {
            case "ZLOTO" -> new int[] {0xF2B03C, 0xFFF0C8};
            case "FIOLET" -> new int[] {0xA070FF, 0xE6D8FF};
            case "CZERWIEN" -> new int[] {0xFF3A54, 0xFFD0D8};
            default -> new int[] {0x3FC8FF, 0xD8F6FF};   // domyślnie: cyjan
        };
    }

    /**
     * Cubic ease-out clamped to [0, 1]: 0 → 0, 0.5 → 0.875, 1 → 1.
     */
    private static float easeOut(float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    /**
     * Back ease-out with overshoot: 0 → 0, 0.8 → about 1.053, 1 → 1.
     */
    private static float easeOutBack(float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        float c = 1.90F;
        float u = t - 1.0F;
        return 1.0F + (c + 1.0F) * u * u * u + c * u * u;
    }

    /**
     * Per-channel linear blend of two RGB values; u 0 returns a, u 1 returns b, and alpha bits are
     * dropped.
     */
    private static int mieszaj(int a, int b, float u) {
        int r = Math.round(((a >> 16) & 0xFF) * (1.0F - u) + ((b >> 16) & 0xFF) * u);
        int g = Math.round(((a >> 8) & 0xFF) * (1.0F - u) + ((b >> 8) & 0xFF) * u);
        int bl = Math.round((a & 0xFF) * (1.0F - u) + (b & 0xFF) * u);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Alpha clamped to [0, 1] and scaled to a byte, e.g. 0.5 → 128; only the low 24 bits of rgb
     * are kept.
     */
    private static int argb(float a, int rgb) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, a)) * 255.0F) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Removes all effects at once; ostatnio is left as is, so timing continues from the last
     * frame.
     */
    public static void wyczysc() {
        KROPLE.clear();
        PLAMY.clear();
        FALE.clear();
        BLYSKI.clear();
        ODLAMKI.clear();
    }

    /**
     * Runs the effect directly, skipping every check in uderzono, so the target need not be
     * living.
     */
    public static void testTrafienie(Entity e, boolean kryt) {
        efekt(Minecraft.getInstance(), e, kryt);
    }

    /**
     * Current number of live splats.
     */
    public static int testPlamy() {
        return PLAMY.size();
    }

}
