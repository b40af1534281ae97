/*
 * Draws a timed snowfall and aurora effect around one event position and plays its sounds. start
 * seeds a Stan with random orientation, wind and flake data and stores it in p.stan, so it must
 * run before tick or rysuj, which cast p.stan back to Stan. tick gates each sound through p.raz
 * with its own index and a threshold in ms. Each frame, rysuj derives every position from the
 * elapsed time and the seeded arrays, so no per-frame state is stepped. It draws the fading body,
 * the aurora curtain, the falling snow, a ground glow and the flakes blown off the body.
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

// Zorza polarna: falująca kurtyna barwnych pasów nad miejscem, opad śniegu niesiony wiatrem,
// rozjaśniona ziemia i płatki rozwiewane od znikającego ciała.
final class Zorza {

    /**
     * Effect lifetime in ms; the ground glow fades out over its last 900 ms.
     */
    static final long ZYCIE = 5600;
    // narastanie, szczyt i zanik śniegu
    private static final long SNIEG_OD = 150;
    /**
     * Snow fades in from SNIEG_OD to SNIEG_PELNY and fades out over the 700 ms ending at SNIEG_DO;
     * SNIEG_DO also ends the rise of the ground glow.
     */
    private static final long SNIEG_PELNY = 800;
    private static final long SNIEG_DO = 3900;

    /**
     * The aurora fades in over 900 ms from ZORZA_OD and out over 1200 ms ending at ZORZA_DO; its
     * bright band sweeps the whole span.
     */
    private static final long ZORZA_OD = 450;
    private static final long ZORZA_DO = 5300;

    /**
     * KOLUMNY columns need KOLUMNY + 1 sampled edges.
     */
    private static final int PLATKI = 460;
    private static final int ROZWIANE = 70;
    private static final int KOLUMNY = 96;
    private static final float BOK = 7.5f, WYS = 9.0f;   // domena płatków [-BOK,BOK)^2 x [0,WYS)
    private static final float DL = 26.0f;               // długość kurtyny w świecie
    /**
     * DOL is the curtain base height above the event; KURTYNA is its nominal height, scaled per
     * column to between 0.75 and 1.0 of it.
     */
    private static final float DOL = 5.2f, KURTYNA = 6.5f;

    /**
     * Random state built once by start and only read afterwards, so the same ms always gives the
     * same frame.
     */
    private static final class Stan {
        // kierunek zorzy w poziomie; bx,bz – jednostkowy wzdłuż, ox,oz – przesunięcie środka kurtyny
        float bx, bz, ox, oz;
        // poziomy kierunek wiatru płatków
        float wx, wz;
        // płatek: {x w [-BOK,BOK), y w [0,WYS), z w [-BOK,BOK), opad[m/s], średnica, faza}
        final float[][] platki = new float[PLATKI][6];
        // rozwiane: {x, wysokość, z, opóźnienie startu [ms], średnica}
        final float[][] rozwiane = new float[ROZWIANE][5];
    }

    private Zorza() {
    }

    /**
     * The horizontal camera-to-event direction d fixes the layout. For example, d = (1,0,0) with
     * strona = 1 gives b = (0,0,1), so the curtain runs along z, centred 3.5 blocks beyond the
     * event away from the camera.
     */
    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        Stan s = new Stan();
        Random los = p.los;

        // kurtyna biegnie prostopadle do poziomego kierunku od kamery
        Vec3 d = p.poz.subtract(p.kamera).multiply(1, 0, 1);
        // A near-zero horizontal vector cannot be normalized, as when the camera is straight
        // above.
        if (d.lengthSqr() < 1.0e-4) {
            d = new Vec3(0, 0, 1);   // kamera nad punktem – domyślny kierunek
        }
        d = d.normalize();
        // The random sign flips b, which reverses which way the wind blows and the bright band
        // travels.
        int strona = los.nextBoolean() ? 1 : -1;
        s.bx = (float) -d.z * strona;
        s.bz = (float) d.x * strona;
        s.ox = (float) d.x * 3.5f;
        s.oz = (float) d.z * 3.5f;

        // wiatr płatków głównie wzdłuż kurtyny, lekko od kamery
        s.wx = s.bx * 0.90f + (float) d.x * 0.30f;
        s.wz = s.bz * 0.90f + (float) d.z * 0.30f;

        for (float[] q : s.platki) {
            // Fall speeds are 1.6 to 3.2 m/s, diameters 0.03 to 0.08, and phases span 0 to 2π.
            q[0] = (los.nextFloat() * 2 - 1) * BOK;
            q[1] = los.nextFloat() * WYS;
            q[2] = (los.nextFloat() * 2 - 1) * BOK;
            q[3] = 1.6f + 1.6f * los.nextFloat();
            q[4] = 0.030f + 0.050f * los.nextFloat();
            q[5] = los.nextFloat() * 6.283f;
        }
        for (float[] q : s.rozwiane) {
            // Blown flakes start within 0.3 of the body at heights 0.1 to 1.9, each delayed by up
            // to 600 ms.
            q[0] = (los.nextFloat() - 0.5f) * 0.60f;
            q[1] = 0.10f + 1.8f * los.nextFloat();
            q[2] = (los.nextFloat() - 0.5f) * 0.60f;
            q[3] = los.nextFloat() * 600;
            q[4] = 0.040f + 0.050f * los.nextFloat();
        }
        p.stan = s;
    }

    /**
     * The sound at index 0 is called with a true condition from the first tick; the others wait
     * until ms reaches their threshold.
     */
    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        Vec3 srodek = p.poz.add(0, 1.0, 0);

        if (p.raz(0, true)) {
            Przemiany.graj(mc, SoundEvents.POWDER_SNOW_BREAK, srodek, 1.0f, 0.80f);
        }
        if (p.raz(1, ms >= 350)) {
            Przemiany.graj(mc, SoundEvents.SNOW_GOLEM_SHOOT, srodek, 0.8f, 0.60f);
        }

        // dźwięki zorzy z wysokości kurtyny
        if (p.raz(2, ms >= 850)) {
            // Played 7 blocks up, level with the curtain rather than the body.
            Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, p.poz.add(0, 7.0, 0),
                    1.2f, 0.60f);
            Przemiany.graj(mc, SoundEvents.ENCHANTMENT_TABLE_USE, p.poz.add(0, 7.0, 0),
                    1.0f, 0.70f);
        }
        if (p.raz(3, ms >= 2600)) {
            Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_CHIME, p.poz.add(0, 7.0, 0),
                    1.0f, 0.80f);
        }

    }

    /**
     * Elapsed ms drives the order: body, aurora, snow, ground glow, then blown flakes.
     */
    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo,
                      Vector3f gora, Vector3f przod, Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        Stan s = (Stan) p.stan;
        PoseStack.Pose pose = ps.last();
        Matrix4f m = pose.pose();
        float noc = Przemiany.noc(mc);
        float t = ms / 1000f;

        // ciało widać tylko przez pierwszą sekundę
        if (ms < 1000) {
            cialo(mc, ps, bufory, kamera, p, ms);
        }

        // The event offset from the camera; each vertex below is o plus a local offset.
        Vector3f o = new Vector3f((float) (p.poz.x - kamera.x), (float) (p.poz.y - kamera.y),
                (float) (p.poz.z - kamera.z));
        VertexConsumer sz = Przemiany.szklo(bufory);
        VertexConsumer sw = Przemiany.swiatlo(bufory);

        zorza(sz, sw, m, o, s, ms, noc);

        // opad śniegu
        float sniegWejscie = Przemiany.gladko(ms, SNIEG_OD, SNIEG_PELNY)
                * (1f - Przemiany.gladko(ms, SNIEG_DO - 700, SNIEG_DO));
        if (sniegWejscie > 0.003f) {
            // Wind speed swings between 2.0 and 4.4.
            float wiatr = 3.2f + 1.2f * (float) Math.sin(t * 1.7f);
            for (float[] q : s.platki) {
                float spad = t * q[3];
                // Height wraps into [0, WYS). With q[1] = 1, a speed of 2 and t = 1, y = -1,
                // floor(-1/9) = -1, so y becomes 8 and the flake re-enters at the top.
                float y = q[1] - spad;
                y -= (float) Math.floor(y / WYS) * WYS;

                // płatki zanikają ku brzegom domeny oraz przy jej dole i górze
                float daj = wiatr * t + 0.25f * (float) Math.sin(t * 2.1f + q[5]);
                float lx = zawin(q[0] + s.wx * daj);
                float lz = zawin(q[2] + s.wz * daj);
                // rr is the squared radius relative to BOK. ksztalt is 1 at the centre and 0 at
                // distance BOK, which hides the square corners of the domain.
                float rr = (lx * lx + lz * lz) / (BOK * BOK);
                float ksztalt = Math.max(0f, 1f - rr * rr);
                // Fades over the bottom 0.4 and the top 1.5 of the column.
                float piony = Math.min(1f, y / 0.4f) * Math.min(1f, (WYS - y) / 1.5f);
                float a = sniegWejscie * ksztalt * piony;
                if (a <= 0.010f) {
                    continue;
                }

                float x = o.x + lx, wy = o.y + y, z = o.z + lz;
                // płatki tuż przy kamerze znikają
                float oko = (float) Math.sqrt(x * x + wy * wy + z * z);
                a *= Math.max(0f, Math.min(1f, (oko - 1.8f) / 2.2f));
                if (a <= 0.010f) {
                    continue;
                }

                // The streak sits one scaled velocity step behind the flake; vy is negative, so
                // the trail lies above.
                float vx = s.wx * wiatr * 0.012f;
                float vy = -q[3] * 0.012f;
                float vz = s.wz * wiatr * 0.012f;

                Swieta.platek(sz, m, x, wy, z, prawo, gora, q[4] * 1.25f, 0xFFFFFF,
                        0.85f * a);
                // smuga ruchu za płatkiem
                Swieta.platek(sz, m, x - vx, wy - vy, z - vz, prawo, gora, q[4], 0xFFFFFF,
                        0.45f * a);
                // The coloured glow copy is added only at night.
                if (noc > 0.05f) {
                    Swieta.platek(sw, m, x, wy, z, prawo, gora, q[4] * 2.60f, Swieta.LOD,
                            0.12f * noc * a);
                }
            }
            // mglista poświata w środku opadu
            Przemiany.dysk(sz, m, o.x, o.y + 1.4f, o.z, prawo, gora, 4.5f, 0xEEF4FF,
                    0.16f * sniegWejscie);
        }

        // świeży śnieg rozjaśnia ziemię, a potem znika
        float swiatloZiemi = Przemiany.gladko(ms, ZORZA_OD, SNIEG_DO)
                * (1f - Przemiany.gladko(ms, ZYCIE - 900, ZYCIE));
        // Fixed x and z axes lay this disk flat on the ground instead of facing the camera; its
        // radius grows from 1.2 to 3.8 with swiatloZiemi.
        Przemiany.dysk(sz, m, o.x, o.y + 0.02f, o.z, new Vector3f(1f, 0f, 0f),
                new Vector3f(0f, 0f, 1f), 1.2f + 2.6f * swiatloZiemi, Swieta.SNIEG,
                0.70f * swiatloZiemi);

        // płatki rozwiewane wiatrem od miejsca ciała
        for (float[] q : s.rozwiane) {
            // Seconds since the flake's own start, which is 200 ms plus its delay; it lives 1.6 s.
            // With q[3] = 300 and ms = 1000, wiek = 0.5 and a = 1 × (1 - 0.3125) = 0.6875.
            float wiek = (ms - 200 - q[3]) / 1000f;
            if (wiek <= 0 || wiek > 1.6f) {
                continue;
            }
            float a = Math.min(1f, wiek * 6f) * (1f - wiek / 1.6f);
            // Drift along the wind accelerates: 1.5·wiek + 1.2·wiek².
            float lx = q[0] + s.wx * (1.5f * wiek + 1.2f * wiek * wiek);
            float lz = q[2] + s.wz * (1.5f * wiek + 1.2f * wiek * wiek);
            float wy = q[1] + 0.5f * wiek + 0.15f * (float) Math.sin(wiek * 8f + q[3]);
            Swieta.platek(sz, m, o.x + lx, o.y + wy, o.z + lz, prawo, gora, q[4],
                    0xFFFFFF, 0.95f * a);
            Swieta.platek(sw, m, o.x + lx, o.y + wy, o.z + lz, prawo, gora, q[4] * 2.5f,
                    Swieta.LOD, (0.15f + 0.30f * noc) * a);
        }

    }

    // zawija współrzędną poziomą do [-BOK, BOK)
    private static float zawin(float x) {
        // Example: x = 8 becomes 15.5, floor(15.5 / 15) = 1, leaving 0.5, which returns -7.0.
        float w = BOK * 2;
        x += BOK;
        x -= (float) Math.floor(x / w) * w;
        return x - BOK;
    }

    // Kurtyna zorzy: falujące kolumny wzdłuż, pasy kolorów od dołu do góry.
    private static void zorza(VertexConsumer sz, VertexConsumer sw, Matrix4f m,
                              Vector3f o, Stan s, long ms, float noc) {
        // narastanie i zanik kurtyny
        float wejscie = Przemiany.gladko(ms, ZORZA_OD, ZORZA_OD + 900)
                * (1f - Przemiany.gladko(ms, ZORZA_DO - 1200, ZORZA_DO));
        if (wejscie <= 0.003f) {
            return;
        }
        float t = ms / 1000f;
        // jasne pasmo przesuwa się wzdłuż kurtyny
        float okno = -1.15f + 2.3f * Bestie.cz(ms, ZORZA_OD, ZORZA_DO);
        // The sw layer brightens with noc while the sz layer is strongest at low noc, so one of
        // the two dominates by day and the other by night.
        float aSw = wejscie * (0.45f + 0.65f * noc);
        float aSz = wejscie * (0.06f + 0.46f * (1f - noc));

        // pasy kolorów od dołu do góry kurtyny
        float[] wiersze = {0.00f, 0.04f, 0.12f, 0.30f, 0.55f, 0.80f, 1.00f};
        // Entries match the row boundaries in wiersze; jasn is 0 at the first and last, so the
        // curtain fades out at its bottom and top.
        int[] kolory = {0x9CFFC4, 0x5CFF9A, 0x3BEFA8, 0x2FD6C8,
                0x4A9CFF, 0x8E6CFF, 0x9A5CFF};
        float[] jasn = {0.00f, 1.00f, 0.92f, 0.74f, 0.52f, 0.28f, 0.00f};

        float cx = o.x + s.ox, cz = o.z + s.oz;
        // The in-plane normal to b; the wave displaces columns along it.
        float nx = -s.bz, nz = s.bx;   // w poprzek kurtyny

        // geometria wspólna dla obu warstw
        float[] px = new float[KOLUMNY + 1], pz = new float[KOLUMNY + 1];
        float[] py = new float[KOLUMNY + 1], hh = new float[KOLUMNY + 1];
        float[] al = new float[KOLUMNY + 1];
        for (int i = 0; i <= KOLUMNY; i++) {
            // u runs from -1 to 1 across the columns, and w places each column from -13 to 13
            // along the curtain.
            float u = i / (float) KOLUMNY * 2 - 1;
            float w = u * DL / 2;
            // Lateral ripple of up to 2.5 from two travelling sine waves.
            float fala = 1.8f * (float) Math.sin(u * 3.1f + t * 0.90f)
                    + 0.7f * (float) Math.sin(u * 7.3f - t * 1.60f);
            px[i] = cx + s.bx * w + nx * fala;
            pz[i] = cz + s.bz * w + nz * fala;
            py[i] = o.y + DOL + 0.6f * (float) Math.sin(u * 2.3f + t * 0.7f);
            hh[i] = KURTYNA * (0.75f + 0.25f * (float) Math.sin(u * 5.1f + t * 1.1f));

            // jasność kolumny: wędrujące pasmo, migotanie promieni i wygaszenie końców
            float d = (u - okno) / 0.85f;
            float pasmo = (float) Math.exp(-d * d * 2.2f);
            float skok = 0.55f + 0.45f * (float) Math.pow(
                    Math.max(0f, Math.sin(u * 13f - t * 2.4f) * Math.sin(u * 5.7f + t * 1.3f)), 0.7);
            // Zero at u = ±1, rising to full over the last sixth of u at each end.
            float konce = Math.min(1f, (1f - Math.abs(u)) * 6f);
            al[i] = pasmo * skok * konce;
        }

        for (int i = 0; i < KOLUMNY; i++) {
            // pomija niewidoczne odcinki
            if (al[i] < 0.004f && al[i + 1] < 0.004f) {
                continue;
            }
            // Six rows span the seven boundaries; each quad blends colour and alpha from the lower
            // to the upper boundary.
            for (int r = 0; r < wiersze.length - 1; r++) {
                float y0a = py[i] + hh[i] * wiersze[r], y1a = py[i] + hh[i] * wiersze[r + 1];
                float y0b = py[i + 1] + hh[i + 1] * wiersze[r], y1b = py[i + 1] + hh[i + 1] * wiersze[r + 1];
                // The same quad goes to both consumers, each with its own layer alpha.
                for (int warstwa = 0; warstwa < 2; warstwa++) {
                    VertexConsumer vc = warstwa == 0 ? sw : sz;
                    float a = warstwa == 0 ? aSw : aSz;
                    if (a <= 0.003f) {
                        continue;
                    }
                    Przemiany.quad(vc, m,
                            px[i], y0a, pz[i], EfektySwiat.argb(a * al[i] * jasn[r], kolory[r]),
                            px[i + 1], y0b, pz[i + 1], EfektySwiat.argb(a * al[i + 1] * jasn[r], kolory[r]),
                            px[i + 1], y1b, pz[i + 1], EfektySwiat.argb(a * al[i + 1] * jasn[r + 1], kolory[r + 1]),
                            px[i], y1a, pz[i], EfektySwiat.argb(a * al[i] * jasn[r + 1], kolory[r + 1]));
                }
            }
        }
    }

    // ciało gracza blednie i odpływa z wiatrem
    private static void cialo(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera,
                              Przemiany.Pojawienie p, long ms) {
        // The body is fully opaque until about 250 ms and gone by about 950 ms; rysuj stops
        // calling this at 1000 ms.
        float a = 1f - Przemiany.gladko(ms, 250, 950);
        if (a <= 0.01f) {
            return;
        }
        Stan s = (Stan) p.stan;
        float e = Przemiany.gladko(ms, 0, 900);
        PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
        PlayerModel model = Przemiany.model(mc, skin);
        model.rightArm.xRot = -0.6f * e;
        model.leftArm.xRot = -0.4f * e;
        model.head.xRot = 0.3f * e;

        ps.pushPose();
        // The body drifts downwind by up to half the wind vector, growing with e².
        ps.translate(s.wx * 0.5f * e * e, 0.0f, s.wz * 0.5f * e * e);
        Przemiany.cialo(ps, bufory, kamera, p, skin, model, 0, 1, 1, 0,
                EfektySwiat.argb(a, Przemiany.miesz(0xFFFFFF, 0xDDEBFF, e)),
                15728880);
        ps.popPose();
    }
}
