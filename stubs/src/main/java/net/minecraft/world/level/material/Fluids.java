// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: no fluid and water.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of());
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER));

    private Fluids() {}
}
