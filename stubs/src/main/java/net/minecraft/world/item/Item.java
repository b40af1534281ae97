// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind with its English name, tags and components.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.tags.TagKey;

public class Item {
    final String nazwa;
    final Set<TagKey<Item>> tagi;
    final Set<DataComponentType<?>> skladniki;

    Item(String nazwa, Set<TagKey<Item>> tagi, Set<DataComponentType<?>> skladniki) {
        this.nazwa = nazwa;
        this.tagi = tagi;
        this.skladniki = skladniki;
    }

    @Override
    public String toString() {
        return nazwa;
    }
}
