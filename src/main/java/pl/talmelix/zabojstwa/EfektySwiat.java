/*
 * World-render entry points for kill effects and the drawing helpers they share. rysuj runs at
 * COLLECT_SUBMITS and hands the frame's collector, camera position and orientation to
 * Zabojstwa.rysujSwiat, which draws the beasts and calls back into fala, slup, dusza, napis and
 * tuZginales for every kill spot and the own death spot. rysujPoShaderach runs at END_MAIN, after
 * the shader pass, and draws the transformations through an immediate Bufory, because collector
 * submissions made that late would never be drawn. The markers write camera-relative triangles to
 * the shared glow layer and text through Bufory.tekst. The remaining static helpers (alpha,
 * easing, lightening, the victim's skin and a cached player model, untextured quads) are used by
 * every kill-effect class in this package.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import pl.talmelix.TalmelixClient;
import pl.talmelix.render.Bufory;
import pl.talmelix.render.Warstwy;

/**
 * Efekty zabojstw w swiecie: wejscia z renderowania swiata, znaczniki w miejscu
 * zabojstwa (fala, slup, dusza, napis), znacznik wlasnej smierci i wspolne
 * pomocnicze do rysowania.
 */
public final class EfektySwiat {
    private EfektySwiat() {}

    /** Pelna jasnosc (blok i niebo 15), niezalezna od swiatla w swiecie. */
    private static final int SWIATLO = 0xF000F0;
    /** Kolor znacznika wlasnej smierci, zwykle RGB. */
    private static final int CZERWONY = 0xFF5A5A;

    /**
     * Durations in milliseconds within the 3 s a kill place lives: each ring of the wave lives
     * FALA_MS and the second starts FALA_ODSTEP later; the soul has risen and faded by DUSZA_MS.
     */
    private static final long FALA_MS = 1100L;
    private static final long FALA_ODSTEP = 220L;
    private static final long DUSZA_MS = 1800L;
    private static final long ZYCIE_MS = 3000L;
    /** Okres pulsu znacznika wlasnej smierci. */
    private static final double PULS_MS = 1400.0;

    /** Segmenty obwodu pierscieni i tarcz. */
    private static final int SEG = 48;

    /** Modele gracza wspolne dla wszystkich efektow: [0] szeroki, [1] smukly. */
    private static final PlayerModel[] MODELE = new PlayerModel[2];

    /* ========= wejscia z renderowania swiata ========= */

    /** COLLECT_SUBMITS: bestie, znaczniki zabojstw i znacznik wlasnej smierci. */
    public static void rysuj(LevelRenderContext ctx) {
        // Any RuntimeException clears the kill effects and is logged instead of breaking the
        // world render, so a broken effect does not fail again every frame.
        try {   // bezpiecznik: blad czysci efekty zamiast przerywac renderowanie
            Zabojstwa.rysujSwiat(ctx.poseStack(), Bufory.z(ctx),
                    ctx.levelState().cameraRenderState.pos, ctx.levelState().cameraRenderState.orientation);
        } catch (RuntimeException e) {
            Zabojstwa.wyczysc();
            TalmelixClient.LOG.warn("Efekty zabojstw przerwane: {}", e.toString());
        }
    }

    /** END_MAIN, po shaderach: przemiany, odrysowane od razu. */
    public static void rysujPoShaderach(LevelRenderContext ctx) {
        // Submissions to the frame's collector are too late here, so the transformations are
        // recorded into an immediate Bufory and flushed after every effect is queued.
        try {
            Bufory b = Bufory.odRazu();
            Zabojstwa.rysujPrzemiany(ctx.poseStack(), b,
                    ctx.levelState().cameraRenderState.pos, ctx.levelState().cameraRenderState.orientation);
            b.narysujTeraz();
        } catch (RuntimeException e) {
            Przemiany.wyczysc();
            TalmelixClient.LOG.warn("Przemiana przerwana: {}", e.toString());
        }
    }

