// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: the boss bars shown
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();
}
