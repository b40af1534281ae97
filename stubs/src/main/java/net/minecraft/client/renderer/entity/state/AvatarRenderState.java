// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState: a player-like entity for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

public class AvatarRenderState extends ArmedEntityRenderState {
    public int id;
    public PlayerSkin skin = DefaultPlayerSkin.getDefaultSkin();
    public Component scoreText;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public float attackTime;
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
}
