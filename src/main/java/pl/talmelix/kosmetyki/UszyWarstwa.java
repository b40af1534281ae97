/*
 * Render layer that draws ears on player avatars. For each render state, uszy decides which
 * variant and colour apply: the wardrobe preview comes first, then the local player's worn items,
 * then the data known for other players. submit poses a separate model instance of that variant
 * through animuj and attaches it to the parent model's head transform. It then submits the fur
 * part tinted and the inner part untinted, both with the same texture. Each submit call uses its
 * own model instance, because the collector reads the rotations only when it draws later.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Obecni;

/**
 * Warstwa renderująca uszy: podgląd z szafy, uszy noszone przez własnego gracza
 * albo uszy innych graczy.
 */
public final class UszyWarstwa extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier TEKSTURA = TalmelixClient.id("textures/kosmetyki/uszy.png");

    /** Rozchylenie uszu na bok dla wariantu A i B. */
    private static final float NA_BOK_A = 0.08F;
    private static final float NA_BOK_B = 0.36F;
    /** Pochylenie uszu do przodu. */
    private static final float DO_PRZODU = -0.04F;

    public UszyWarstwa(RenderLayerParent<AvatarRenderState, PlayerModel> rodzic) {
        super(rodzic);
    }

    /**
     * Variant name and colour text as read from config or player data; the colour may be null or
     * malformed, which kolor handles.
     */
    record Uszy(String wariant, String kolor) {}

    /**
     * Returns null when nothing should be drawn, including when no local player or level exists.
     */
    static Uszy uszy(AvatarRenderState s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        String podglad = Kosmetyki.podglad(s);
        if (podglad != null) {
            String w = Szafa.wariantUszu(podglad);
            return w != null ? new Uszy(w, TalmelixClient.konfig.uszyKolor) : null;  // podgląd ma pierwszeństwo
        } else if (s.id == mc.player.getId()) {
            // Picks the first worn item for which wariantUszu gives a variant.
            String id = Szafa.pierwsza(Szafa.noszone(), e -> Szafa.wariantUszu(e) != null);
            String w = Szafa.wariantUszu(id);
            return w != null ? new Uszy(w, TalmelixClient.konfig.uszyKolor) : null;
        }
        // Other players: with no known entry for this render state, no ears are drawn.
        Obecni.Gracz g = Kosmetyki.gracz(s);
        if (g == null) return null;
        // bez stroju: wariant z danych gracza, w przeciwnym razie pierwsze uszy ze stroju
        String w = g.stroj().isEmpty() ? g.uszy()
                : Szafa.wariantUszu(Szafa.pierwsza(Szafa.noszone(g.stroj()), e -> Szafa.wariantUszu(e) != null));
        return w == null ? null : new Uszy(w, g.uszyKolor());
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo, AvatarRenderState s, float yRot, float xRot) {
        Uszy u = uszy(s);
        if (u == null || s.isInvisible) return;
        // Any variant other than "B" uses model A.
        UszyModel model = new UszyModel("B".equals(u.wariant()) ? "B" : "A");
        // Must run before submitting, since it writes this render state's rotations into the
        // model instance used for this player.
        animuj(s, model);
        pose.pushPose();
        // przyklejenie do głowy
        getParentModel().head.translateAndRotate(pose);
        // z nakryciem głowy uszy o 1 px wyżej
        if (!s.headEquipment.isEmpty()) pose.translate(0, -0.0625F, 0);
        // futro barwione kolorem, wnętrze bez barwienia
        int kolor = kolor(s, u.kolor());
        kolektor.submitModelPart(model.futro, pose, RenderTypes.entityCutout(TEKSTURA), swiatlo, OverlayTexture.NO_OVERLAY, null, kolor, null, 0);
        kolektor.submitModelPart(model.srodek, pose, RenderTypes.entityCutout(TEKSTURA), swiatlo, OverlayTexture.NO_OVERLAY, null);
        pose.popPose();
    }

    /** Kolor z zapisu {@code #RRGGBB}, w przeciwnym razie kolor włosów ze skórki. */
    private static int kolor(AvatarRenderState s, String k) {
        // Only a seven-character string starting with # is parsed; "#FF8800" becomes 0xFFFF8800
        // with alpha forced opaque, and bad hex digits fall back to the skin's hair colour.
        if (k != null && k.startsWith("#") && k.length() == 7) {
            try { return 0xFF000000 | Integer.parseInt(k.substring(1), 16); } catch (NumberFormatException ignored) {}
        }
        return KolorWlosow.z(s.skin);
    }

    /** Drgnięcia uszu, odchylenie do tyłu w biegu i rozchylenie na boki przy kucaniu. */
    private static void animuj(AvatarRenderState s, UszyModel m) {
        float t = s.ageInTicks + s.id * 37;   // faza zależna od gracza
        float drgL = drgniecie(t, 97);        // uszy drgają w różnych okresach
        float drgP = drgniecie(t + 41, 113);
        // Speed is scaled by 1.2 and capped at 1; at walk speed 0.5 bieg is 0.6, tilting the ears
        // back by -0.21 radians.
        float bieg = Math.min(1.0F, s.walkAnimationSpeed * 1.2F);
        float kucanie = s.isCrouching ? 1.0F : 0.0F;
        float tyl = -0.35F * bieg;
        // Crouching adds 0.25 to the sideways tilt, so variant A goes from 0.08 to 0.33; the left
        // ear gets the negative value so the ears spread symmetrically, and twitches add 0.4 of
        // their amount sideways.
        float bok = ("A".equals(m.wariant) ? NA_BOK_A : NA_BOK_B) + 0.25F * kucanie;
        ustaw(m.futroL(), m.srodekL(), DO_PRZODU + tyl - drgL, -bok - drgL * 0.4F);
        ustaw(m.futroP(), m.srodekP(), DO_PRZODU + tyl - drgP, bok + drgP * 0.4F);
    }

    /** Krótkie drgnięcie (połowa sinusa przez 5 ticków) raz na {@code okres} ticków. */
    static float drgniecie(float t, int okres) {
        // The twitch fills the first 5 ticks of each period: at faza 2.5 it peaks at sin(π/2)·0.35
        // = 0.35, and from faza 5 until the period ends it is 0.
        float faza = (t % okres + okres) % okres;
        return faza < 5f ? (float) Math.sin(faza / 5f * Math.PI) * 0.35F : 0F;
    }

    private static void ustaw(ModelPart futro, ModelPart srodek, float x, float z) {
        // Fur and inner parts get identical rotations, so the inner part stays aligned with the
        // fur.
        srodek.xRot = x;
        futro.xRot = x;
        srodek.zRot = z;
        futro.zRot = z;
    }
}
