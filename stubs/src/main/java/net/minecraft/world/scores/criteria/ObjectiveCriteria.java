// Stand-in for Minecraft's net.minecraft.world.scores.criteria.ObjectiveCriteria: what an objective counts and how it is drawn.
package net.minecraft.world.scores.criteria;

public final class ObjectiveCriteria {
    public enum RenderType {
        HEARTS
    }
}
