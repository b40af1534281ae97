/*
 * Render layer that draws leg cosmetics as Blockbench models attached to the player model's left
 * leg, right leg or both. rzeczy chooses the (id, side) pairs in priority order: a preview, then
 * the local player's wardrobe, then another player's outfit. submit skips invisible avatars and
 * models that failed to load, and noga moves the pose into the leg part's space and scales pixels
 * to blocks before handing the model to the collector.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Obecni;

/**
 * Warstwa kosmetyk nóg: rysuje modele Blockbench na lewej, prawej albo obu nogach gracza.
 */
public final class NogiWarstwa extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Id kosmetyki → nazwa pliku modelu. */
    public static final Map<String, String> MODEL = Map.of(
            "zakolanowki_lapki", "zakolanowki_lapki",
            // ten sam model, inna tekstura
            "zakolanowki_biale", "zakolanowki_lapki");

    /** Id kosmetyk obsługiwanych przez tę warstwę. */
    public static final Set<String> MODELE = MODEL.keySet();

    /** Wycinek miniatury dla każdej kosmetyki. */
    public static final Map<String, int[]> MINIATURA = Map.of("zakolanowki_lapki", new int[]{316, 155, 133, 134},
            "zakolanowki_biale", new int[]{300, 0, 340, 340});

    /** Możliwe strony noszenia: lewa, prawa albo obie nogi. */
    public static final String[] NOGI = {"lewa", "prawa", "obie"};

    /**
     * NA_SPODNIACH is passed as skalaXZ and widens the model by 13% in X and Z around 8 px; STOPA
     * is y0, so model height 0 lands 12.2 px along the leg part's Y axis and higher model points
     * move toward its pivot.
     */
    private static final float NA_SPODNIACH = 1.13f;
    private static final float STOPA = 12.2f;

    public NogiWarstwa(RenderLayerParent<AvatarRenderState, PlayerModel> rodzic) {
        super(rodzic);
    }

    /**
     * Pary (id, noga) kosmetyk nóg do narysowania: podgląd, własna szafa
     * albo strój innego gracza.
     */
    static List<String[]> rzeczy(AvatarRenderState s) {
        Minecraft mc = Minecraft.getInstance();
        List<String[]> wynik = new ArrayList<>();
        // Without a local player there is nothing to compare ids against, so nothing is drawn.
        if (mc.player == null) {
            return wynik;
        }
        String podglad = Kosmetyki.podglad(s);
        // A preview takes priority over everything worn: only the previewed item is shown, and
        // only if this layer handles it.
        if (podglad != null) {
            // podgląd: tylko oglądana kosmetyka, na obu nogach
            if (MODELE.contains(podglad)) {
                wynik.add(new String[]{podglad, "obie"});
            }
            return wynik;
        }
        // The local player's items and sides come straight from Szafa rather than from a stored
        // outfit.
        if (s.id == mc.player.getId()) {
            for (String id : Szafa.noszone()) {
                if (MODELE.contains(id)) {
                    wynik.add(new String[]{id, Szafa.noga(id)});
                }
            }
            return wynik;
        }
        Obecni.Gracz g = Kosmetyki.gracz(s);
        // An avatar not found by Kosmetyki.gracz draws no leg cosmetics.
        if (g == null) {
            return wynik;
        }
        // strona noszenia ze stroju gracza, domyślnie obie nogi
        Map<String, String> strony = Szafa.strony(g.stroj());
        for (String id : Szafa.noszone(g.stroj())) {
            if (MODELE.contains(id)) {
                // A cosmetic with no stored side is drawn on both legs.
                wynik.add(new String[]{id, strony.getOrDefault(id, "obie")});
            }
        }
        return wynik;
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo, AvatarRenderState s,
                       float yRot, float xRot) {
        if (s.isInvisible) {
            return;
        }
        for (String[] r : rzeczy(s)) {
            // Ids sharing one model file, such as both socks, reuse the same cached model and
            // differ only by texture.
            ModelBlockbench model = ModelBlockbench.wczytaj(MODEL.get(r[0]));
            if (model == null) {
                continue;
            }
            Identifier tekstura = tekstura(r[0]);
            // Any side other than "prawa" draws the left leg and any other than "lewa" draws the
            // right one, so "obie" or an unknown value draws both.
            if (!"prawa".equals(r[1])) {
                noga(pose, kolektor, swiatlo, getParentModel().leftLeg, model, tekstura);
            }
            if (!"lewa".equals(r[1])) {
                noga(pose, kolektor, swiatlo, getParentModel().rightLeg, model, tekstura);
            }
        }
    }

    /** Tekstura kosmetyki. */
    public static Identifier tekstura(String id) {
        // The texture path is built from the cosmetic id, not from the model file name, which lets
        // two ids share a model.
        return TeksturaHd.z(TalmelixClient.id("textures/kosmetyki/" + id + ".png"));
    }

    /** Rysuje model w układzie danej nogi. */
    private static void noga(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo, ModelPart noga,
                             ModelBlockbench model, Identifier tekstura) {
        // push and pop keep the leg transform and scale from leaking into the rest of the render.
        pose.pushPose();
        noga.translateAndRotate(pose);
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f); // px modelu -> bloki
        // Passing k -> 0 adds no extra rotation, so each cube keeps only the angle from its JSON.
        kolektor.submitCustomGeometry(pose, RenderTypes.entityCutout(tekstura),
                (macierz, bufor) -> model.rysuj(macierz, bufor, swiatlo,
                        STOPA, NA_SPODNIACH, k -> 0));
        pose.popPose();
    }
}
