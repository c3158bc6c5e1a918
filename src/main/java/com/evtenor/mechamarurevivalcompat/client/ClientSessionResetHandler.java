/*
 * Resets client-side mod state once after the client loses its f_91073_ reference. The reset is
 * skipped while m_91403_ is non-null and ClientCameraViewController asks to keep state.
 * clearedForNoLevel limits the reset to once per absence and is re-armed as soon as f_91073_ is
 * present again.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.CarriedBodyState;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ClientSessionResetHandler {
    private static boolean clearedForNoLevel;

    private ClientSessionResetHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            clearedForNoLevel = false;
            return;
        }
        // This check comes before the once-flag, so the flag stays unset while state is kept, and
        // a reset still happens if the connection or the camera condition later goes away.
        if (minecraft.m_91403_() != null && ClientCameraViewController.shouldKeepStateAcrossLevelUnload()) {
            return;
        }
        if (clearedForNoLevel) {
            return;
        }

        // The flag is set before the clear calls, so if one of them throws, the reset is not
        // retried on later ticks.
        clearedForNoLevel = true;
        ClientCameraViewController.stop();
        CarriedBodyState.clearClientState();
        ClientMechamaruControls.clearRuntimeState();
        ClientOreHighlights.clear();
        ClientPuppetVariantVisuals.clear();
        ControlledPuppetModelRenderer.clearRuntimeState();
        ModeledFirstPersonSkin.clear();
        ModeledPuppetVisuals.clearRuntimeState();
        PuppetSnapshotStore.clearSessionState();
        ScoutEnergyHud.clear();
        VariantHudOverlay.clear();
    }
}
