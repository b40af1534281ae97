// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays nothing, prints what would be played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Każdy dźwięk idzie na stdout jako "[dzwiek] ..." (opis instancji). */
public class SoundManager {
    public void play(SoundInstance sound) {
        System.out.println("[dzwiek] " + sound);
    }
}
