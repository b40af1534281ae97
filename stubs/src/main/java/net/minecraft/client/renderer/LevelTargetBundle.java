// Stand-in for Minecraft's net.minecraft.client.renderer.LevelTargetBundle: names of the world's render targets.
package net.minecraft.client.renderer;

import java.util.Set;

import net.minecraft.resources.Identifier;

public class LevelTargetBundle {
    public static final Identifier MAIN_TARGET_ID = Identifier.withDefaultNamespace("main");
    public static final Set<Identifier> MAIN_TARGETS = Set.of(MAIN_TARGET_ID);
}
