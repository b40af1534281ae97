// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: window size and GUI scale, no real window
package com.mojang.blaze3d.platform;

/** Hak dla startu: {@link #ustawRozmiar(int, int, int)}. */
public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        ustawRozmiar(width, height, guiScale);
    }

    /** Hak startu: rozmiar w pikselach i skala GUI. */
    public void ustawRozmiar(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getGuiScale() { return guiScale; }

    /** Szerokość w jednostkach GUI, w górę jak w grze (1920 px przy skali 2 → 960). */
    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }

    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }

    /** Uchwyt okna GLFW: nie ma okna, więc 0. */
    public long handle() { return 0L; }
}
