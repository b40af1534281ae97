// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player as the client knows it, with its skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Skin from the server's player list entry; the default skin for the profile when it is not listed. */
    public PlayerSkin getSkin() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        PlayerInfo i = c == null ? null : c.getPlayerInfo(getUUID());
        return (i != null ? i : new PlayerInfo(getGameProfile(), false)).getSkin();
    }
}
