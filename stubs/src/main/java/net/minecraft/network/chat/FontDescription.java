// Stand-in for Minecraft's net.minecraft.network.chat.FontDescription: which font a text style uses.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font defined by a font resource id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
