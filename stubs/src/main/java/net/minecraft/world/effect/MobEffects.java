// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: the effects the mod tests for.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("blindness", false));
    public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect("darkness", false));

    private MobEffects() {}
}
