/*
 * Draws a health indicator above nearby living entities during the world render pass. rysuj
 * filters entities and works out a height above each one, then nad builds a camera-facing matrix
 * and hands it to one of three drawing styles. The bar style keeps a trailing "tail" value per
 * entity id in OPOZNIONE, which persists across frames until it is capped or cleared by wyczysc.
 * sprite and prost emit the actual full-bright quads, and zAlfa applies the configured opacity to
 * every colour.
 */
package pl.talmelix.zdrowie;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.render.Bufory;

/**
 * Wskaźnik zdrowia nad głowami istot, rysowany w przebiegu renderowania świata.
 * Style z konfiga: PASEK (z opóźnionym ubytkiem), LICZBA, PROCENT, a w pozostałych
 * przypadkach serca (ze złotymi sercami pochłaniania w wierszu wyżej).
 */
public final class ZdrowieSwiat {

    // ── Pasek ────────────────────────────────────────────────────────────
    private static final float S = 0.025F;
    /**
     * Bar size in pre-scale units. With the default scale S, the 40-unit width becomes one block
     * in the world.
     */
    private static final float W = 40F;
    private static final float H = 4F;

    /**
     * Distance in blocks from the camera to the entity's interpolated position; anything farther
     * is skipped.
     */
    private static final double ZASIEG = 48D;

    /**
     * ARGB colours. Their alpha byte is multiplied by the configured opacity in zAlfa before use.
     */
    private static final int TLO = 0xB0101318;
    private static final int PUSTE = 0xC02A2E38;
    private static final int UBYTEK = 0xF0FFE8E8;
    private static final int ZLOTO = 0xFFF2C94C;
    private static final int SZARY = 0xFFB0B4BC;

    // ── Serca ────────────────────────────────────────────────────────────
    private static final Identifier POJEMNIK = Identifier.withDefaultNamespace("hud/heart/container");
    /**
     * Half sprites are chosen when a heart's remainder lies between a quarter and three quarters
     * of its value.
     */
    private static final Identifier PELNE = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier POL = Identifier.withDefaultNamespace("hud/heart/half");
    private static final Identifier ZLOTE = Identifier.withDefaultNamespace("hud/heart/absorbing_full");
    private static final Identifier ZLOTE_POL = Identifier.withDefaultNamespace("hud/heart/absorbing_half");

    /** id encji -> {wartość-ogon, ostatnia widziana wartość, czas ostatniego spadku}. */
    private static final Map<Integer, float[]> OPOZNIONE = new HashMap<>();

    /** Punkt odniesienia czasu, aby znaczniki w tablicy float pozostały małe i dokładne. */
    private static final long START = System.currentTimeMillis();

    private ZdrowieSwiat() {
    }

    /**
     * Runs every frame. Any RuntimeException aborts only the rest of this frame and is logged
     * instead of propagating into rendering.
     */
    public static void rysuj(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (!Zdrowie.wlaczone() || mc.level == null || mc.player == null
                || mc.gui.hud.isHidden() || !TalmelixClient.konfig.zdNadGlowa) {
            return;
        }
        try {
            Vec3 kam = ctx.levelState().cameraRenderState.pos;
            // obrót kamery: wskaźnik zawsze zwrócony do patrzącego
            Quaternionf orient = ctx.levelState().cameraRenderState.orientation;
            // The partial tick interpolates entity positions between game ticks, so indicators
            // follow entities smoothly.
            float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Wall-clock milliseconds, used both for visibility decisions and for the 350 ms delay
            // of the bar's tail.
            long teraz = System.currentTimeMillis();
            for (Entity e : mc.level.entitiesForRendering()) {
                if (!(e instanceof LivingEntity l) || !Zdrowie.pokazNad(l, teraz)) {
                    continue;
                }
                Vec3 poz = l.getPosition(pt);
                double d = poz.distanceTo(kam);
                if (d > ZASIEG) {
                    continue;
                }
                // nad nickiem wyżej; jeszcze wyżej, gdy pod nickiem jest wynik, a cel jest blisko
                boolean nick = l instanceof Player || l.hasCustomName();
                // Example: an unnamed mob 1.8 tall with zdWysokosc 0 gets 2.1. A player showing a
                // score who is closer than 10 blocks gets 1.8 + 0.56 + 0.26 = 2.62.
                double y = l.getBbHeight() + TalmelixClient.konfig.zdWysokosc
                        + (nick ? 0.56 + (Zdrowie.wynikPodNickiem(l) && d < 10 ? 0.26 : 0) : 0.3);
                nad(ctx.poseStack(), Bufory.z(ctx), kam, orient, poz.add(0, y, 0), l, teraz);
            }
            // Clearing the map restarts every tail; computeIfAbsent then recreates each entry at
            // the current health, so no lag is shown.
            if (OPOZNIONE.size() > 128) { // prosty limit zamiast usuwania pojedynczych wpisów
                OPOZNIONE.clear();
            }
        } catch (RuntimeException ex) {
            TalmelixClient.LOG.warn("Zdrowie nad graczem przerwane: {}", ex.toString());
        }
    }

