// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: the boss bars shown
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import pl.talmelix.mixin.BossOverlayAccessor;

/** Implementuje akcesor moda tak, jak zrobiłby to Mixin. */
public class BossHealthOverlay implements BossOverlayAccessor {
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    @Override
    public Map<UUID, LerpingBossEvent> talmelix$events() { return events; }
}
