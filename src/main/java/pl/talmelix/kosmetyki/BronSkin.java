/*
 * Swaps the look of a sword, axe, pickaxe or shield held in hand for a cosmetic from the catalog.
 * `podmien` runs while an item's render state is built. It keeps only hand contexts and weapon
 * kinds, and takes the preview entry or the holder's worn skin. It prefers a static Blockbench
 * model over an animated `ModelBb`, sets the hand transform through `ustawienie`/`wartosci`, and
 * attaches `RYSUJ` with a `Skin` argument. `podglad` sets a static field around a resolver call,
 * so it affects `podmien` only if that call runs synchronously inside it. At draw time `RYSUJ`
 * submits one geometry per catalog pass; animated models get bones from `Animowane.klatka`.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import pl.talmelix.Dostep;
import pl.talmelix.animacje.ModelBb;
import pl.talmelix.ping.Obecni;

/** Podmiana wyglądu broni w ręce na kosmetyki z Katalogu. */
public final class BronSkin {
    private BronSkin() {}

    /** Wpis wymuszony na czas budowania podglądu. */
    private static Katalog.Wpis podglad;

    /** Rodzaj broni przedmiotu (null = nie dotyczy). */
    static String rodzaj(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Tags are checked in this order, so an item in several tags counts as the first match.
        if (stack.is(ItemTags.SWORDS)) return "miecz";
        if (stack.is(ItemTags.AXES)) return "siekiera";
        if (stack.is(ItemTags.PICKAXES)) return "kilof";
        if (stack.is(Items.SHIELD)) return "tarcza";
        return null;
    }

    /** Przedmiot zastępczy dla wpisu, wg jego pierwszego narzędzia. */
    public static ItemStack przedmiot(Katalog.Wpis w) {
        // An empty tool list means a sword; any unrecognised kind also falls through to the iron
        // sword.
        String n = w.narzedzia().isEmpty() ? "miecz" : w.narzedzia().get(0);
        Item item = switch (n) {
            case "siekiera" -> Items.IRON_AXE;
            case "kilof" -> Items.IRON_PICKAXE;
            case "tarcza" -> Items.SHIELD;
            default -> Items.IRON_SWORD;
        };
        return new ItemStack(item);
    }

    /** Buduje stan renderu przedmiotu z podglądem danego wpisu. */
    public static void podglad(ItemStackRenderState stan,
                               Katalog.Wpis w, LivingEntity wlasciciel) {
        podglad = w;
        try {
            Minecraft.getInstance().getItemModelResolver()
                    .updateForTopItem(stan, przedmiot(w), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                            wlasciciel.level(), wlasciciel, 0);
        } finally {
            podglad = null;
        }
    }