    /* ========= znaczniki w miejscu zabojstwa ========= */

    /** "zab.fala": dwa rozchodzace sie po ziemi pierscienie i krotki blysk pod ofiara. */
    static void fala(PoseStack ps, Bufory b, Vec3 kamera, Vec3 poz, long wiek, int kolor) {
        if (wiek < 0 || wiek > FALA_ODSTEP + FALA_MS) return;
        VertexConsumer vc = b.getBuffer(Warstwy.poswiata());
        ps.pushPose();
        ps.translate(poz.x - kamera.x, poz.y - kamera.y, poz.z - kamera.z);
        Matrix4f m = ps.last().pose();
        // Flash on the ground for the first 400 ms, growing to 1.3 blocks and fading with the
        // square of the remaining time.
        float tb = wiek / 400f;
        if (tb < 1) tarcza(vc, m, 0.04f, 0.3f + 1.0f * easeOut(tb), kolor, 0.5f * (1 - tb) * (1 - tb));
        int jasny = jasniej(kolor, 0.5f);
        for (int i = 0; i < 2; i++) {
            float t = (wiek - i * FALA_ODSTEP) / (float) FALA_MS;
            if (t < 0 || t > 1) continue;
            // The ring races out to 3.5 blocks (the second to 2.6) and slows down, thinning as it
            // goes; the bright crest sits at radius r between two transparent edges.
            float r = (0.3f + (i == 0 ? 3.2f : 2.3f) * easeOut(t));
            float sz = 0.45f * (1 - 0.6f * t);
            float a = (float) Math.pow(1 - t, 1.5) * (i == 0 ? 0.9f : 0.6f);
            pierscien(vc, m, 0.05f, r - sz, r, argb(0, kolor), argb(a, jasny));
            pierscien(vc, m, 0.05f, r, r + sz * 0.6f, argb(a, jasny), argb(0, kolor));
        }
        ps.popPose();
    }

    /** "zab.slup": slup swiatla wystrzeliwujacy z ziemi, wyzszy i jasniejszy przy combo. */
    static void slup(PoseStack ps, Bufory b, Vec3 kamera, Vec3 poz, long wiek, int kolor, int combo) {
        if (wiek < 0 || wiek > ZYCIE_MS) return;
        // Combo 1 gives a 3.5-block pillar; each further kill in the combo adds 0.75, up to 6.5
        // at combo 5, and brightens it a little.
        int c = Math.max(0, Math.min(4, combo - 1));
        float wys = (3.5f + 0.75f * c) * easeOut(wiek / 250f);   // wystrzal w gore
        float jas = Math.min(1f, 0.75f + 0.08f * c);
        // Fades in over 80 ms, holds, then fades out during the last 1.2 s.
        float a = Math.min(1f, wiek / 80f) * (1 - easeIn((wiek - 1800f) / 1200f)) * jas;
        if (a <= 0.003f || wys <= 0.01f) return;
        float t = wiek / (float) ZYCIE_MS;
        VertexConsumer vc = b.getBuffer(Warstwy.poswiata());
        ps.pushPose();
        ps.translate(poz.x - kamera.x, poz.y - kamera.y, poz.z - kamera.z);
        Matrix4f m = ps.last().pose();
        float[] pr = prawoDoKamery(kamera, poz);
        // Wide soft glow, then a narrow bright core; both narrow as the place ages.
        snop(vc, m, pr[0], pr[1], wys, 0.55f * (1 - 0.4f * t), kolor, 0.45f * a);
        snop(vc, m, pr[0], pr[1], wys * 0.95f, 0.14f * (1 - 0.4f * t), jasniej(kolor, 0.6f), 0.9f * a);
        tarcza(vc, m, 0.04f, 0.9f, kolor, 0.5f * a);   // poswiata u podstawy
        ps.popPose();
    }

