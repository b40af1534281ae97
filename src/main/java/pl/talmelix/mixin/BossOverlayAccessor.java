/*
 * Mixin accessor exposing the boss health overlay's private events map, keyed by UUID, so other
 * code can read the currently held LerpingBossEvent bars.
 */
package pl.talmelix.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BossHealthOverlay.class)
public interface BossOverlayAccessor {

    @Accessor("events")
    Map<UUID, LerpingBossEvent> talmelix$events();
}
