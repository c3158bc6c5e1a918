/*
 * Draws a drill model in place of the arm passed to Forge's RenderArmEvent while
 * ClientDrillMiningHandler reports built-in drill mining for the player. For each event on the
 * matching arm, it bakes a fresh PlayerModel and runs m_6973_ on it. It then applies a fixed
 * rotation to that arm and hands the posed arm parts to a freshly baked Modeldrill. Only the drill
 * arm for the event's side is rendered with the drill texture, and the event is cancelled so the
 * normal arm is not drawn.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;

import cursedfate.client.model.Modeldrill;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ClientBuiltInDrillArmVisuals {
    /**
     * Texture from the craftkaisen namespace, shared by both drill arm parts and bound through
     * RenderType.m_110458_ when rendering.
     */
    private static final ResourceLocation DRILL_TEXTURE = new ResourceLocation("craftkaisen", "textures/entities/drill.png");

    private ClientBuiltInDrillArmVisuals() {
    }

    /**
     * HIGHEST priority lets this handler act, and cancel, before lower-priority listeners of the
     * same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // Any other state or arm falls through untouched, so only the arm equal to
        // player.m_5737_() is replaced.
        if (!ClientDrillMiningHandler.isBuiltInDrillMining(player) || event.getArm() != player.m_5737_()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Both models are rebuilt from their baked layers on every call, so no pose state survives
        // between frames.
        PlayerModel<AbstractClientPlayer> source = new PlayerModel<>(
                minecraft.m_167973_().m_171103_(ModelLayers.f_171162_),
                false
        );
        // These fields get fixed values before m_6973_, whose only non-zero input is
        // player.f_19797_.
        source.f_102608_ = 0.0F;
        source.f_102817_ = false;
        source.f_102818_ = 0.0F;
        source.m_6973_(player, 0.0F, 0.0F, player.f_19797_, 0.0F, 0.0F);
        // Set after m_6973_ so these two rotations override whatever it computed for that arm. The
        // second value is mirrored between sides (-0.18 left, 0.18 right).
        if (event.getArm() == HumanoidArm.LEFT) {
            source.f_102812_.f_104203_ = -1.38F;
            source.f_102812_.f_104204_ = -0.18F;
        } else {
            source.f_102811_.f_104203_ = -1.38F;
            source.f_102811_.f_104204_ = 0.18F;
        }

        Modeldrill<AbstractClientPlayer> drill = new Modeldrill<>(
                minecraft.m_167973_().m_171103_(Modeldrill.LAYER_LOCATION)
        );
        // Each drill arm part takes the posed PlayerModel arm part, carrying the rotation set
        // above onto the drill geometry.
        drill.LeftArm.m_104315_(source.f_102812_);
        drill.RightArm.m_104315_(source.f_102811_);

        PoseStack poseStack = event.getPoseStack();
        // Only the drill part on the event's side is drawn, using the event's packed light and
        // OverlayTexture.f_118083_.
        if (event.getArm() == HumanoidArm.LEFT) {
            drill.LeftArm.m_104301_(
                    poseStack,
                    event.getMultiBufferSource().m_6299_(RenderType.m_110458_(DRILL_TEXTURE)),
                    event.getPackedLight(),
                    OverlayTexture.f_118083_
            );
        } else {
            drill.RightArm.m_104301_(
                    poseStack,
                    event.getMultiBufferSource().m_6299_(RenderType.m_110458_(DRILL_TEXTURE)),
                    event.getPackedLight(),
                    OverlayTexture.f_118083_
            );
        }
        // Cancelling suppresses the default arm render for this event.
        event.setCanceled(true);
    }
}