    /**
     * Returns true when it added a layer; false leaves the normal item rendering untouched.
     */
    public static boolean podmien(ItemStackRenderState stan,
                                  ItemStack stack, ItemDisplayContext ctx,
                                  ItemOwner wlasciciel) {
        if (ctx != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND && ctx != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && ctx != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND && ctx != ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
            return false; // tylko przedmiot trzymany w ręce
        String rodzaj = rodzaj(stack);
        // Only items held by a player are replaced; non-weapons and unowned stacks return early.
        if (rodzaj == null || wlasciciel == null || !(wlasciciel.asLivingEntity() instanceof Player gracz))
            return false;
        Katalog.Wpis w = podglad != null ? podglad : skin(gracz, rodzaj);
        if (w == null) return false;
        ModelBlockbench model = Katalog.model(w);
        // The animated model is loaded only when no static model exists, so a static model always
        // wins.
        ModelBb bb = model == null ? Katalog.modelBb(w) : null;
        if (model == null && bb == null) return false;
        // Blocking is detected only when the player is using this exact stack instance (reference
        // comparison).
        boolean blok = "tarcza".equals(rodzaj) && gracz.isUsingItem() && gracz.getUseItem() == stack;
        var warstwa = stan.newLayer();
        warstwa.setItemTransform(ustawienie(w.ustawienia(),
                model != null ? model::display : bb::display, "tarcza".equals(rodzaj), ctx, blok));
        // The first-person flag in the argument gives first and third person separate animation
        // state keys.
        warstwa.setupSpecialModel(RYSUJ, new Skin(w, model, bb, gracz.getId(), ctx.firstPerson()));
        // Blocking adds a suffix to the identity, so the cached render state differs between
        // blocking and not blocking.
        stan.appendModelIdentityElement(w.id() + (blok ? "/blok" : ""));
        // animowane modele i tekstury wymagają odświeżania w każdej klatce
        if (bb != null || w.klatki() > 1
                || w.tekstury().stream().anyMatch(t -> t.klatki() > 1))
            stan.setAnimated();
        return true;
    }

    /** Skin broni danego rodzaju: z własnego stroju albo ze stroju innego obecnego gracza. */
    private static Katalog.Wpis skin(Player gracz, String rodzaj) {
        Minecraft mc = Minecraft.getInstance();
        // No skin at all while access is blocked or before a local player exists.
        if (Dostep.zablokowany() || mc.player == null) return null;
        boolean ja = gracz == mc.player;
        // Other players are matched by profile name among present players; someone not listed gets
        // no skin.
        Obecni.Gracz g = ja ? null : Obecni.gracz(gracz.getGameProfile().name());
        if (!ja && g == null) return null;
        // The first worn entry that is a weapon covering this kind wins, in the order `Szafa`
        // returns them.
        for (String id : ja ? Szafa.noszone() : Szafa.noszone(g.stroj())) {
            Katalog.Wpis w = Katalog.wpis(id);
            if (w == null || !w.bron() || !w.narzedzia().contains(rodzaj)) continue;
            if (!ja && ((w.oficer() && !g.oficer()) || !w.dla(g.mc() != null ? g.mc() : g.nick())))
                continue; // własna broń zawsze; oficerska tylko u oficera; przeznaczenie wg nicku gracza
            return w;
        }
        return null;
    }

    /** Domyślne ustawienia broni w ręce: obrót, przesunięcie (piksele), skala. */
    private static final Map<String, float[]> W_RECE = Map.of(
            "thirdperson_righthand", new float[]{0, -90, 55, 0f, 4f, 0.5f, 0.85f, 0.85f, 0.85f},
            "firstperson_righthand", new float[]{0, -90, 25, 1.13f, 3.2f, 1.13f, 0.68f, 0.68f, 0.68f});
    // Domyślne ustawienia tarczy, także w trakcie blokowania.
    private static final Map<String, float[]> TARCZA = Map.of(
            "thirdperson_righthand", new float[]{0, -90, 0, 2f, -2f, 4f, 1f, 1f, 1f},
            "firstperson_righthand", new float[]{0, 0, -5, -0.91f, -8.83f, 0f, 1.25f, 1.25f, 1.25f},
            "blok_thirdperson_righthand", new float[]{45, -25, 0, 0.38f, -2.17f, -0.14f, 1f, 1f, 1f},
            "blok_firstperson_righthand", new float[]{0, 0, 5, -4.17f, -4.09f, -1.0f, 1.25f, 1.25f, 1.25f});
    // Przyrost obrotu i przesunięcia przy blokowaniu, dodawany do ustawień bazowych.
    private static final Map<String, float[]> BLOK = Map.of(
            "thirdperson_righthand", new float[]{45, 65, 0, -13.49f, 5, 2},
            "firstperson_righthand", new float[]{0, 0, -10, -5, 3, -1});

    /** Wartości displayu: z panelu, potem z modelu, na końcu wbudowane;
     *  lewa ręka bez własnych wartości korzysta z wartości prawej. */
    public static float[] wartosci(Map<String, float[]> panel, Function<String, float[]> display,
                                   boolean tarcza, String klucz, boolean blok) {
        // For "thirdperson_lefthand" this yields "thirdperson_righthand", the fallback key for a
        // left hand.
        String prawy = klucz.replace("left", "right");
        float[] u = panel.get(blok ? "blok_" + klucz : klucz);
        // A panel entry that is not exactly 9 values is not used: a left hand then takes the
        // right hand's values, a right hand its model's or the built-in ones.
        if (u != null && u.length == 9) return u;
        if (u != null && klucz.contains("left")) return wartosci(panel, display, tarcza, prawy, blok); // niepełny wpis: wartości prawej ręki
        if (klucz.contains("left")) {
            // A left hand takes the model's own display only when not blocking; otherwise it
            // always uses the right hand's result.
            float[] d = blok ? null : display.apply(klucz);
            return d != null ? d : wartosci(panel, display, tarcza, prawy, blok);
        }
        if (blok) {
            // A blocking right hand starts from the panel or model base and adds the delta. A base
            // rotation {0, -90, 55} with translation {0, 4, 0.5} in third person becomes {45, -25,
            // 55} and {-13.49, 9, 2.5}. The clone keeps the source array unchanged. With no base
            // at all, the fixed blocking preset is used as is.
            float[] baza = panel.get(klucz);
            if (baza == null || baza.length != 9) baza = display.apply(klucz);
            if (baza == null) return TARCZA.get("blok_" + klucz);
            float[] b = BLOK.get(klucz), d = baza.clone();
            for (int i = 0; i < 6; i++) d[i] += b[i];
            return d;
        }
        float[] d = display.apply(klucz);
        // Last resort: the built-in shield or weapon preset for this right-hand key.
        return d != null ? d : (tarcza ? TARCZA : W_RECE).get(klucz);
    }

    /** Transformacja przedmiotu z wartości displayu, przycięta do bezpiecznych zakresów. */
    static ItemTransform ustawienie(Map<String, float[]> panel,
                                    Function<String, float[]> display,
                                    boolean tarcza, ItemDisplayContext ctx, boolean blok) {
        // The context's serialized name, such as "firstperson_righthand", is used directly as the
        // lookup key.
        float[] d = wartosci(panel, display, tarcza, ctx.getSerializedName(), blok);
        Vector3f obrot = new Vector3f(d[0], d[1], d[2]);
        // Pixels are divided by 16, e.g. 4 pixels become 0.25 block. Translation is then clamped
        // to ±5 blocks, and scale to ±4, keeping negative (mirrored) scales.
        Vector3f przes = new Vector3f(d[3], d[4], d[5]).mul(0.0625f); // piksele modelu → bloki
        przes.set(Math.clamp(przes.x, -5f, 5f), Math.clamp(przes.y, -5f, 5f), Math.clamp(przes.z, -5f, 5f));
        Vector3f skala = new Vector3f(Math.clamp(d[6], -4f, 4f), Math.clamp(d[7], -4f, 4f), Math.clamp(d[8], -4f, 4f));
        return new ItemTransform(obrot, przes, skala);
    }

    /** Argument renderu; {@code pierwsza} = widok pierwszoosobowy (osobny stan animacji). */
    record Skin(Katalog.Wpis wpis, ModelBlockbench model,
                ModelBb bb, int gracz, boolean pierwsza) {}

    /**
     * One shared renderer for all skins; the per-item data always comes from the `Skin` set in
     * `podmien`, never from the stack.
     */
    private static final SpecialModelRenderer<Skin> RYSUJ = new SpecialModelRenderer<>() {
        @Override
        public void submit(Skin s, PoseStack pose,
                           SubmitNodeCollector kolektor, int swiatlo, int nakladka, boolean blysk, int obrys) {
            // The argument is null when taken from `extractArgument`, in which case nothing is
            // drawn.
            if (s == null) return;
            if (s.bb() != null) { rysujBb(s, pose, kolektor, swiatlo, nakladka); return; }
            // Time in game ticks (milliseconds within the hour / 50) picks texture frames; each
            // catalog pass is submitted with its own texture and faces.
            for (Katalog.Przebieg pr : Katalog.przebiegi(s.wpis(), System.currentTimeMillis() % 3_600_000L / 50f))
                kolektor.submitCustomGeometry(pose, RenderTypes.entityCutout(pr.tekstura()),
                        (p, vc) -> s.model().rysujPrzedmiot(p, vc, swiatlo, nakladka, pr.v0(), pr.vSkala(), pr.sciany()));
        }

        /** Model Blockbencha z animacją szkieletu wg stanu trzymającego gracza. */
        private void rysujBb(Skin s, PoseStack pose,
                             SubmitNodeCollector kolektor, int swiatlo, int nakladka) {
            Minecraft mc = Minecraft.getInstance();
            // Uses the holding player's live state at the partial tick; if the player is not in
            // the level, the rest input keeps the model idle.
            Animowane.Wejscie we = mc.level != null && mc.level.getEntity(s.gracz()) instanceof Player p
                    ? Animowane.z(p, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false))
                    : Animowane.Wejscie.SPOCZYNEK;
            // The key combines player id, entry id and a first-person marker, so each view of the
            // same weapon keeps its own timing.
            Matrix4f[] kosci = Animowane.klatka("bron|" + s.gracz() + "|" + s.wpis().id()
                    + (s.pierwsza() ? "|1" : ""), s.wpis(), s.bb(), we, null);
            // modele nieblokowe centrowane w podstawie; jednostki modelu to piksele
            pose.pushPose();
            // Non-block models are shifted half a block to centre them; the 1/16 scale then lets
            // vertices be given in pixels.
            if (!s.bb().blokowy) pose.translate(0.5f, 0f, 0.5f);
            pose.scale(0.0625f, 0.0625f, 0.0625f);
            for (Katalog.Przebieg pr : Katalog.przebiegi(s.wpis(), System.currentTimeMillis() % 3_600_000L / 50f))
                kolektor.submitCustomGeometry(pose, RenderTypes.entityCutout(pr.tekstura()),
                        (p2, vc) -> s.bb().rysuj(p2, vc, kosci, pr.sciany(), pr.v0(), pr.vSkala(), swiatlo, nakladka, -1));
            pose.popPose();
        }

        // Reports no extents.
        public void getExtents(Consumer<Vector3fc> wynik) {}

        @Override
        public Skin extractArgument(ItemStack stack) { return null; } // argument ustawia podmien()
    };
}
