// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin: the built-in skins, chosen by player id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final String[] NAZWY = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] SKINY = new PlayerSkin[NAZWY.length * 2];

    static {
        for (int i = 0; i < SKINY.length; i++) {
            boolean slim = i < NAZWY.length;
            String sciezka = "entity/player/" + (slim ? "slim/" : "wide/") + NAZWY[i % NAZWY.length];
            ClientAsset.Texture t = new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace(sciezka),
                    Identifier.withDefaultNamespace("textures/" + sciezka + ".png"));
            SKINY[i] = new PlayerSkin(t, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, false);
        }
    }

    private DefaultPlayerSkin() {
    }

    /** Steve (wide). */
    public static PlayerSkin getDefaultSkin() {
        return SKINY[NAZWY.length + 6];
    }

    public static PlayerSkin get(UUID id) {
        return SKINY[Math.floorMod(id.hashCode(), SKINY.length)];
    }
}
