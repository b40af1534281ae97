// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: plain.
package net.minecraft.client.resources.model;

public class ModelManager {
}
