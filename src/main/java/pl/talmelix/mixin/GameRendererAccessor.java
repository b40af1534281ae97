/*
 * Mixin interface that lets other code call a method of GameRenderer by casting an instance to this
 * interface.
 */
package pl.talmelix.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    /**
     * Invoker forwards this call to getFov on that instance and returns its float.
     */
    @Invoker("getFov")
    float talmelix$fov(Camera camera, float tickDelta, boolean changingFov);
}
