/*
 * Passes the gamma option, as the lightmap extractor reads it each frame, through Utilsy.gamma.
 * The first Double-to-float conversion in extract is that read; the option itself, its slider and
 * options.txt keep the player's value.
 */
package pl.talmelix.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.renderer.LightmapRenderStateExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.talmelix.utilsy.Utilsy;

/** Fullbright: gamma z opcji gry przechodzi przez Utilsy.gamma. */
@Mixin(LightmapRenderStateExtractor.class)
public class JasnoscMixin {

    @ModifyExpressionValue(method = "extract",
            at = @At(value = "INVOKE", target = "Ljava/lang/Double;floatValue()F", ordinal = 0))
    private float talmelix$gamma(float zGry) {
        return (float) Utilsy.gamma(zGry);
    }
}
