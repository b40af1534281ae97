// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid kind with its tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tagi;
    private final FluidState stan;

    Fluid(Set<TagKey<Fluid>> tagi) {
        this.tagi = tagi;
        this.stan = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return stan;
    }

    /**
     * Package-private here, unlike the game's public Fluid.is.
     */
    boolean is(TagKey<Fluid> tag) {
        return tagi.contains(tag);
    }
}
