// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item and a count.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item i) {
        return getItem() == i;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().tagi.contains(tag);
    }

    public boolean has(DataComponentType<?> type) {
        return getItem().skladniki.contains(type);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    /** The item's English name. */
    public Component getHoverName() {
        // A literal English name here; the game gives any custom name, else the item's
        // translatable name.
        return Component.literal(getItem().nazwa);
    }

    @Override
    public String toString() {
        return (isEmpty() ? 0 : count) + " " + getItem();
    }
}
