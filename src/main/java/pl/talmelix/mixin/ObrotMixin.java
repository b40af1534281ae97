/*
 * Hooks Entity.turn, which receives rotation deltas. Both delta arguments are scaled by
 * Utilsy.czuloscZoomu for the local player only, and a separate head injection diverts the whole
 * turn to Freelook while it is active, cancelling the vanilla rotation.
 */
package pl.talmelix.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.talmelix.freelook.Freelook;
import pl.talmelix.utilsy.Utilsy;

/**
 * Obrót gracza: czułość myszy lokalnego gracza skalowana przez czuloscZoomu,
 * a przy aktywnym freelooku obrót trafia do Freelook zamiast do gracza.
 */
@Mixin(Entity.class)
public class ObrotMixin {

    @ModifyVariable(method = "turn", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double talmelix$czuloscY(double dy) {
        // Identity comparison with the local player, so other entities keep their raw delta; e.g.
        // a delta of 10 with a multiplier of 0.25 becomes 2.5.
        return (Object) this == Minecraft.getInstance().player ? dy * Utilsy.czuloscZoomu() : dy;
    }

    /**
     * ordinal 1 selects the second double parameter, the same way ordinal 0 above selects the
     * first.
     */
    @ModifyVariable(method = "turn", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private double talmelix$czuloscX(double dx) {
        return (Object) this == Minecraft.getInstance().player ? dx * Utilsy.czuloscZoomu() : dx;
    }

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void talmelix$obrot(double dy, double dx, CallbackInfo ci) {
        if (!Freelook.aktywny()) return;
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's rotation is redirected; other entities turning while freelook is
        // on keep vanilla behaviour.
        if ((Object) this != mc.player) return;
        Freelook.obroc(dy, dx);
        ci.cancel();
    }
}
