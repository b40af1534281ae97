/*
 * Rewrites the client clock's total tick count at every return, so anything on the client reading
 * getTotalTicks receives Utilsy.czas's result instead of the value the clock computed.
 */
package pl.talmelix.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.ClientClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.talmelix.utilsy.Utilsy;

/**
 * Czas in-game po stronie klienta: wynik getTotalTicks przechodzi przez Utilsy.czas.
 */
@Mixin(ClientClockManager.class)
public class CzasMixin {

    @ModifyReturnValue(method = "getTotalTicks", at = @At("RETURN"))
    private long talmelix$czas(long zSerwera) {
        // The value from the original method is the only input; Utilsy.czas alone decides what
        // callers see.
        return Utilsy.czas(zSerwera);
    }
}
