// Stand-in for Minecraft's net.minecraft.util.Util: the platform, whose openUri does nothing here.
package net.minecraft.util;

import java.util.Locale;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        String n = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return n.contains("win") ? OS.WINDOWS : n.contains("mac") ? OS.OSX : n.contains("linux") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        /** No browser is opened by the stand-in. */
        public void openUri(String uri) {
        }
    }
}
