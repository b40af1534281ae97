/*
 * Render layer that draws head-attached cosmetics on a player. It filters the worn items down to
 * those listed in MODELE and loads each one's model. It then moves into the head's pose at 1/16
 * scale and submits the model with per-cube rotations, so the ear cubes twitch and lean back while
 * walking. Items whose model fails to load are skipped.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import pl.talmelix.TalmelixClient;

/**
 * Rzeczy przypięte do głowy: wszystkie, które mają model w {@link #MODELE}.
 *
 * <h3>Orientacja siatki</h3>
 * Model jest w pikselach. Wchodzimy w przestrzeń głowy i przechodzimy
 * do współrzędnych piksela.
 */
public final class GlowaWarstwa extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** Rzeczy, które mają makietę głowy. */
    public static final Set<String> MODELE = Set.of("uszy_teemo");

    /** Wysokość czubka modelu, w pikselach. */
    private static final float CZUBEK = 6f;

    public GlowaWarstwa(RenderLayerParent<AvatarRenderState, PlayerModel> rodzic) { super(rodzic); }

    /** Noszone rzeczy, które mają model głowy. */
    static List<String> rzeczy(AvatarRenderState stan) {
        // Keeps the order of Kosmetyki.noszone and drops items that have no head model.
        return Kosmetyki.noszone(stan).stream().filter(MODELE::contains).toList();
    }

    /** Kostki uszu poznajemy po nazwie; tylko one się ruszają. */
    private static boolean ucho(ModelBlockbench.Kostka k) {
        String n = k.nazwa().toLowerCase(Locale.ROOT);
        // Any cube whose lowercased name contains "main" or "inner" counts as an ear; all other
        // cubes stay still.
        return n.contains("main") || n.contains("inner");
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo, AvatarRenderState stan,
                       float katWagi, float rotacjaGlowy) {
        if (stan.isInvisible) return;   // niewidzialny nie ma głowy, nie ma uszu
        for (String id : rzeczy(stan)) model(pose, kolektor, swiatlo, stan, id);
    }

    private void model(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo, AvatarRenderState stan, String id) {
        ModelBlockbench model = ModelBlockbench.wczytaj(id);
        if (model == null) return;

        // Offsetting the age by the entity id times 37 puts different players out of phase with
        // each other.
        float t = stan.ageInTicks + stan.id * 37;                       // każdy gracz trzepie po swojemu
        float drgL = UszyWarstwa.drgniecie(t, 97);
        // The right ear gets a further 41-tick offset and a different second argument, so the two
        // ears don't move in step.
        float drgP = UszyWarstwa.drgniecie(t + 41f, 113);
        // Walk speed is scaled by 1.2 and capped at 1; a speed of 0.5 gives 0.6, which adds 18 ×
        // 0.6 = 10.8° to each ear.
        float bieg = Math.min(1f, stan.walkAnimationSpeed * 1.2f);      // w biegu uszy się odchylają

        pose.pushPose();
        // Following the head part's transform makes the model turn and tilt together with the
        // head.
        getParentModel().head.translateAndRotate(pose);      // przestrzeń głowy
        if (!stan.headEquipment.isEmpty())
            pose.translate(0f, -0.0625f, 0f);                // z hełmem model o piksel wyżej
        // Piksele na metry: ×0.0625.
        pose.scale(1f / 16f, 1f / 16f, 1f / 16f);

        // The texture path is built from the item id, so each id needs a matching PNG under
        // textures/kosmetyki.
        Identifier tekstura = TalmelixClient.id("textures/kosmetyki/" + id + ".png");
        kolektor.submitCustomGeometry(pose, RenderTypes.entityCutout(tekstura),
                (m, vc) -> model.rysuj(m, vc, swiatlo, -2f, 1f, k -> {
                    // Per-cube angle in degrees: non-ear cubes get 0. Ears pick the left or right
                    // twitch by name, at 90% of its size, plus up to 18° from walking; an ear
                    // naming neither side gets only the walking lean.
                    if (!ucho(k)) return 0.0;
                    String n = k.nazwa().toLowerCase(Locale.ROOT);
                    float drg = n.contains("left") ? drgL : n.contains("right") ? drgP : 0f;
                    return Math.toDegrees(drg) * 0.9 + 18f * bieg;
                }));
        // Pops the pose pushed above, so later layers get the untouched matrix.
        pose.popPose();
    }
}
