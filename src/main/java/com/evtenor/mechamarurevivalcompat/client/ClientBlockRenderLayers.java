package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registered on the mod bus and only on the physical client, because render layers do not exist on
 * a dedicated server.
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
}
