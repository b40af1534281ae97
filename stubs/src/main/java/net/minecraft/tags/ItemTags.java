// Stand-in for Minecraft's net.minecraft.tags.ItemTags: the item tags the mod tests.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    /**
     * Only the id is kept here; the game's tag keys also carry the registry.
     */
    public static final TagKey<Item> SWORDS = new TagKey<>(Identifier.withDefaultNamespace("swords"));
    public static final TagKey<Item> AXES = new TagKey<>(Identifier.withDefaultNamespace("axes"));
    public static final TagKey<Item> PICKAXES = new TagKey<>(Identifier.withDefaultNamespace("pickaxes"));

    private ItemTags() {}
}