    /** "zab.dusze": polprzezroczysta postac ofiary unoszaca sie z miejsca smierci i gasnaca. */
    static void dusza(PoseStack ps, Bufory b, Vec3 kamera, Vec3 poz, float yaw, String nick, long wiek, int kolor) {
        if (wiek < 0 || wiek > DUSZA_MS) return;
        float t = wiek / (float) DUSZA_MS;
        // Fades in over 200 ms to 0.55 and out along the ease-in curve; it rises 2.2 blocks,
        // the same way the soul particles climb in Zabojstwa.tick.
        float a = 0.55f * Math.min(1f, wiek / 200f) * (1 - easeIn(t));
        int c = argb(a, jasniej(kolor, 0.45f));
        if (c >>> 24 < 3) return;
        float e = easeOut(t);
        Minecraft mc = Minecraft.getInstance();
        PlayerSkin skin = skin(mc, nick);
        PlayerModel model = model(mc, skin.model() == PlayerModelType.SLIM);
        for (ModelPart cz : model.allParts()) cz.resetPose();
        // Arms open and the head tips back as the soul leaves.
        model.rightArm.zRot = 0.45f * e;
        model.leftArm.zRot = -0.45f * e;
        model.head.xRot = -0.3f * e;

        VertexConsumer glow = b.getBuffer(Warstwy.poswiata());
        ps.pushPose();
        ps.translate(poz.x - kamera.x, poz.y + 0.1 + 2.2 * e - kamera.y, poz.z - kamera.z);
        tarcza(glow, ps.last().pose(), 0.0f, 0.7f, kolor, 0.6f * a);   // blask pod stopami
        ps.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        ps.mulPose(Axis.ZP.rotationDegrees(4f * (float) Math.sin(wiek * 0.006)));   // kolysanie
        float s = 0.95f + 0.1f * e;
        ps.scale(s, s, s);
        // PlayerModel jest zbudowany do gory nogami - odwracamy go i podnosimy
        ps.scale(-1f, -1f, 1f);
        ps.translate(0f, -1.501f, 0f);
        VertexConsumer vc = b.getBuffer(RenderTypes.entityTranslucent(skin.body().texturePath()));
        model.renderToBuffer(ps, vc, SWIATLO, OverlayTexture.NO_OVERLAY, c);
        ps.popPose();
    }

    /** "zab.znacznik": tytul zabojstwa i nick ofiary nad miejscem, zwrocone do kamery. */
    static void napis(PoseStack ps, Bufory b, Vec3 kamera, Quaternionf orientacja, Vec3 poz,
                      String tytul, String nick, long wiek, int kolor) {
        if (wiek < 0 || wiek > ZYCIE_MS) return;
        // Fades in over 150 ms and out during the last 700 ms. Text nearly transparent is skipped,
        // since the font would draw an almost zero alpha as opaque.
        float a = Math.min(1f, wiek / 150f) * (1 - easeIn((wiek - 2300f) / 700f));
        if (a < 0.03f) return;
        // Starts 35% larger and settles within 220 ms, while slowly drifting upward.
        float pop = 1 + 0.35f * (1 - easeOut(wiek / 220f));
        double y = poz.y + 2.3 + 0.35 * easeOut(wiek / (float) ZYCIE_MS);
        Font font = Minecraft.getInstance().font;
        Component ct = Component.literal(tytul).withStyle(ChatFormatting.BOLD);
        ps.pushPose();
        ps.translate(poz.x - kamera.x, y - kamera.y, poz.z - kamera.z);
        ps.mulPose(orientacja);
        float sk = 0.032f * pop;
        ps.scale(sk, -sk, sk);
        Matrix4f m = ps.last().pose();
        b.tekst(ct, -font.width(ct) / 2f, -10f, argb(a, kolor), true, m, Font.DisplayMode.NORMAL, 0, SWIATLO);
        // Nick pod tytulem, mniejszy.
        ps.scale(0.75f, 0.75f, 0.75f);
        b.tekst(nick, -font.width(nick) / 2f, 2f, argb(0.9f * a, 0xE8ECF1), true,
                ps.last().pose(), Font.DisplayMode.NORMAL, 0, SWIATLO);
        ps.popPose();
    }

