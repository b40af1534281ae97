// Stand-in for Minecraft's net.minecraft.world.InteractionHand: the main hand.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