    /**
     * The translation is relative to the camera position, and the orientation rotation makes the
     * quad face the viewer. The negative y scale makes y grow downward, as in GUI drawing.
     */
    private static void nad(PoseStack ps, Bufory bufory, Vec3 kam, Quaternionf orient,
            Vec3 p, LivingEntity l, long teraz) {
        Konfig k = TalmelixClient.konfig;
        Float hp = Zdrowie.hp(l);
        float maks = Zdrowie.maks(l, hp);
        float abs = l.getAbsorptionAmount();
        float alfa = Math.max(0.2F, Math.min(1F, k.zdAlfa));
        // Opacity is clamped to 0.2..1 and scale to 0.5..2. For example, zdSkala 3 gives sk 0.05,
        // so the 40-unit bar spans two blocks.
        float sk = S * Math.max(0.5F, Math.min(2F, k.zdSkala));
        ps.pushPose();
        ps.translate(p.x - kam.x, p.y - kam.y, p.z - kam.z);
        ps.mulPose(orient);
        ps.scale(sk, -sk, sk);
        Matrix4f m = ps.last().pose();
        Font font = Minecraft.getInstance().font;
        // Any unrecognised style string falls through to hearts.
        switch (k.zdStyl) {
            case "PASEK" -> pasek(m, bufory, font, l.getId(), hp, maks, abs, teraz, alfa);
            case "LICZBA", "PROCENT" -> liczba(m, bufory, font, hp, maks, abs,
                    "PROCENT".equals(k.zdStyl), alfa);
            default -> serca(m, bufory, font, hp, maks, abs, alfa);
        }
        ps.popPose();
    }

    // ── styl PASEK ───────────────────────────────────────────────────────

    private static void pasek(Matrix4f m, Bufory bufory, Font font, int id, Float hp,
            float maks, float abs, long teraz, float alfa) {
        String tekst = hp == null ? "?" : Zdrowie.liczba(hp + abs);
        float tw = font.width(tekst);
        // Centres the bar, a 3-unit gap and the text together. For example, with tw 12, x0 is
        // -(40+3+12)/2 = -27.5.
        float x0 = -(W + 3F + tw) / 2F;
        float y0 = -H - 1F;

        float proc = hp == null ? 0 : Math.min(1F, hp / maks);
        // ogon dogania aktualną wartość dopiero 350 ms po ostatnim spadku
        float opozn = proc;
        if (hp != null) {
            // The entry holds {tail, last seen hp, time of last drop}. A drop stamps the time, a
            // rise lifts the tail at once, and the tail only decays after 350 ms without a drop.
            float[] o = OPOZNIONE.computeIfAbsent(id, klucz -> new float[]{hp, hp, 0f});
            if (hp < o[1]) {
                o[2] = teraz - START;
            }
            if (hp > o[0]) {
                o[0] = hp;
            }
            o[1] = hp;
            if (teraz - START - o[2] > 350f) {
                // Each frame after the delay, the tail closes 12% of the gap. For example, tail 20
                // and hp 10 become 18.8, then about 17.7.
                o[0] += (hp - o[0]) * 0.12f;
            }
            // The tail is never below the current fraction, so the strip from xp to xo has zero or
            // positive width.
            opozn = Math.max(proc, Math.min(1F, o[0] / maks));
        }

        VertexConsumer vc = bufory.getBuffer(RenderTypes.textBackground());
        // The background extends one unit past the bar on every side.
        prost(vc, m, x0 - 1, y0 - 1, x0 + W + 1, y0 + H + 1, zAlfa(TLO, alfa));
        float xp = x0 + W * proc;
        float xo = x0 + W * opozn;
        if (hp == null) {
            prost(vc, m, x0, y0, x0 + W, y0 + H, zAlfa(PUSTE, alfa));
        } else {
            int k = Zdrowie.kolor(proc);
            // The top half uses a lighter shade of the health colour and the bottom half the base
            // colour; together the two halves fill H.
            prost(vc, m, x0, y0, xp, y0 + 2, zAlfa(jasniej(k), alfa));
            prost(vc, m, x0, y0 + 2, xp, y0 + 4, zAlfa(k, alfa));
            prost(vc, m, xp, y0, xo, y0 + H, zAlfa(UBYTEK, alfa));
            prost(vc, m, xo, y0, x0 + W, y0 + H, zAlfa(PUSTE, alfa));
        }
        if (abs > 0 && hp != null) {
            // A thin absorption strip sits just above the bar, with its length set by abs/maks and
            // capped at the full width.
            prost(vc, m, x0, y0 - 3, x0 + W * Math.min(1F, abs / maks), y0 - 1.5F, zAlfa(ZLOTO, alfa));
        }
        // The light value 15728880 is the packed full-brightness value, so the text ignores world
        // lighting.
        bufory.tekst(tekst, x0 + W + 3F, y0 + 2F - 4F,
                zAlfa(hp == null ? SZARY : abs > 0 ? ZLOTO : Zdrowie.kolor(proc), alfa),
                true, m, Font.DisplayMode.NORMAL, 0, 15728880);
    }

