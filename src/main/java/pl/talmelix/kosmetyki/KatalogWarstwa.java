/*
 * Draws catalogue items onto a player's head, body, arms or legs during the render-layer submit
 * pass, and skips capes, characters and weapons. submit works out which item ids apply to the
 * drawn avatar. A GUI preview avatar gets the single previewed item, the own player gets the local
 * wardrobe, and another present player gets their outfit, filtered by officer status and
 * per-player permission. rysuj then picks the model part and the side, and hands off to czescBb
 * for an animated ModelBb or to czesc for a ModelBlockbench. Both push a pose, align it to the
 * part in pixel units, apply offsets or ruch, submit one geometry node per pass and pop.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;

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

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pl.talmelix.animacje.ModelBb;
import pl.talmelix.ping.Obecni;

/**
 * Warstwa gracza rysująca rzeczy z katalogu na częściach modelu (głowa, tułów,
 * ręce, nogi). Peleryny, postacie i broń rysowane są gdzie indziej.
 */
public final class KatalogWarstwa extends RenderLayer<AvatarRenderState, PlayerModel> {

    public KatalogWarstwa(RenderLayerParent<AvatarRenderState, PlayerModel> rodzic) {
        super(rodzic);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo,
                       AvatarRenderState s, float yRot, float xRot) {
        // Invisible avatars and an empty catalogue end the pass before any lookup. Without a local
        // player there is no id to compare avatars against.
        if (s.isInvisible || Katalog.rzeczy().isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // podglad returns non-null only for negative avatar ids that were registered through
        // idPodgladu, so this branch handles GUI previews alone.
        String podglad = Kosmetyki.podglad(s);
        if (podglad != null) {
            // Awatar podglądu w GUI: rysujemy tylko podglądaną rzecz, na obie strony.
            Katalog.Wpis w = Katalog.wpis(podglad);
            // The preview path skips the officer and per-player checks used for worn items, so any
            // drawable item can be previewed.
            if (w == null || w.peleryna() || w.postac() || w.bron()) return;
            ModelBlockbench model = Katalog.model(w);
            // A ModelBlockbench model takes precedence, and the ModelBb lookup runs only when it
            // is missing, so at most one of the two is non-null.
            ModelBb bb = model == null ? Katalog.modelBb(w) : null;
            if (model != null || bb != null) rysuj(pose, kolektor, swiatlo, s, w, model, bb, "obie");
            return;
        }
        // The own player is recognised by entity id, and its items come from the local wardrobe
        // rather than from a received outfit.
        boolean ja = s.id == mc.player.getId();
        Obecni.Gracz g = ja ? null : Kosmetyki.gracz(s);
        // Another avatar with no matching present player draws nothing, for example when access is
        // blocked or the entity is not a Player.
        if (!ja && g == null) return;
        // strony is null for the own player. The side choice below reads it only when ja is false.
        Map<String, String> strony = ja ? null : Szafa.strony(g.stroj());
        List<String> ids = ja ? Szafa.noszone() : Szafa.noszone(g.stroj());
        for (String id : ids) {
            Katalog.Wpis w = Katalog.wpis(id);
            if (w == null || w.peleryna() || w.bron() || w.postac()) continue;
            // Rzeczy oficerskie u innych graczy tylko, gdy są oficerami.
            if (w.oficer() && !ja && !g.oficer()) continue;
            // Cudze rzeczy tylko, gdy wpis dopuszcza danego gracza.
            if (!ja && !w.dla(g.mc() != null ? g.mc() : g.nick())) continue;
            ModelBlockbench model = Katalog.model(w);
            ModelBb bb = model == null ? Katalog.modelBb(w) : null;
            if (model == null && bb == null) continue; // brak modelu — nic do rysowania
            // An item without sides always gets "obie". Otherwise the own player's side comes from
            // Szafa.noga, and another player's side comes from the received map, defaulting to
            // "obie" when the id is absent.
            String strona = !w.strona() ? "obie" : ja ? Szafa.noga(id)
                                                      : strony.getOrDefault(id, "obie");
            rysuj(pose, kolektor, swiatlo, s, w, model, bb, strona);
        }
    }

    private void rysuj(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo,
                       AvatarRenderState s, Katalog.Wpis w, ModelBlockbench model, ModelBb bb,
                       String strona) {
        PlayerModel p = getParentModel();
        if (bb != null) {
            // Bone matrices are computed once per avatar and item, keyed by "rzecz|", the avatar
            // id and the item id, and are shared by both sides of arms or legs.
            Matrix4f[] kosci = Animowane.klatka("rzecz|" + s.id + "|" + w.id(), w, bb,
                    Animowane.z(s), null);
            // x0 shifts arms sideways, +1 for the left and -1 for the right, and y0 is 10 for arms
            // and 12 for body and legs. "prawa" draws only the right limb and "lewa" only the
            // left; any other side value draws both, and an unknown part draws nothing.
            switch (w.czesc()) {
                case "glowa" -> czescBb(pose, kolektor, swiatlo, s, w, bb, kosci, p.head, 0f, 0f, !s.headEquipment.isEmpty());
                case "tulow" -> czescBb(pose, kolektor, swiatlo, s, w, bb, kosci, p.body, 0f, 12f, false);
                case "rece" -> {
                    if (!"prawa".equals(strona)) czescBb(pose, kolektor, swiatlo, s, w, bb, kosci, p.leftArm, 1f, 10f, false);
                    if (!"lewa".equals(strona)) czescBb(pose, kolektor, swiatlo, s, w, bb, kosci, p.rightArm, -1f, 10f, false);
                }
                case "nogi" -> {
                    if (!"prawa".equals(strona)) czescBb(pose, kolektor, swiatlo, s, w, bb, kosci, p.leftLeg, 0f, 12f, false);
                    if (!"lewa".equals(strona)) czescBb(pose, kolektor, swiatlo, s, w, bb, kosci, p.rightLeg, 0f, 12f, false);
                }
                default -> {
                }
            }
            return;
        }
        // The ModelBb branch has already returned, so the texture is looked up only for
        // ModelBlockbench items. The part mapping and offsets below match that branch.
        Identifier tekstura = Katalog.tekstura(w);
        switch (w.czesc()) {
            case "glowa" -> czesc(pose, kolektor, swiatlo, s, w, model, tekstura, p.head, 0f, 0f, !s.headEquipment.isEmpty());
            case "tulow" -> czesc(pose, kolektor, swiatlo, s, w, model, tekstura, p.body, 0f, 12f, false);
            case "rece" -> {
                if (!"prawa".equals(strona)) czesc(pose, kolektor, swiatlo, s, w, model, tekstura, p.leftArm, 1f, 10f, false);
                if (!"lewa".equals(strona)) czesc(pose, kolektor, swiatlo, s, w, model, tekstura, p.rightArm, -1f, 10f, false);
            }
            case "nogi" -> {
                if (!"prawa".equals(strona)) czesc(pose, kolektor, swiatlo, s, w, model, tekstura, p.leftLeg, 0f, 12f, false);
                if (!"lewa".equals(strona)) czesc(pose, kolektor, swiatlo, s, w, model, tekstura, p.rightLeg, 0f, 12f, false);
            }
            default -> {
            }
        }
    }

    private static void czesc(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo,
                              AvatarRenderState s, Katalog.Wpis w, ModelBlockbench model, Identifier tekstura,
                              ModelPart czesc, float x0, float y0, boolean helm) {
        // Czas przesunięty o id gracza, by uszy różnych graczy nie drgały naraz.
        float t = s.ageInTicks + s.id * 37;
        // With id 2, for example, t runs 74 ticks ahead of ageInTicks. The right ear adds a
        // further 41 ticks and a different second argument, so one player's two ears also move out
        // of step.
        float drgL = UszyWarstwa.drgniecie(t, 97);
        float drgP = UszyWarstwa.drgniecie(t + 41f, 113);
        // The walk factor is capped at 1. A walk speed of 0.5 gives 0.6, which adds 10.8 degrees
        // to every ear cube.
        float bieg = Math.min(1f, s.walkAnimationSpeed * 1.2f);

        pose.pushPose();
        // Aligns the pose with the parent part so the item follows its current position and
        // rotation. The 1/16 scale below makes one unit equal one skin pixel.
        czesc.translateAndRotate(pose);
        // Z nakryciem głowy rzecz idzie o 1 px wyżej.
        if (helm) pose.translate(0f, -1 / 16f, 0f);
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
        ruch(pose, w, model, x0, y0, t);
        // Kąt kostek-uszu: drganie lewego/prawego ucha plus odchylenie przy biegu.
        ToDoubleFunction<ModelBlockbench.Kostka> uszy = k -> {
            String n = k.nazwa().toLowerCase(Locale.ROOT);
            // Only cubes whose lower-cased name contains "ear" or "ucho" get an angle. A name with
            // no side word gets no twitch but still gets the running tilt.
            if (!n.contains("ear") && !n.contains("ucho")) return 0;
            float drg = n.contains("left") || n.contains("lew") ? drgL
                    : n.contains("right") || n.contains("praw") ? drgP : 0;
            // Example: a twitch of 0.1 rad at bieg 0.5 gives about 5.73 * 0.9 + 9 ≈ 14.2 degrees.
            return Math.toDegrees(drg) * 0.9 + 18.0f * bieg;
        };
        // Submits one geometry node per pass at the current age. Each pass brings its own texture,
        // V offset, V scale and face set, while x0, y0, scale and offset stay the same.
        for (Katalog.Przebieg pr : Katalog.przebiegi(w, s.ageInTicks)) {
            ModelBlockbench.Uklad uklad = new ModelBlockbench.Uklad(x0, y0, w.skala(), w.przesun(), pr.v0(), pr.vSkala());
            kolektor.submitCustomGeometry(pose, RenderTypes.entityCutout(pr.tekstura()),
                    (p, vc) -> model.rysuj(p, vc, swiatlo, uklad, uszy, pr.sciany()));
        }
        pose.popPose();
    }

    /**
     * Rzecz z modelu Blockbencha, z kośćmi animowanymi dla bieżącej klatki.
     */
    private static void czescBb(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo,
                                AvatarRenderState s, Katalog.Wpis w, ModelBb bb, Matrix4f[] kosci,
                                ModelPart czesc, float x0, float y0, boolean helm) {
        float[] pr = w.przesun();
        pose.pushPose();
        czesc.translateAndRotate(pose);
        if (helm) pose.translate(0f, -1 / 16f, 0f);
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
        // The order is the part offset in pixels, then a scale by w.skala() on x and z only (y
        // stays 1), then the item's own offset in that scaled space.
        pose.translate(x0, y0, 0f);
        pose.scale(w.skala(), 1f, w.skala());
        // Modele blokowe mają środek w (8, 8) i trzeba je do niego dosunąć.
        if (bb.blokowy) pose.translate(8 - pr[0], -pr[1], pr[2] - 8);
        else pose.translate(-pr[0], -pr[1], pr[2]);
        // Mirrors x and y after all offsets, so geometry drawn by bb.rysuj is flipped on both axes
        // while z keeps its sign.
        pose.scale(-1f, -1f, 1f);
        // Uses the same pass loop as czesc, but with the bone matrices computed in rysuj and no
        // overlay.
        for (Katalog.Przebieg pb : Katalog.przebiegi(w, s.ageInTicks)) {
            kolektor.submitCustomGeometry(pose, RenderTypes.entityCutout(pb.tekstura()),
                    (pp, vc) -> bb.rysuj(pp, vc, kosci, pb.sciany(), pb.v0(), pb.vSkala(),
                            swiatlo, OverlayTexture.NO_OVERLAY, -1));
        }
        pose.popPose();
    }

    /** Ruch rzeczy (unoszenie, obrót, kołysanie) wokół środka jej modelu. */
    static void ruch(PoseStack pose, Katalog.Wpis w, ModelBlockbench model, float x0, float y0, float t) {
        // An empty motion name leaves the pose unchanged, and unknown names fall through to the
        // empty default.
        if (w.ruch().isEmpty()) return;
        Vector3f c = model.srodek();
        float[] pr = w.przesun();
        // Środek modelu po przesunięciu i skali — punkt obrotu.
        float px = x0 + (8f - c.x - pr[0]) * w.skala();
        float py = y0 - c.y - pr[1];
        float pz = (c.z + pr[2] - 8f) * w.skala();
        switch (w.ruch()) {
            // Bobbing moves up and down by at most 0.6 px, about one cycle every 79 ticks (2π /
            // 0.08), and needs no pivot.
            case "unoszenie" -> pose.translate(0f, -(float) Math.sin(t * 0.08) * 0.6f, 0f);
            case "obrot" -> {
                // Translating to the pivot, rotating and translating back spins the item about its
                // own centre at 1.5 degrees per tick, one full turn every 240 ticks.
                pose.translate(px, py, pz);
                pose.mulPose(Axis.YP.rotationDegrees(t * 1.5f));
                pose.translate(-px, -py, -pz);
            }
            case "kolysanie" -> {
                // Swaying tilts up to 6 degrees about Z and 4 degrees about X at different rates,
                // so the motion does not repeat as a simple arc.
                pose.translate(px, py, pz);
                pose.mulPose(Axis.ZP.rotationDegrees((float) Math.sin(t * 0.06) * 6f));
                pose.mulPose(Axis.XP.rotationDegrees((float) Math.sin(t * 0.045) * 4f));
                pose.translate(-px, -py, -pz);
            }
            default -> {
            }
        }
    }

}
