// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (the mod's build host): finds the renderer of an entity (the target mod's puppet and clone, players by skin model) and runs it; draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import cursedfate.client.renderer.PlayerCloneRenderer;
import cursedfate.client.renderer.UltimateMechamaruRenderer;
import cursedfate.init.CursedfateModEntities;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, PlayerRenderer> playerRenderers = new LinkedHashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();

    // Needs the target mod's entity types registered (ModLoading.load() has run).
    public EntityRenderDispatcher(EntityModelSet modelSet) {
        this.context = new EntityRendererProvider.Context(modelSet);
        renderers.put(CursedfateModEntities.ULTIMATE_MECHAMARU.get(), new UltimateMechamaruRenderer(context));
        renderers.put(CursedfateModEntities.PLAYER_CLONE.get(), new PlayerCloneRenderer(context));
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
    }

    // getRenderer: players by their skin model ("default"/"slim"), others by entity type; null when none is known
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            // The game reads the player's own skin model and falls back to "default"; this stub
            // uses the UUID's default skin instead.
            PlayerRenderer renderer = playerRenderers.get(DefaultPlayerSkin.m_118629_(player.m_20148_()));
            return (EntityRenderer<? super T>) (EntityRenderer<?>) renderer;
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    // render(entity, x, y, z, yaw, partialTick, poseStack, buffer, light): the renderer runs at the offset, inside its own pose
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        try {
            // The game also draws shadow and fire here; this stub only runs the renderer.
            renderer.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }

    // cameraOrientation (a copy; identity until the stand-in camera sets it)
    public Quaternionf m_253208_() {
        return new Quaternionf(cameraOrientation);
    }

    public void standinSetCameraOrientation(Quaternionf orientation) {
        cameraOrientation.set(orientation);
    }

    // Stand-in only: the renderers by entity type and the player renderers by skin model, for EntityRenderersEvent.AddLayers.
    public Map<EntityType<?>, EntityRenderer<?>> standinRenderers() {
        return renderers;
    }

    public Map<String, PlayerRenderer> standinPlayerRenderers() {
        return playerRenderers;
    }

    public EntityRendererProvider.Context standinContext() {
        return context;
    }
}
