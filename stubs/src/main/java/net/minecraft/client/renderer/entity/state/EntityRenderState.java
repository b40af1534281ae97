// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: what an entity is drawn from in one frame.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public boolean isInvisible;
    public boolean isPassenger;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public Component nameTag;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    /** One patch of the round shadow under an entity. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
