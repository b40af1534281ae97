/*
 * Accessor exposing the ordered list of PostPass stages held privately by a post-processing
 * PostChain.
 */
package pl.talmelix.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {

    @Accessor("passes")
    List<PostPass> talmelix$przejscia();
}
