// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate: an item and count from which stacks are made (hover events carry it).
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
    public ItemStack create() {
        return new ItemStack(item, count);
    }
}
