/*
 * Draws the target panel each frame. It asks Zdrowie for the current target, or uses the local
 * player as a ghost while the HUD layout is being edited, and keeps the last target through a 400
 * ms fade-out. Whenever the target id changes the panel slides in over 180 ms. Health is smoothed
 * in two static values: one eases quickly toward the real value, the other holds after a drop and
 * then trails it, and the gap between them is drawn as recent damage. All drawing runs between
 * Rysuj.start and Rysuj.koniec, with the entity preview delegated to postac.
 */
package pl.talmelix.zdrowie;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.ping.Rysuj;

/**
 * Panel celu: podgląd postaci, nick i odległość, pasek zdrowia z opóźnionym
 * ubytkiem, pancerz, absorpcja oraz przedmiot w głównej ręce.
 */
public final class CelHud {

    /**
     * Panel size in the same units as ekranW, which is guiWidth divided by Rysuj.SKALA; PODGLAD is
     * the side of the square entity preview.
     */
    private static final float W = 300, H = 104;
    private static final float PODGLAD = 80;

    private static final int TLO = 0xE61C2029;
    private static final int RAMKA = 0x40FFFFFF;
    private static final int DRUGI = 0xFFA8ADB8;
    private static final int PASEK_TLO = 0xFF15171D;
    // „zaległy" ubytek zdrowia
    private static final int UBYTEK = 0xFFFFE6E6;

    private static final Identifier ZBROJA = Identifier.withDefaultNamespace("hud/armor_full");
    private static final Identifier ABSORPCJA = Identifier.withDefaultNamespace("hud/heart/absorbing_full");

    /**
     * Id of the target the slide-in and smoothing were started for; -1 means none, so the next
     * target always restarts them.
     */
    private static int ostatniId = -1;
    private static long od, ostatniaKlatka;
    /**
     * NaN marks "not yet seeded": the first known hp seeds both values, so a new target never
     * animates up from zero.
     */
    private static float pokazane = Float.NaN, opoznione = Float.NaN;
    private static long spadek;
    /**
     * Keeps the last target after Zdrowie.cel returns null, so the panel can fade out instead of
     * vanishing.
     */
    private static LivingEntity znikajacy;

