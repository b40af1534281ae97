/*
 * Mixin accessor that reads Camera's private depthFar field as a float.
 */
package pl.talmelix.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Camera.class)
public interface KameraAccessor {

    @Accessor("depthFar")
    float talmelix$daleko();
}
