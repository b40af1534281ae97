// Stand-in for Minecraft's net.minecraft.client.renderer.special.SpecialModelRenderer: code-drawn item models.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    void submit(T argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
                boolean hasFoil, int outlineColor);

    /** Corners of the drawn volume, for item bounds; none by default. */
    default void getExtents(Consumer<Vector3fc> output) {
    }

    T extractArgument(ItemStack stack);
}