    // ── styl SERCA ───────────────────────────────────────────────────────

    private static void serca(Matrix4f m, Bufory bufory, Font font, Float hp, float maks,
            float abs, float alfa) {
        // Heart count is ceil(maks/2), clamped to 1..10, and each heart is worth maks/ile. For
        // example, maks 20 gives 10 hearts of 2, maks 100 gives 10 hearts of 10, and maks 1 gives
        // a single heart worth 1.
        int ile = Math.min(10, Math.max(1, (int) Math.ceil(maks / 2F)));
        float naSerce = maks / ile;
        // Golden hearts use the same per-heart value. For example, abs 4 with naSerce 2 gives 2,
        // capped at 10.
        int zlote = hp == null || abs <= 0 ? 0 : Math.min(10, (int) Math.ceil(abs / naSerce));
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
        int c = zAlfa(-1, alfa);
        // Hearts are spaced 8 apart while each sprite is 9 wide, so a row spans ile*8+1; the
        // golden row is centred separately.
        float x0 = -(ile * 8 + 1) / 2F;
        float y0 = -9F;
        float zx = -(zlote * 8 + 1) / 2F;

        // Containers go into the plain text buffer and fills into the polygon-offset buffer, so
        // fills sit in front of containers without depth fighting.
        VertexConsumer vc = bufory.getBuffer(RenderTypes.text(atlas.location()));
        for (int i = 0; i < ile; i++) {
            sprite(vc, m, atlas.getSprite(POJEMNIK), x0 + i * 8, y0, c);
        }
        // złote serca pochłaniania w wierszu nad zwykłymi
        for (int i = 0; i < zlote; i++) {
            sprite(vc, m, atlas.getSprite(POJEMNIK), zx + i * 8, y0 - 10F, c);
        }
        // With unknown health, only the empty containers and a grey "?" in the golden row position
        // are drawn.
        if (hp == null) {
            bufory.tekst("?", -font.width("?") / 2F, y0 - 10F, zAlfa(SZARY, alfa), true,
                    m, Font.DisplayMode.NORMAL, 0, 15728880);
            return;
        }
        vc = bufory.getBuffer(RenderTypes.textPolygonOffset(atlas.location()));
        for (int i = 0; i < ile; i++) {
            // Example with hp 7 and naSerce 2: heart 3 has r 1, so it is drawn half. Heart 4 has r
            // -1 and stays empty.
            float r = hp - i * naSerce;
            if (r >= naSerce * 0.75F) {
                sprite(vc, m, atlas.getSprite(PELNE), x0 + i * 8, y0, c);
            } else if (r >= naSerce * 0.25F) {
                sprite(vc, m, atlas.getSprite(POL), x0 + i * 8, y0, c);
            }
        }
        for (int i = 0; i < zlote; i++) {
            float r = abs - i * naSerce;
            // Every golden heart gets a sprite, because the count comes from ceil. Only a
            // remainder of at least three quarters shows a full one.
            sprite(vc, m, atlas.getSprite(r >= naSerce * 0.75F ? ZLOTE : ZLOTE_POL), zx + i * 8, y0 - 10F, c);
        }
    }

