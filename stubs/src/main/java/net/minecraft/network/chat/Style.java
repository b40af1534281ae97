// Stand-in for Minecraft's net.minecraft.network.chat.Style: colour, bold, underline, font and click/hover events of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable; unset values (null) are taken from the parent style when a component is walked. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final FontDescription font;

    private Style(TextColor color, Boolean bold, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent,
                  FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public FontDescription getFont() {
        return font != null ? font : FontDescription.DEFAULT;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(TextColor c) {
        return new Style(c, bold, underlined, clickEvent, hoverEvent, font);
    }

    public Style withColor(ChatFormatting f) {
        return f == null ? withColor((TextColor) null) : withColor(TextColor.fromLegacyFormat(f));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, underlined, clickEvent, hoverEvent, font);
    }

    public Style withUnderlined(Boolean u) {
        return new Style(color, bold, u, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, bold, underlined, e, hoverEvent, font);
    }

    public Style withFont(FontDescription f) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent, f);
    }

    /**
     * Only colours, BOLD and UNDERLINE change the style in this stub; every other format, RESET
     * included, returns it unchanged, unlike Minecraft, where ITALIC and the like set their flag
     * and RESET gives EMPTY.
     */
    public Style applyFormat(ChatFormatting f) {
        if (f.isColor()) return withColor(f);
        switch (f) {
            case BOLD: return withBold(true);
            case UNDERLINE: return withUnderlined(true);
            default: return this;
        }
    }

    /** This style with its unset values taken from parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                underlined != null ? underlined : parent.underlined, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
                && java.util.Objects.equals(underlined, s.underlined) && java.util.Objects.equals(clickEvent, s.clickEvent)
                && java.util.Objects.equals(hoverEvent, s.hoverEvent) && java.util.Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, bold, underlined, clickEvent, hoverEvent, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", underlined=" + underlined + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + ", font=" + font + "}";
    }
}
