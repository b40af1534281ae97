/*
 * Scales every field-of-view value Camera computes, at its return.
 */
package pl.talmelix.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.talmelix.utilsy.Utilsy;

/**
 * Zoom: FOV kamery mnożony przez Utilsy.mnoznikFov.
 */
@Mixin(Camera.class)
public class ZoomMixin {

    @ModifyReturnValue(method = "calculateFov", at = @At("RETURN"))
    private float talmelix$zoom(float fov) {
        // A multiplier below 1 narrows the view: 70 times 0.25 gives 17.5.
        return fov * Utilsy.mnoznikFov();
    }
}
