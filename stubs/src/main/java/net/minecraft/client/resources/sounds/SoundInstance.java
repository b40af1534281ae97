// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound ready to be played.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
