// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: finds the renderer for an entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final AvatarRenderer<Player> gracz = new AvatarRenderer<>(false);
    private final AvatarRenderer<Player> graczSlim = new AvatarRenderer<>(true);
    private final LivingEntityRenderer<LivingEntity, LivingEntityRenderState, Void> zywa =
            new LivingEntityRenderer<>(null) {
                @Override
                public LivingEntityRenderState createRenderState() {
                    return new LivingEntityRenderState();
                }
            };
    private final EntityRenderer<Entity, EntityRenderState> zwykla = new EntityRenderer<>() {
        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    };

    /** Players get the wide-armed avatar renderer, other living entities a model-less one, the rest a plain one. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof Player) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) gracz;
        if (entity instanceof LivingEntity) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) zywa;
        return zwykla;
    }

    /** Hook for the start: the two player renderers (wide, slim), e.g. to fire the layer-registration event. */
    public AvatarRenderer<Player> playerRenderer(boolean slim) {
        return slim ? graczSlim : gracz;
    }
}
