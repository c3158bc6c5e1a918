package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;

import cursedfate.client.model.Modelmechamaru;
import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registered on the mod bus and only on the physical client, because render layers do not exist on
 * a dedicated server. Also adds the mod's entity render layers to the target mod's renderers.
 */
@Mod.EventBusSubscriber(modid = "mechamaru_additions", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientBlockRenderLayers {
    private ClientBlockRenderLayers() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the call to the main thread, since setRenderLayer is not safe to call
        // from the parallel setup threads.
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
            MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get(),
            RenderType.m_110463_()));
    }

    /**
     * The puppet's and the player clone's renderers get the mod's drill, held-item and skin layers.
     */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        LivingEntityRenderer<UltimateMechamaruEntity, Modelmechamaru<UltimateMechamaruEntity>> puppet =
            event.getRenderer(CursedfateModEntities.ULTIMATE_MECHAMARU.get());
        if (puppet != null) {
            puppet.m_115326_(new MechamaruPuppetDrillLayer(puppet, event.getContext()));
            puppet.m_115326_(new MechamaruPuppetHeldItemLayer(puppet));
        }
        LivingEntityRenderer<PlayerCloneEntity, HumanoidModel<PlayerCloneEntity>> clone =
            event.getRenderer(CursedfateModEntities.PLAYER_CLONE.get());
        if (clone != null) {
            clone.m_115326_(new ModeledPuppetDrillLayer(clone, event.getContext()));
            clone.m_115326_(new ModeledPuppetHeldItemLayer(clone));
            clone.m_115326_(new ModeledPuppetSkinOverlayLayer(clone, event.getContext()));
        }
    }
}
