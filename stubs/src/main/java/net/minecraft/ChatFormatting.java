// Stand-in for Minecraft's net.minecraft.ChatFormatting: the legacy colour and format codes.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
    DARK_GRAY('8', 0x555555),
    GRAY('7', 0xAAAAAA),
    GREEN('a', 0x55FF55),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    GOLD('6', 0xFFAA00),
    WHITE('f', 0xFFFFFF),
    BOLD('l', null),
    UNDERLINE('n', null);

    private static final Pattern CODES = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    /** RGB of a colour code; null for format codes. */
    public Integer getColor() {
        return color;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Removes every §-code; null stays null. */
    public static String stripFormatting(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
