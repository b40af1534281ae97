/*
 * Feeds client-side damage and death handling of living entities into Smierci, only while
 * Dostep.dziala() is true, without cancelling the vanilla handling.
 */
package pl.talmelix.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.talmelix.Dostep;
import pl.talmelix.zabojstwa.Smierci;

/** Śmierci: obrażenia LivingEntity i zdarzenie encji 3 (śmierć) trafiają do Smierci. */
@Mixin(LivingEntity.class)
public class SmierciMixin {

    /**
     * Runs at HEAD, so Smierci is called before vanilla processes the same damage event.
     */
    @Inject(method = "handleDamageEvent", at = @At("HEAD"))
    private void talmelix$obrazenia(DamageSource zrodlo, CallbackInfo ci) {
        if (Dostep.dziala())
            Smierci.obrazenia((LivingEntity) (Object) this, zrodlo);
    }

    @Inject(method = "handleEntityEvent", at = @At("HEAD"))
    private void talmelix$smierc(byte id, CallbackInfo ci) {
        // The id is checked first, so Dostep.dziala() is consulted only for that event.
        if (id == 3 && Dostep.dziala())
            Smierci.smierc((LivingEntity) (Object) this);
    }
}
