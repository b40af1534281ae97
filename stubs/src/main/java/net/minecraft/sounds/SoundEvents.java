// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the game sounds the mod plays, by id.
package net.minecraft.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = event("block.amethyst_block.hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = event("block.amethyst_block.resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = event("block.amethyst_cluster.break");
    public static final SoundEvent ARROW_HIT_PLAYER = event("entity.arrow.hit_player");
    public static final SoundEvent AZALEA_LEAVES_PLACE = event("block.azalea_leaves.place");
    public static final SoundEvent BELL_BLOCK = event("block.bell.use");
    public static final SoundEvent BONE_BLOCK_BREAK = event("block.bone_block.break");
    public static final SoundEvent BOOK_PAGE_TURN = event("item.book.page_turn");
    public static final SoundEvent BUNDLE_REMOVE_ONE = event("item.bundle.remove_one");
    public static final SoundEvent CANDLE_EXTINGUISH = event("block.candle.extinguish");
    public static final SoundEvent CHAIN_FALL = event("block.chain.fall");
    public static final SoundEvent CHAIN_PLACE = event("block.chain.place");
    public static final SoundEvent CHAIN_STEP = event("block.chain.step");
    public static final SoundEvent CHERRY_LEAVES_BREAK = event("block.cherry_leaves.break");
    public static final SoundEvent CHERRY_LEAVES_PLACE = event("block.cherry_leaves.place");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = event("block.enchantment_table.use");
    public static final SoundEvent EVOKER_FANGS_ATTACK = event("entity.evoker_fangs.attack");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = event("entity.firework_rocket.blast");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = event("entity.firework_rocket.twinkle");
    public static final SoundEvent FIRE_AMBIENT = event("block.fire.ambient");
    public static final SoundEvent FLINTANDSTEEL_USE = event("item.flintandsteel.use");
    public static final SoundEvent GLASS_BREAK = event("block.glass.break");
    public static final SoundEvent GLASS_HIT = event("block.glass.hit");
    public static final SoundEvent GLASS_PLACE = event("block.glass.place");
    public static final SoundEvent PLAYER_LEVELUP = event("entity.player.levelup");
    public static final SoundEvent POWDER_SNOW_BREAK = event("block.powder_snow.break");
    public static final SoundEvent POWDER_SNOW_PLACE = event("block.powder_snow.place");
    public static final SoundEvent POWDER_SNOW_STEP = event("block.powder_snow.step");
    public static final SoundEvent RAVAGER_ROAR = event("entity.ravager.roar");
    public static final SoundEvent RAVAGER_STEP = event("entity.ravager.step");
    public static final SoundEvent ROOTED_DIRT_BREAK = event("block.rooted_dirt.break");
    public static final SoundEvent SMALL_AMETHYST_BUD_BREAK = event("block.small_amethyst_bud.break");
    public static final SoundEvent SNOW_BREAK = event("block.snow.break");
    public static final SoundEvent SNOW_GOLEM_AMBIENT = event("entity.snow_golem.ambient");
    public static final SoundEvent SNOW_GOLEM_SHOOT = event("entity.snow_golem.shoot");
    public static final SoundEvent SNOW_PLACE = event("block.snow.place");
    public static final SoundEvent SUSPICIOUS_GRAVEL_BREAK = event("block.suspicious_gravel.break");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = event("ui.toast.challenge_complete");
    public static final SoundEvent WOOD_PLACE = event("block.wood.place");
    public static final SoundEvent WOOL_PLACE = event("block.wool.place");
    public static final SoundEvent WOOL_STEP = event("block.wool.step");
    public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = event("entity.zombie.attack_wooden_door");
    /**
     * These are direct holders wrapping unregistered events, where the game hands out references
     * bound to its sound-event registry.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BASEDRUM = Holder.direct(event("block.note_block.basedrum"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(event("block.note_block.bell"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(event("block.note_block.chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(event("block.note_block.pling"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(event("ui.button.click"));
    /** The eight goat horn sounds, in their instrument order. */
    public static final List<Holder<SoundEvent>> GOAT_HORN_SOUND_VARIANTS = goatHorns();

    private SoundEvents() {
    }

    /**
     * Builds the event without registering it, unlike the game, which adds each sound to its
     * sound-event registry; two calls with one path give equal records but separate objects.
     */
    private static SoundEvent event(String path) {
        return new SoundEvent(Identifier.withDefaultNamespace(path));
    }

    /**
     * The goat horn sounds are direct holders here rather than registered references.
     */
    private static List<Holder<SoundEvent>> goatHorns() {
        List<Holder<SoundEvent>> l = new ArrayList<>();
        for (int i = 0; i < 8; i++) l.add(Holder.direct(event("item.goat_horn.sound." + i)));
        return Collections.unmodifiableList(l);
    }
}
