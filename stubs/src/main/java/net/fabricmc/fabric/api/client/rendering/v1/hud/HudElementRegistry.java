// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry: the ordered list of HUD layers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Starts with the game's own layers in the game's order (crosshair, boss bar, chat), which draw
 * nothing here. Mods attach their layers before or after one of them, or replace one.
 */
public final class HudElementRegistry {
    private static final List<Identifier> IDS = new ArrayList<>();
    private static final List<HudElement> ELEMENTS = new ArrayList<>();

    static {
        for (Identifier id : List.of(VanillaHudElements.CROSSHAIR, VanillaHudElements.BOSS_BAR, VanillaHudElements.CHAT)) {
            IDS.add(id);
            ELEMENTS.add((g, d) -> { });
        }
    }

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        insert(indexOf(beforeThis), id, element);
    }

    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        insert(indexOf(afterThis) + 1, id, element);
    }

    /** The replacement gets the current element, so it can still draw it. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int i = indexOf(id);
        ELEMENTS.set(i, replacer.apply(ELEMENTS.get(i)));
    }

    /** The ids in drawing order. */
    public static List<Identifier> order() {
        return List.copyOf(IDS);
    }

    /** Draws every element in order, as the game does each frame. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement e : List.copyOf(ELEMENTS)) e.extractRenderState(graphics, deltaTracker);
    }

    private static int indexOf(Identifier id) {
        int i = IDS.indexOf(id);
        if (i < 0) throw new IllegalArgumentException("No HUD element " + id);
        return i;
    }

    private static void insert(int index, Identifier id, HudElement element) {
        if (IDS.contains(id)) throw new IllegalArgumentException("HUD element " + id + " already registered");
        IDS.add(index, id);
        ELEMENTS.add(index, element);
    }
}
