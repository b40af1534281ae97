// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the scroll entry point (mixin target)
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
    /** Kółko myszy: trafia do otwartego ekranu (kursor w 0,0). */
    public void onScroll(long okno, double dx, double dy) {
        Screen s = Minecraft.getInstance().gui.screen();
        if (s != null) s.mouseScrolled(0, 0, dx, dy);
    }
}
