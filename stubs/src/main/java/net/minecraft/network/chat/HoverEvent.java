// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: what hovering a chat text shows (an entity or an item).
package net.minecraft.network.chat;

import java.util.UUID;
import net.minecraft.world.item.ItemStackTemplate;

public interface HoverEvent {
    record ShowEntity(EntityTooltipInfo entity) implements HoverEvent {
    }

    record ShowItem(ItemStackTemplate item) implements HoverEvent {
    }

    /** The entity a ShowEntity hover names. */
    final class EntityTooltipInfo {
        public final UUID uuid;

        public EntityTooltipInfo(UUID uuid) {
            this.uuid = uuid;
        }
    }
}
