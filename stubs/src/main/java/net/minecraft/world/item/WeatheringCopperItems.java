// Stand-in for Minecraft's net.minecraft.world.item.WeatheringCopperItems: one copper item in each weathering stage.
package net.minecraft.world.item;

import net.minecraft.world.level.block.WeatheringCopper;

public record WeatheringCopperItems(Item unaffected, Item exposed, Item weathered, Item oxidized) {
    public WeatheringCopperItems weathering() {
        return this;
    }

    public Item pick(WeatheringCopper.WeatherState state) {
        return switch (state) {
            case UNAFFECTED -> unaffected;
            case EXPOSED -> exposed;
            case WEATHERED -> weathered;
            case OXIDIZED -> oxidized;
        };
    }
}