    // ── styl LICZBA ──────────────────────────────────────────────────────

    private static void liczba(Matrix4f m, Bufory bufory, Font font, Float hp, float maks,
            float abs, boolean procent, float alfa) {
        // For example, hp 7 of maks 20 in percent mode rounds to "35%".
        String l = hp == null ? "?"
                : procent ? Math.round(100f * hp / maks) + "%" : Zdrowie.liczba(hp);
        String z = hp != null && abs > 0
                ? " +" + (procent ? Math.round(100f * abs / maks) + "%" : Zdrowie.liczba(abs)) : "";
        float lw = font.width(l);
        float zw = font.width(z);
        // Layout is 10 units for the heart icon (9 wide plus a gap), then the value, then the gold
        // absorption suffix, all centred together.
        float x = -(10F + lw + zw) / 2F;
        float y = -9F;
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
        int c = zAlfa(-1, alfa);
        VertexConsumer vc = bufory.getBuffer(RenderTypes.text(atlas.location()));
        sprite(vc, m, atlas.getSprite(POJEMNIK), x, y - 0.5F, c);
        if (hp != null) {
            vc = bufory.getBuffer(RenderTypes.textPolygonOffset(atlas.location()));
            sprite(vc, m, atlas.getSprite(PELNE), x, y - 0.5F, c);
        }
        int k = hp == null ? SZARY : Zdrowie.kolor(Math.min(1F, hp / maks));
        bufory.tekst(l, x + 10F, y, zAlfa(k, alfa), true, m, Font.DisplayMode.NORMAL,
                0, 15728880);
        if (!z.isEmpty()) {
            bufory.tekst(z, x + 10F + lw, y, zAlfa(ZLOTO, alfa), true, m,
                    Font.DisplayMode.NORMAL, 0, 15728880);
        }
    }

    // ── render w przestrzeni świata (pełna jasność) ──────────────────────

    private static void sprite(VertexConsumer vc, Matrix4f m, TextureAtlasSprite s,
            float x, float y, int kolor) {
        // A 9x9 quad emitted top-left, bottom-left, bottom-right, top-right, with the matching
        // atlas UV corners.
        int l = 15728880;
        vc.addVertex(m, x, y, 0).setColor(kolor).setUv(s.getU0(), s.getV0()).setLight(l);
        vc.addVertex(m, x, y + 9, 0).setColor(kolor).setUv(s.getU0(), s.getV1()).setLight(l);
        vc.addVertex(m, x + 9, y + 9, 0).setColor(kolor).setUv(s.getU1(), s.getV1()).setLight(l);
        vc.addVertex(m, x + 9, y, 0).setColor(kolor).setUv(s.getU1(), s.getV0()).setLight(l);
    }

    private static void prost(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1,
            float y1, int kolor) {
        // Degenerate rectangles are dropped. For example, at zero health the coloured fill and an
        // empty tail strip emit nothing.
        if (x1 - x0 < 0.01F || y1 - y0 < 0.01F) {
            return;
        }
        int l = 15728880;
        vc.addVertex(m, x0, y0, 0).setColor(kolor).setLight(l);
        vc.addVertex(m, x0, y1, 0).setColor(kolor).setLight(l);
        vc.addVertex(m, x1, y1, 0).setColor(kolor).setLight(l);
        vc.addVertex(m, x1, y0, 0).setColor(kolor).setLight(l);
    }

    private static int zAlfa(int kolor, float alfa) {
        // The unsigned shift keeps the alpha positive. For example, TLO's alpha 0xB0 (176) at
        // opacity 0.5 becomes 88, while RGB is kept.
        return Math.round((kolor >>> 24) * alfa) << 24 | (kolor & 0xFFFFFF);
    }

    /**
     * Moves each channel 40% of the way toward 255 using integer maths, and keeps the alpha. For
     * example, a red of 100 becomes 100 + 155*2/5 = 162.
     */
    static int jasniej(int k) {
        int r = k >> 16 & 0xFF;
        int g = k >> 8 & 0xFF;
        int b = k & 0xFF;
        r += (0xFF - r) * 2 / 5;
        g += (0xFF - g) * 2 / 5;
        b += (0xFF - b) * 2 / 5;
        return (k & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Czyści zapamiętane opóźnione ubytki. */
    public static void wyczysc() {
        // After this, the next bar drawn for each entity starts with its tail equal to the current
        // health.
        OPOZNIONE.clear();
    }
}
