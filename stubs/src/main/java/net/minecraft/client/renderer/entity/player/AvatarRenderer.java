// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.AvatarRenderer: the player renderer with a real PlayerModel.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;

public class AvatarRenderer<T extends Player> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {

    public AvatarRenderer(boolean slim) {
        super(new PlayerModel(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64)
                .bakeRoot(), slim));
        // Only the held-item layer; Minecraft's player renderer also adds armour, cape and other
        // layers.
        addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(T p, AvatarRenderState s, float pt) {
        super.extractRenderState(p, s, pt);
        s.id = p.getId();
        // Always a built-in skin picked by id, where Minecraft uses the player's own skin.
        s.skin = DefaultPlayerSkin.get(p.getGameProfile().id());
        s.ageInTicks = p.tickCount + pt;
        s.bodyRot = p.yBodyRot;
        s.yRot = p.getYRot() - p.yBodyRot;
        s.xRot = p.getXRot();
        s.walkAnimationSpeed = p.walkAnimation.speed(pt);
        s.attackTime = p.getAttackAnim(pt);
        s.isCrouching = p.isCrouching();
        s.isPassenger = p.isPassenger();
        s.isInWater = p.isInWater();
        s.isFallFlying = p.isFallFlying();
        s.isVisuallySwimming = p.isVisuallySwimming();
    }

    /** The player model's parts, textured with the skin. */
    @Override
    protected void submitModel(AvatarRenderState s, PoseStack pose, SubmitNodeCollector collector) {
        if (s.skin == null) return;
        collector.submitModelPart(model.root(), pose, RenderTypes.entityTranslucent(s.skin.body().texturePath()),
                s.lightCoords, getOverlayCoords(s, 0f), null);
    }
}
