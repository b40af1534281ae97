/*
 * Draws an animated Blockbench character model on a player, chosen from the cosmetics catalogue,
 * and attaches the player's held items to the model's hand bones. postac() works out which
 * character entry applies to a render state: a preview entry, the local player's own outfit, or
 * another player's received outfit. It keeps the last result for 20 ms, so aktywna, przepusc and
 * submit can all ask for the same state without repeating the lookup. przepusc tells the caller
 * which other layers may still draw while a character is active. submit builds one pushed pose,
 * draws every texture pass and then both hand items inside it.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

import pl.talmelix.animacje.ModelBb;
import pl.talmelix.ping.Obecni;

/**
 * Warstwa rysująca na graczu animowaną postać z modelu Blockbench, razem z przedmiotami
 * trzymanymi w jej dłoniach.
 */
public final class PostacWarstwa extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final float SKALA_GRACZA = 0.9375f;

    public PostacWarstwa(RenderLayerParent<AvatarRenderState, PlayerModel> rodzic) { super(rodzic); }

    /**
     * Wynik szukaj() zapamiętany dla ostatniego stanu: ważny dla tego samego stanu i wieku
     * przez 20 ms.
     */
    private static AvatarRenderState ostatniStan;
    /**
     * NaN never equals anything, so a cache hit is impossible until a real age has been stored.
     */
    private static float ostatniWiek = Float.NaN;
    private static Katalog.Wpis ostatniWpis;
    private static long ostatnioNs;

    /** Wpis postaci noszonej przez gracza z danego stanu (albo pokazywanej w podglądzie). */
    public static Katalog.Wpis postac(AvatarRenderState s) {
        long teraz = System.nanoTime();
        // A hit needs the identical state object, the same ageInTicks and less than 20,000,000 ns
        // (20 ms) since the lookup; the same object with a new age forces a fresh szukaj().
        if (s == ostatniStan && s.ageInTicks == ostatniWiek && teraz - ostatnioNs < 20_000_000L) {
            return ostatniWpis;
        }
        Katalog.Wpis w = szukaj(s);
        ostatnioNs = teraz;
        ostatniStan = s;
        ostatniWiek = s.ageInTicks;
        ostatniWpis = w;
        return w;
    }

    private static Katalog.Wpis szukaj(AvatarRenderState s) {
        // With an empty catalogue or no local player there is never a character, and neither
        // preview nor outfit is consulted.
        if (Katalog.rzeczy().isEmpty()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        // A preview overrides whatever is worn, but only an entry that is a character and has a
        // loaded model is returned.
        String podglad = Kosmetyki.podglad(s);
        if (podglad != null) {
            Katalog.Wpis w = Katalog.wpis(podglad);
            return w != null && w.postac() && Katalog.modelBb(w) != null ? w : null;
        }
        // The local player's list comes from Szafa.noszone(), which already applies access rules;
        // for others the officer flag and per-player restriction are checked here against g, using
        // mc() when it is non-null and nick() otherwise.
        boolean ja = s.id == mc.player.getId();
        Obecni.Gracz g = ja ? null : Kosmetyki.gracz(s);
        if (!ja && g == null) return null;
        // Pierwsza noszona postać, do której gracz ma prawo i która ma model.
        for (String id : ja ? Szafa.noszone() : Szafa.noszone(g.stroj())) {
            Katalog.Wpis w = Katalog.wpis(id);
            if (w != null && w.postac()
                    && (!w.oficer() || ja || g.oficer())
                    && (ja || w.dla(g.mc() != null ? g.mc() : g.nick()))
                    && Katalog.modelBb(w) != null) return w;
        }
        return null;
    }

    /** Czy warstwa postaci coś rysuje dla tego stanu. */
    public static boolean aktywna(AvatarRenderState s) {
        // An invisible player is never active, even when wearing a character.
        return !s.isInvisible && postac(s) != null;
    }

    /** Czy dana warstwa ma być rysowana przy aktywnej postaci: ta warstwa zawsze, przedmiot w ręce
     *  tylko wtedy, gdy model postaci nie ma kości dłoni, a pozostałe nigdy. */
    public static boolean przepusc(RenderLayer<?, ?> warstwa,
            AvatarRenderState s) {
        if (warstwa instanceof PostacWarstwa) return true;
        if (!(warstwa instanceof ItemInHandLayer)) return false;
        Katalog.Wpis w = postac(s);
        ModelBb m = w == null ? null : Katalog.modelBb(w);
        // The held-item layer passes when there is no model or the model has neither hand bone;
        // otherwise submit attaches items itself through przedmiot.
        return m == null || dlon(m, true) < 0 && dlon(m, false) < 0;
    }

    /** Indeks kości dłoni (albo ręki), szukanej po typowych nazwach; ujemny, gdy jej nie ma. */
    static int dlon(ModelBb m, boolean prawa) {
        // s and k become "right"/"r" or "left"/"l", so the right side also tries names such as
        // "handr" and "rhand"; candidate groups run from hand names down to general arm names.
        String s = prawa ? "right" : "left", k = prawa ? "r" : "l";
        return m.kosc(new String[] {s, "hand"}, new String[] {s, "item"},
                new String[] {"hand" + k}, new String[] {k + "hand"},
                new String[] {s, "forearm"}, new String[] {s, "lower", "arm"},
                new String[] {s, "arm"}, new String[] {"arm" + k}, new String[] {k + "arm"});
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo, AvatarRenderState s,
            float yRot, float xRot) {
        if (s.isInvisible) return;
        Katalog.Wpis w = postac(s);
        ModelBb m = w == null ? null : Katalog.modelBb(w);
        if (m == null) return;

        // Głowa modelu obraca się za spojrzeniem gracza.
        float[] dodatek = null;
        // The extra-rotation array has three floats per bone; with the head at index 2, slots 6
        // and 7 get the negated xRot and yRot, and every other slot stays zero.
        int glowa = m.kosc(new String[] {"head"});
        if (glowa >= 0) {
            dodatek = new float[m.kosci() * 3];
            dodatek[glowa * 3] = -s.xRot;
            dodatek[glowa * 3 + 1] = -s.yRot;
        }
        // The key includes the entity id, so each player gets a separate animation key.
        Matrix4f[] kosci = Animowane.klatka("postac|" + s.id, w, m, Animowane.z(s), dodatek);

        pose.pushPose();
        pose.translate(0, 1.501F, 0);
        // Przy kucaniu postać opada razem z graczem.
        if (s.isCrouching) pose.translate(0, -0.13333334F, 0);
        // Piksele modelu na jednostki świata, z odwróconymi osiami X i Y.
        float k = 0.06666667F;
        // k is 1/15; przedmiot later scales by 15 with the same sign flips, undoing this scale for
        // items.
        pose.scale(-k, -k, k);

        // Ręczne przesunięcie i skala z wpisu, w jednostkach modelu.
        float[] pr = w.przesun();
        pose.translate(pr[0], pr[1], pr[2]);
        pose.scale(w.skala(), w.skala(), w.skala());

        // The overlay is computed once with zero whiteness and shared by every pass and the
        // geometry callbacks.
        int nakladka = LivingEntityRenderer.getOverlayCoords(s, 0.0F);
        // Każdy przebieg rysowany ze swoją teksturą.
        for (Katalog.Przebieg p : Katalog.przebiegi(w, s.ageInTicks)) {
            // Each pass draws only its own faces, with its own V offset and V scale, against the
            // same bone matrices.
            kolektor.submitCustomGeometry(pose, RenderTypes.entityCutout(p.tekstura()),
                    (pp, vc) -> m.rysuj(pp, vc, kosci, p.sciany(), p.v0(), p.vSkala(), swiatlo, nakladka, -1));
        }
        // Items are drawn inside the same pushed pose, so they inherit the crouch drop and the
        // entry's offset and scale.
        przedmiot(pose, kolektor, swiatlo, s, m, kosci, true);
        przedmiot(pose, kolektor, swiatlo, s, m, kosci, false);
        pose.popPose();
    }

    /** Przedmiot z ręki gracza doczepiony do kości dłoni modelu postaci. */
    private static void przedmiot(PoseStack pose, SubmitNodeCollector kolektor, int swiatlo,
            AvatarRenderState s, ModelBb m, Matrix4f[] kosci, boolean prawa) {
        ItemStackRenderState item = prawa ? s.rightHandItemState : s.leftHandItemState;
        int d = dlon(m, prawa);
        if (item.isEmpty() || d < 0) return;
        pose.pushPose();
        // The bone matrix is applied first, then the pose moves to the bone's lower end, still in
        // model pixels.
        pose.mulPose(kosci[d]);
        pose.translate(0, m.dolKosci(d), 0);
        // Z powrotem z pikseli modelu na jednostki świata.
        pose.scale(-15.0F, -15.0F, 15.0F);
        pose.mulPose(Axis.XP.rotationDegrees(-90));
        pose.mulPose(Axis.YP.rotationDegrees(180));
        // The sideways offset is +1/16 for the right hand and -1/16 for the left, mirroring the
        // two hands.
        pose.translate((prawa ? 1 : -1) / 16.0F, 0.125F, -0.125F);
        item.submit(pose, kolektor, swiatlo, OverlayTexture.NO_OVERLAY, s.outlineColor);
        pose.popPose();
    }

    /** Wysokość czubka postaci w blokach, co najmniej pół bloku; bez modelu 2 bloki. */
    public static float wysokosc(Katalog.Wpis w) {
        ModelBb m = w == null ? null : Katalog.modelBb(w);
        if (m == null) return 2.0F;
        // gora is in model pixels, 16 per block: gora 24, scale 1, Y offset 0 gives 1.5 blocks,
        // while gora 4 gives 0.25, which is raised to 0.5.
        return Math.max(0.5F, (m.gora * w.skala() + w.przesun()[1]) / 16.0F);
    }
}
