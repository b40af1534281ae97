// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a sound at a place or in the UI (never heard here).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final float volume, pitch;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch, null, 0, 0, 0);
    }

    /** Id dźwięku, wysokość i głośność, np. "minecraft:block.note_block.bell 1.00 1.00". */
    @Override
    public String toString() {
        return (sound == null ? "?" : sound.location()) + String.format(java.util.Locale.ROOT, " %.2f %.2f", pitch, volume);
    }
}
