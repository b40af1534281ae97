// Stand-in for Minecraft's net.minecraft.world.InteractionResult: the outcome of an interaction (PASS: let it go ahead).
package net.minecraft.world;

public interface InteractionResult {
    Pass PASS = new Pass();

    record Pass() implements InteractionResult {
    }
}
