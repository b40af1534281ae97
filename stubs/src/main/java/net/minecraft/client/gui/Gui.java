// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the open screen and the HUD
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** Zamyka stary ekran (removed) i otwiera nowy z rozmiarem okna w jednostkach GUI. */
    public void setScreen(Screen nowy) {
        Screen stary = screen;
        screen = nowy;
        if (stary != null && stary != nowy) stary.removed();
        if (nowy != null) {
            Window w = minecraft.getWindow();
            nowy.init(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        }
    }
}
