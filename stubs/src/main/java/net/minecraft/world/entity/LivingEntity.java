// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with health, armour, effects, hands and hurt/death timers.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity implements ItemOwner {
    private float health;
    private float absorption;
    private final Map<Holder<MobEffect>, MobEffectInstance> efekty = new LinkedHashMap<>();
    private ItemStack mainHand = ItemStack.EMPTY;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private Entity lastHurtMob;
    private int lastHurtMobTimestamp;

    protected LivingEntity(Level level, float bbWidth, float bbHeight, float eyeHeight) {
        super(level, bbWidth, bbHeight, eyeHeight);
        this.health = getMaxHealth();
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0f, Math.min(getMaxHealth(), health)); }

    /**
     * Fixed at 20 here, where the game reads the max-health attribute.
     */
    public float getMaxHealth() { return 20f; }

    public float getAbsorptionAmount() { return absorption; }

    /**
     * Always 0 here; the game reads the armour attribute.
     */
    public int getArmorValue() { return 0; }

    public boolean isDeadOrDying() { return health <= 0f; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    // ── effects ──────────────────────────────────────────────

    public Collection<MobEffectInstance> getActiveEffects() { return efekty.values(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return efekty.containsKey(effect); }

    // ── hands ────────────────────────────────────────────────

    public ItemStack getMainHandItem() { return mainHand; }

    public boolean isUsingItem() { return false; }

    public ItemStack getUseItem() { return ItemStack.EMPTY; }

    public float getAttackAnim(float pt) { return 0f; }

    public boolean onClimbable() { return false; }

    public boolean isFallFlying() { return false; }

    public Entity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    // ── events from the server ───────────────────────────────

    /** The client learns this entity was hurt: the red flash starts (10 ticks). */
    public void handleDamageEvent(DamageSource source) {
        // Ignores the source and plays no hurt sound, unlike the game.
        walkAnimation.setSpeed(1.5f);
        hurtDuration = 10;
        hurtTime = hurtDuration;
    }

    /** Entity event from the server; 3 is death. */
    public void handleEntityEvent(byte id) {
        // Players lose all health here too, which the game skips for them; other ids do nothing.
        if (id == 3) setHealth(0f);
    }

    @Override
    public void tick() {
        super.tick();
        walkAnimation.tick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) deathTime++;
    }
}