    /* ========= znacznik wlasnej smierci ========= */

    /**
     * "zab.moja_smierc": pulsujacy snop swiatla, rozchodzace sie kregi i napis w miejscu, gdzie
     * zginal gracz; rysowany w kazdej klatce, dopoki Zabojstwa go nie usunie.
     */
    static void tuZginales(PoseStack ps, Bufory b, Vec3 kamera, Quaternionf orientacja, Vec3 poz,
                           String tekst, long teraz) {
        // The pulse follows the absolute clock: 0 to 1 and back every 1.4 s.
        float puls = 0.5f + 0.5f * (float) Math.sin(teraz * 2 * Math.PI / PULS_MS);
        VertexConsumer vc = b.getBuffer(Warstwy.poswiata());
        ps.pushPose();
        ps.translate(poz.x - kamera.x, poz.y - kamera.y, poz.z - kamera.z);
        Matrix4f m = ps.last().pose();
        float[] pr = prawoDoKamery(kamera, poz);
        snop(vc, m, pr[0], pr[1], 8f, 0.4f, CZERWONY, 0.25f + 0.1f * puls);
        snop(vc, m, pr[0], pr[1], 7f, 0.1f, jasniej(CZERWONY, 0.5f), 0.55f + 0.2f * puls);
        tarcza(vc, m, 0.04f, 0.8f, CZERWONY, 0.3f + 0.15f * puls);
        // One ring leaves the spot every pulse period, growing to 1.8 blocks and fading.
        float t = (float) ((teraz % (long) PULS_MS) / PULS_MS);
        float r = 0.2f + 1.6f * easeOut(t), sz = 0.18f;
        float a = 0.7f * (1 - t) * (1 - t);
        pierscien(vc, m, 0.05f, r - sz, r, argb(0, CZERWONY), argb(a, jasniej(CZERWONY, 0.4f)));
        pierscien(vc, m, 0.05f, r, r + sz * 0.6f, argb(a, jasniej(CZERWONY, 0.4f)), argb(0, CZERWONY));

        // Napis nad znacznikiem; skala rosnie z odlegloscia, zeby byl czytelny z daleka.
        float d = (float) poz.distanceTo(kamera);
        float sk = 0.025f * Math.max(1f, Math.min(6f, d / 8f));
        Font font = Minecraft.getInstance().font;
        ps.translate(0, 2.2 + 0.06 * Math.sin(teraz * 2 * Math.PI / (PULS_MS * 2)), 0);
        ps.mulPose(orientacja);
        ps.scale(sk, -sk, sk);
        b.tekst(tekst, -font.width(tekst) / 2f, -4f, argb(0.95f, jasniej(CZERWONY, 0.35f)), true,
                ps.last().pose(), Font.DisplayMode.NORMAL, 0, SWIATLO);
        ps.popPose();
    }

    /* ========= geometria poswiaty ========= */

    /**
     * Horizontal unit vector across the line of sight from the camera to the spot, {x, z}; a
     * camera straight above the spot falls back to the X axis.
     */
    private static float[] prawoDoKamery(Vec3 kamera, Vec3 poz) {
        float dx = (float) (kamera.x - poz.x), dz = (float) (kamera.z - poz.z);
        float l = (float) Math.sqrt(dx * dx + dz * dz);
        return l < 1e-4f ? new float[]{1, 0} : new float[]{-dz / l, dx / l};
    }

