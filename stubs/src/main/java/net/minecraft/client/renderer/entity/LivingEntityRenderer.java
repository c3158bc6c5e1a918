// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer (the mod's build host): a model, its layers, and the render steps the mod's mixins hook; draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    // addLayer
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    // Stand-in only: the layers added so far, for tests.
    public List<RenderLayer<T, M>> standinLayers() {
        return layers;
    }

    @Override
    public M m_7200_() {
        return model;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Forge's order: RenderLivingEvent.Pre (canceling skips the render), the render, RenderLivingEvent.Post.
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, poseStack, buffer, packedLight))) return;
        standin.Client.standinDrawnEntities.add(entity);
        // The game applies setupRotations, scale and every layer here; this stub calls none of
        // them.
        render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, poseStack, buffer, packedLight));
    }

    // The render step the mod's mixins inject into; the stand-in draws nothing.
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    // Turns the pose to the body's facing: 180 - yaw about +Y (as the mod's comments describe the vanilla body rotation).
    protected void setupRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // The game also turns dying, sleeping and gliding entities; this stub only turns by yaw.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - rotationYaw));
    }

    // Scale step before the model is drawn; plain living entities keep their size.
    protected void scale(T entity, PoseStack poseStack, float partialTick) {
    }
}
