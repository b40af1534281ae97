// Stand-in for Minecraft's net.minecraft.tags.TagKey: the name of a tag; membership is kept by the tagged things.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
}
