// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceExtractor: draws a skin's face (nothing here)
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    /**
     * Draws nothing in this stub; Minecraft's version adds the skin's face to the GUI.
     */
    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int rozmiar) {
    }

    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int rozmiar,
                                          int kolor) {
    }
}