    private CelHud() {
    }

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!Zdrowie.wlaczone() || mc.player == null) return;
        if (mc.gui.hud.isHidden() || !TalmelixClient.konfig.zdPanel) return;

        long teraz = System.currentTimeMillis();
        // Frame time in seconds, clamped to 0..0.1, so the first frame (ostatniaKlatka still 0) or
        // a long pause cannot jump the smoothing, and a clock step backwards gives 0.
        float dt = Math.max(0f, Math.min(0.1f, (teraz - ostatniaKlatka) / 1000f));
        ostatniaKlatka = teraz;

        // cel albo duch do podglądu ustawienia
        LivingEntity cel = Zdrowie.cel(mc, teraz);
        boolean pokaz = false;
        float przezr;
        // With no target and the layout editor open, the local player is shown with fixed values
        // (14 hp, 4 absorption) so the panel can be positioned.
        if (cel == null && HudUklad.edycja()) {
            cel = mc.player;
            pokaz = true;
            przezr = 1f;
        } else {
            // zdPanelCzas is in seconds; the held target is dropped once removed or 400 ms after
            // its display time ends, matching the fade below.
            if (cel != null) znikajacy = cel;
            else if (znikajacy != null && (znikajacy.isRemoved()
                    || teraz - Zdrowie.celCzas() > TalmelixClient.konfig.zdPanelCzas * 1000L + 400))
                znikajacy = null;
            cel = znikajacy;
            if (cel == null) {
                ostatniId = -1;
                return;
            }
            // Fade-out: 200 ms after koniec gives (400-200)/400 = 0.5; before koniec the value
            // exceeds 1 and is clamped.
            long koniec = Zdrowie.celCzas() + TalmelixClient.konfig.zdPanelCzas * 1000L;
            przezr = Math.min(1f, Math.max(0f, (koniec + 400 - teraz) / 400f));
        }

        // A different target resets the slide-in and smoothing, so the bars never carry values
        // over from the previous entity.
        if (cel.getId() != ostatniId) {
            ostatniId = cel.getId();
            od = teraz;
            pokazane = opoznione = Float.NaN;
        }
        // The ease-out over 180 ms drives both opacity and a horizontal offset of up to 10 units.
        float wjazd = Rysuj.easeOut((teraz - od) / 180f);
        przezr *= wjazd;
        if (przezr <= 0.01f) return;

        // hp is null when Zdrowie.hp finds the value unreliable; the bar then shows stripes and
        // "?".
        Float hp = pokaz ? Float.valueOf(14f) : Zdrowie.hp(cel);
        float maks = Zdrowie.maks(cel, hp);
        float abs = pokaz ? 4f : cel.getAbsorptionAmount();

        // ── płynność: dojście paska i opóźniony ubytek ──
        if (hp != null) {
            // pokazane closes a fraction 1-e^(-18·dt) of the gap each frame; at 60 fps (dt about
            // 0.0167) that is about 26%.
            if (Float.isNaN(pokazane)) pokazane = opoznione = hp;
            // Every drop larger than 0.01 restarts the 420 ms hold on the delayed value.
            if (hp < pokazane - 0.01f) spadek = teraz;
            pokazane += (hp - pokazane) * (1f - (float) Math.exp(-dt * 18f));
            // Healing lifts the delayed value at once; after the hold it trails down at the slower
            // rate 5, leaving the damage strip visible.
            if (hp > opoznione) opoznione = hp;
            else if (teraz - spadek > 420) opoznione += (hp - opoznione) * (1f - (float) Math.exp(-dt * 5f));
        }

        Font font = mc.font;
        float ekranW = g.guiWidth() / Rysuj.SKALA;
        float ekranH = g.guiHeight() / Rysuj.SKALA;
        // Returns the top-left corner; the default sits 70 right of and 40 below the screen
        // centre.
        float[] xy = HudUklad.miejsce(HudUklad.Element.CEL, W, H, ekranW / 2 + 70, ekranH / 2 + 40, ekranW, ekranH);
        float x = xy[0] + (1f - wjazd) * 10f;
        float y = xy[1];

        Rysuj.start(g);
        Rysuj.sprite(g, "panel", x - 2, y + 3, W + 4, H + 3, Rysuj.alfa(0x55000000, przezr));
        Rysuj.sprite(g, "panel", x, y, W, H, Rysuj.alfa(TLO, przezr));
        Rysuj.sprite(g, "panel_obrys", x, y, W, H, Rysuj.alfa(RAMKA, przezr));

        // Uses the smoothed value, so the fill and its colour follow the animation; capped at a
        // full bar.
        float proc = hp == null ? 0f : Math.min(1f, pokazane / maks);
        int akcent = hp == null ? 0xFF6A6F7A : Zdrowie.kolor(proc);

        // ── widok postaci (bez nicka, bez doklejek) ──
        float okX = 10, okY = 10, okW = PODGLAD, okH = PODGLAD;
        // okX and okY are the left and top insets of the preview, both 10.
        Rysuj.sprite(g, "maly", x + okX, y + okY, okW, okH + 4, Rysuj.alfa(0x66000000, przezr));
        // paseczek barwy na dole widoku — subtelna poświata poziomu hp
        g.fill(Math.round(x + okX), Math.round(y + H - okY - 4),
                Math.round(x + okX + okW), Math.round(y + H - okY), Rysuj.alfa(akcent, przezr * 0.8f));
        // The entity is drawn without the panel's alpha, so it appears only once the panel is
        // mostly opaque.
        if (przezr > 0.6f)
            postac(g, mc, cel, x + okX, y + okY, okW, okH);

        // ── prawa kolumna ──
        float px = x + PODGLAD + 22;
        // Right column width: with W 300 the column starts 102 in and ends 12 before the edge,
        // giving 186.
        float pw = W - px + x - 12;

        // nick pogrubiony, po prawej odległość
        Component nick = Zdrowie.nick(cel).copy().withStyle(ChatFormatting.BOLD);
        Rysuj.tekstL(g, font, nick, px, y + 14, 1f, Rysuj.alfa(0xFFFFFFFF, przezr));
        if (!pokaz) {
            // Distance in whole blocks, right-aligned 12 units from the edge; skipped for the
            // ghost, which is the player itself.
            String odl = Math.round(cel.distanceTo(mc.player)) + "m";
            Rysuj.tekstL(g, font, Component.literal(odl),
                    x + W - 12 - Rysuj.szerokosc(font, Component.literal(odl), 1f), y + 14, 1f,
                    Rysuj.alfa(DRUGI, przezr));
        }

        // ── pasek zdrowia z opóźnionym ubytkiem ──
        float by = y + 42, bh = 20;
        Rysuj.sprite(g, "maly", px - 2, by - 2, pw + 4, bh + 4, Rysuj.alfa(0xFF0A0B0F, przezr));
        g.fill(Math.round(px), Math.round(by), Math.round(px + pw), Math.round(by + bh),
                Rysuj.alfa(PASEK_TLO, przezr));
        if (hp != null) {
            int xp = Math.round(px + pw * proc);
            // Right end of the delayed value; only the part past the current fill is drawn.
            int xo = Math.round(px + pw * Math.min(1f, opoznione / maks));
            if (xo > xp) g.fill(xp, Math.round(by), xo, Math.round(by + bh),
                    Rysuj.alfa(UBYTEK, przezr));            // zaległy ubytek
            g.fillGradient(Math.round(px), Math.round(by), xp, Math.round(by + bh),
                    Rysuj.alfa(ZdrowieSwiat.jasniej(akcent), przezr), Rysuj.alfa(akcent, przezr));
            // co 4 hp — cienka kreska
            for (float s = 4; s < maks; s += 4) {
                int kx = Math.round(px + pw * s / maks);
                g.fill(kx, Math.round(by), kx + 1, Math.round(by + bh), Rysuj.alfa(0x40000000, przezr));
            }
        } else {
            // Unknown health: 6-unit stripes every 12 units, the last one cut at the bar end.
            for (int i = 0; i < pw; i += 12)
                g.fill(Math.round(px + i), Math.round(by), Math.round(px + Math.min(pw, i + 6)),
                        Math.round(by + bh), Rysuj.alfa(0xFF262A33, przezr));
        }
        String liczba = hp == null ? "?" : Zdrowie.liczba(hp) + " / " + Zdrowie.liczba(maks);
        Rysuj.tekst(g, font, Component.literal(liczba).withStyle(ChatFormatting.BOLD),
                px + pw / 2, by + 1, 1f, Rysuj.alfa(0xFFFFFFFF, przezr));

        // ── rząd ikon pod paskiem: pancerz + absorpcja ──
        float ry = y + 72;
        // Absorption is a thin strip under the bar, scaled to maks and capped at full width.
        if (abs > 0 && hp != null)
            g.fill(Math.round(px), Math.round(by + bh + 2),
                    Math.round(px + pw * Math.min(1f, abs / maks)), Math.round(by + bh + 5),
                    Rysuj.alfa(0xFFF2C94C, przezr));

        float ix = px;
        int zbroja = cel.getArmorValue();
        if (zbroja > 0) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ZBROJA, Math.round(ix), Math.round(ry), 18, 18,
                    Rysuj.alfa(0xFFFFFFFF, przezr));
            Rysuj.tekstL(g, font, Component.literal(String.valueOf(zbroja)), ix + 22, ry + 1, 1f,
                    Rysuj.alfa(0xFFDDE2EA, przezr));
            // Moves past the armour icon, its number and a 14-unit gap so the absorption icon
            // follows it.
            ix += 22 + Rysuj.szerokosc(font, Component.literal(String.valueOf(zbroja)), 1f) + 14;
        }
        if (abs > 0 && hp != null) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ABSORPCJA, Math.round(ix), Math.round(ry), 18, 18,
                    Rysuj.alfa(0xFFFFFFFF, przezr));
            Rysuj.tekstL(g, font, Component.literal("+" + Zdrowie.liczba(abs)), ix + 22, ry + 1, 1f,
                    Rysuj.alfa(0xFFF2C94C, przezr));
        }

        // przedmiot w głównej ręce — po prawej
        ItemStack bron = cel.getMainHandItem();
        if (!bron.isEmpty()) {
            // The item grows to scale 2 as przezr reaches about 0.71; the y offset 16·(2-sk)/2
            // keeps its centre fixed, e.g. sk 1 gives 8.
            float sk = 2f * Math.min(1f, przezr * 1.4f);
            g.pose().pushMatrix();
            g.pose().translate(x + W - 12 - 32, ry - 6 + 16 * (2f - sk) / 2f);
            g.pose().scale(sk);
            g.item(bron, 0, 0);
            g.pose().popMatrix();
        }

        // Closes the drawing opened by Rysuj.start above.
        Rysuj.koniec(g);
    }

    private static void postac(GuiGraphicsExtractor g, Minecraft mc, LivingEntity e,
                               float x, float y, float w, float h) {
        // Builds a fresh render state at the current partial tick and strips lighting, shadow,
        // outline, name tag and score text so only the model is drawn.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        EntityRenderState stan = mc.getEntityRenderDispatcher()
                .getRenderer(e).createRenderState(e, pt);
        stan.lightCoords = 0xF000F0;
        stan.shadowPieces.clear();
        stan.outlineColor = 0;
        stan.nameTag = null;
        if (stan instanceof AvatarRenderState av) av.scoreText = null;
        // postać ustawiona lekko bokiem, w skali 1
        float wys = Math.max(0.5f, stan.boundingBoxHeight);
        if (stan instanceof LivingEntityRenderState l) {
            l.bodyRot = 205f;
            l.yRot = 0f;
            l.xRot = 0f;
            wys = Math.max(0.5f, l.boundingBoxHeight / l.scale);
            l.boundingBoxWidth /= l.scale;
            l.boundingBoxHeight /= l.scale;
            l.scale = 1f;
        }
        // The box is converted to pixels with Rysuj.SKALA; the model fills 90% of its height, e.g.
        // 160 px and height 1.8 give about 80 per block.
        int x0 = Math.round(x * Rysuj.SKALA), y0 = Math.round(y * Rysuj.SKALA);
        int x1 = Math.round((x + w) * Rysuj.SKALA), y1 = Math.round((y + h) * Rysuj.SKALA);
        float skala = (y1 - y0) * 0.9f / wys;
        // The camera is tilted 8 degrees; the model is turned half a turn about Z and pivots at
        // half its height plus 0.05.
        Quaternionf kamera = new Quaternionf().rotateX((float) Math.toRadians(-8));
        g.entity(stan, skala, new Vector3f(0, wys / 2f + 0.05f, 0),
                new Quaternionf().rotateZ(Mth.PI).mul(kamera), kamera, x0, y0, x1, y1);
    }
}