    /** Szerokosc snopu: pozycje w poprzek (-1..1), gestsze przy srodku. */
    private static final float[] SNOP_U = {-1f, -0.6f, -0.28f, 0f, 0.28f, 0.6f, 1f};
    /** Wysokosc snopu: ulamki wysokosci, gestsze przy ziemi, gdzie jest najjasniej. */
    private static final float[] SNOP_V = {0f, 0.06f, 0.2f, 0.45f, 0.75f, 1f};

    /**
     * Pionowy snop swiatla od ziemi do {@code wys}, rozpiety na osi {@code (px, 0, pz)}:
     * jasny w srodku, wygaszony ku brzegom i ku gorze.
     */
    private static void snop(VertexConsumer vc, Matrix4f m, float px, float pz, float wys, float sz,
                             int rgb, float a) {
        if (a <= 0.003f || wys <= 0.01f) return;
        for (int j = 0; j < SNOP_V.length - 1; j++) {
            float v0 = SNOP_V[j], v1 = SNOP_V[j + 1];
            // Brightness falls with height as (1 - v)^1.3 and is zero at the top.
            float h0 = (float) Math.pow(1 - v0, 1.3), h1 = (float) Math.pow(1 - v1, 1.3);
            for (int i = 0; i < SNOP_U.length - 1; i++) {
                float u0 = SNOP_U[i], u1 = SNOP_U[i + 1];
                // The falloff (1-u²)² across the width, as in Przemiany.smuga.
                float q0 = (1 - u0 * u0) * (1 - u0 * u0), q1 = (1 - u1 * u1) * (1 - u1 * u1);
                int c00 = argb(a * q0 * h0, rgb), c10 = argb(a * q1 * h0, rgb);
                int c01 = argb(a * q0 * h1, rgb), c11 = argb(a * q1 * h1, rgb);
                float x0 = px * sz * u0, z0 = pz * sz * u0, x1 = px * sz * u1, z1 = pz * sz * u1;
                float y0 = wys * v0, y1 = wys * v1;
                vc.addVertex(m, x0, y0, z0).setColor(c00);
                vc.addVertex(m, x1, y0, z1).setColor(c10);
                vc.addVertex(m, x1, y1, z1).setColor(c11);
                vc.addVertex(m, x0, y0, z0).setColor(c00);
                vc.addVertex(m, x1, y1, z1).setColor(c11);
                vc.addVertex(m, x0, y1, z0).setColor(c01);
            }
        }
    }

    /** Pozioma tarcza na wysokosci {@code y}: jasny srodek, przezroczysty brzeg. */
    private static void tarcza(VertexConsumer vc, Matrix4f m, float y, float r, int rgb, float a) {
        if (a <= 0.003f || r <= 0.001f) return;
        int c = argb(a, rgb), brzeg = argb(0, rgb);
        for (int i = 0; i < SEG; i++) {
            double k0 = 2 * Math.PI * i / SEG, k1 = 2 * Math.PI * (i + 1) / SEG;
            vc.addVertex(m, 0, y, 0).setColor(c);
            vc.addVertex(m, (float) Math.cos(k0) * r, y, (float) Math.sin(k0) * r).setColor(brzeg);
            vc.addVertex(m, (float) Math.cos(k1) * r, y, (float) Math.sin(k1) * r).setColor(brzeg);
        }
    }

    /** Poziomy pierscien na wysokosci {@code y} z gradientem c0 (promien r0) do c1 (r1). */
    private static void pierscien(VertexConsumer vc, Matrix4f m, float y, float r0, float r1, int c0, int c1) {
        // A negative inner radius is clamped to 0, which makes the ring a filled disc.
        if (r1 <= 0 || (c0 >>> 24 < 1 && c1 >>> 24 < 1)) return;
        r0 = Math.max(0, r0);
        for (int i = 0; i < SEG; i++) {
            double k0 = 2 * Math.PI * i / SEG, k1 = 2 * Math.PI * (i + 1) / SEG;
            float x0 = (float) Math.cos(k0), z0 = (float) Math.sin(k0);
            float x1 = (float) Math.cos(k1), z1 = (float) Math.sin(k1);
            vc.addVertex(m, x0 * r0, y, z0 * r0).setColor(c0);
            vc.addVertex(m, x1 * r0, y, z1 * r0).setColor(c0);
            vc.addVertex(m, x1 * r1, y, z1 * r1).setColor(c1);
            vc.addVertex(m, x0 * r0, y, z0 * r0).setColor(c0);
            vc.addVertex(m, x1 * r1, y, z1 * r1).setColor(c1);
            vc.addVertex(m, x0 * r1, y, z0 * r1).setColor(c1);
        }
    }

