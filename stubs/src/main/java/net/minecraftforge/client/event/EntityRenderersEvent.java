// Stand-in for net.minecraftforge.client.event.EntityRenderersEvent (the mod's build host): mod-bus events about entity renderers; AddLayers lets a mod add layers to existing renderers.
package net.minecraftforge.client.event;

import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    // Post on the mod bus once the client's EntityRenderDispatcher exists, so layers land on the renderers it uses.
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityRenderDispatcher dispatcher;

        public AddLayers(EntityRenderDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        // the living renderer of an entity type, or null when it has none
        @SuppressWarnings("unchecked")
        public <T extends LivingEntity, R extends LivingEntityRenderer<T, ? extends EntityModel<T>>> R getRenderer(EntityType<? extends T> type) {
            return (R) dispatcher.standinRenderers().get(type);
        }

        // the player renderer for a skin model ("default" or "slim"), or null
        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>>> R getSkin(String skinName) {
            return (R) dispatcher.standinPlayerRenderers().get(skinName);
        }

        public Set<String> getSkins() {
            return dispatcher.standinPlayerRenderers().keySet();
        }

        public EntityModelSet getEntityModels() {
            return dispatcher.standinContext().standinModelSet();
        }

        public EntityRendererProvider.Context getContext() {
            return dispatcher.standinContext();
        }
    }
}
