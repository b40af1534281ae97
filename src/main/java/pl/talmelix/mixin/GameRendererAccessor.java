/*
 * Mixin interface that lets other code call a method of class_757 by casting an instance to this
 * interface.
 */
package pl.talmelix.mixin;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_757.class)
public interface GameRendererAccessor {
    /**
     * Invoker forwards this call to method_3196 on that instance and returns its float.
     */
    @Invoker("method_3196")
    float talmelix$fov(class_4184 camera, float tickDelta, boolean changingFov);
}
