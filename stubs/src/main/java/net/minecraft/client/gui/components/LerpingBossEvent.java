// Stand-in for Minecraft's net.minecraft.client.gui.components.LerpingBossEvent: one boss bar
package net.minecraft.client.gui.components;

public class LerpingBossEvent {
}