    /* ========= wspolne pomocnicze ========= */

    /**
     * Kolor ARGB z alfy i zwyklego RGB. Alfa przycieta do 0..1, np. 0.5 daje 128; z {@code rgb}
     * brane sa tylko dolne 24 bity.
     */
    static int argb(float a, int rgb) {
        return Math.round(Math.max(0f, Math.min(1f, a)) * 255f) << 24 | (rgb & 0xFFFFFF);
    }

    /** Szybki start, miekki koniec (szescienny); wejscie przyciete do 0..1, np. 0.5 daje 0.875. */
    static float easeOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** Wolny start, szybki koniec (szescienny); wejscie przyciete do 0..1, np. 0.5 daje 0.125. */
    static float easeIn(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * t;
    }

    /**
     * Kolor RGB rozjasniony ku bieli o ulamek {@code f} (0..1), bez bajtu alfy. Na przyklad
     * 0x804020 z 0.5 daje 0xC0A090.
     */
    static int jasniej(int rgb, float f) {
        f = Math.max(0f, Math.min(1f, f));
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        return (Math.round(r + (255 - r) * f) << 16) | (Math.round(g + (255 - g) * f) << 8)
                | Math.round(b + (255 - b) * f);
    }

    /**
     * Skorka gracza o danym nicku: z listy graczy serwera, a gdy go tam nie ma, domyslna skorka
     * dla jego UUID trybu offline. Nigdy null.
     */
    static PlayerSkin skin(Minecraft mc, String nick) {
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(nick);
        if (info != null) return info.getSkin();
        return DefaultPlayerSkin.get(UUIDUtil.createOfflinePlayerUUID(nick));
    }

    /**
     * Wspolny model gracza (szeroki albo smukly), wypieczony raz z warstwy gry. Efekty ustawiaja
     * na nim poze, wiec przed uzyciem trzeba wyzerowac czesci ({@code resetPose}).
     */
    static PlayerModel model(Minecraft mc, boolean slim) {
        int i = slim ? 1 : 0;
        if (MODELE[i] == null)
            MODELE[i] = new PlayerModel(mc.getEntityModels().bakeLayer(
                    slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);
        return MODELE[i];
    }

    /** Pedzel czworokatow: cienka otoczka bufora, do ktorego pisze {@link #czworokat}. */
    record Pedzel(VertexConsumer cel) {}

    /** Polprzezroczyste czworokaty bez tekstury (dziury, rysy, pyl). */
    static Pedzel szklo(Bufory bufory) {
        return new Pedzel(bufory.getBuffer(RenderTypes.debugQuads()));
    }

    /** Jeden czworokat: cztery wierzcholki po kolei, kazdy z wlasnym kolorem ARGB. */
    static void czworokat(Pedzel vc, Matrix4f m,
                          float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2,
                          float x3, float y3, float z3, int c3, float x4, float y4, float z4, int c4) {
        // Corners must go around the quad in order, or it comes out twisted.
        vc.cel().addVertex(m, x1, y1, z1).setColor(c1);
        vc.cel().addVertex(m, x2, y2, z2).setColor(c2);
        vc.cel().addVertex(m, x3, y3, z3).setColor(c3);
        vc.cel().addVertex(m, x4, y4, z4).setColor(c4);
    }
}
