/*
 * Stops players from rendering when Bestie or Przemiany asks to hide them, by forcing
 * EntityRenderer.shouldRender to return false before the vanilla check runs.
 */
package pl.talmelix.mixin;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.talmelix.zabojstwa.Bestie;
import pl.talmelix.zabojstwa.Przemiany;

@Mixin(EntityRenderer.class)
public class UkryjOfiareMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void talmelix$ukryj(Entity istota, Frustum frustum, double x, double y, double z,
                               CallbackInfoReturnable<Boolean> cir) {
        // Non-player entities and players neither hides fall through to vanilla; Przemiany is
        // asked only if Bestie returns false.
        if (istota instanceof Player p
                && (Bestie.ukryj(p) || Przemiany.ukryj(p)))
            cir.setReturnValue(false);
    }
}
