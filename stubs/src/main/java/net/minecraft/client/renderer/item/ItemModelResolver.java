// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver: builds item render states (no vanilla item models).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 Level level, ItemOwner owner, int seed) {
        state.clear();
        if (!stack.isEmpty()) appendItemLayers(state, stack, context, level, owner, seed);
    }

    /**
     * The game adds the item model's layers here (the mod's PrzedmiotMixin hooks in at its head);
     * the stand-in has no item models, so it adds none.
     */
    public void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 Level level, ItemOwner owner, int seed) {
    }
}
