// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player entity with its profile and hunger.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final FoodData foodData = new FoodData();
    /** Ticks since the last swing; a full-strength hit needs {@link #ODNOWIENIE} of them. */
    private int attackStrengthTicker;
    private static final float ODNOWIENIE = 5f;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, 0.6f, 1.8f, 1.62f);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** How recharged the next hit is, 0 right after a swing to 1 (empty hand: 5 ticks). */
    public float getAttackStrengthScale(float pt) {
        return Math.max(0f, Math.min(1f, (attackStrengthTicker + pt) / ODNOWIENIE));
    }

    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    @Override
    protected Component getTypeName() {
        return Component.literal(gameProfile.name());
    }
}
