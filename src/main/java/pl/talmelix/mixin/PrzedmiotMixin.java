/*
 * Gives BronSkin the first chance to build an item's model layers: at the start of
 * appendItemLayers it receives the render state, stack, display context and owner, and a true
 * result skips vanilla layer building.
 */
package pl.talmelix.mixin;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.talmelix.kosmetyki.BronSkin;

/**
 * Skiny broni: BronSkin może podmienić warstwy modelu przedmiotu
 * (ItemModelResolver.appendItemLayers); cancel tylko gdy BronSkin obsłużył.
 */
@Mixin(ItemModelResolver.class)
public class PrzedmiotMixin {

    @Inject(method = "appendItemLayers", at = @At("HEAD"), cancellable = true)
    private void talmelix$skinBroni(ItemStackRenderState stan, ItemStack stack, ItemDisplayContext ctx,
                                   Level level, ItemOwner wlasciciel, int ziarno, CallbackInfo ci) {
        // On false the vanilla method runs normally afterwards, so any change BronSkin made to the
        // state would be followed by the vanilla layers; level and seed are not forwarded.
        if (BronSkin.podmien(stan, stack, ctx, wlasciciel))
            ci.cancel();
    }
}
