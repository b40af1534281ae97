// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: an entry of the server's player list (profile and skin).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private static final String[] SKINY = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private final GameProfile profile;
    private PlayerSkin skin;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** One of the game's default skins, chosen by the profile's id (no skins are downloaded). */
    public PlayerSkin getSkin() {
        if (skin == null) {
            int i = Math.floorMod(profile.id().hashCode(), SKINY.length * 2);
            boolean slim = i >= SKINY.length;
            String sciezka = "entity/player/" + (slim ? "slim/" : "wide/") + SKINY[i % SKINY.length];
            ClientAsset.Texture t = new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace(sciezka),
                    Identifier.withDefaultNamespace("textures/" + sciezka + ".png"));
            skin = new PlayerSkin(t, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, false);
        }
        return skin;
    }
}
