/*
 * Stops the Carry On mod from picking up protected bodies or entities with a remote camera
 * session, and blocks its sneak-pickup of the tiny camera block while leaving other clicks alone.
 */
package com.evtenor.mechamarurevivalcompat.compat;

import com.evtenor.mechamarurevivalcompat.MechamaruEntitySafetyHandler;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import tschipp.carryon.common.carry.CarryOnDataManager;
import tschipp.carryon.events.EntityPickupEvent;

public final class CarryOnCompat {

    /**
     * Highest priority lets the cancellation land before handlers at lower priorities see the
     * pickup.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onCarryOnEntityPickup(EntityPickupEvent event) {
        if (MechamaruEntitySafetyHandler.isProtectedBody(event.target)
                || MechamaruCameraManager.hasRemoteCameraSession(event.target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onCarryOnBlockPickup(PlayerInteractEvent.RightClickBlock event) {
        // Exits when m_5776_ is true for the level or the Carry On pickup key is not held, so
        // ordinary right-clicks are untouched.
        if (event.getLevel().m_5776_() || !CarryOnDataManager.getCarryData(event.getEntity()).isKeyPressed()) {
            return;
        }
        BlockState state = event.getLevel().m_8055_(event.getPos());
        if (!state.m_60713_(MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get())) {
            return;
        }
        // Denying both block and item use and cancelling with SUCCESS means the click counts as
        // handled but nothing acts on the camera block, so it cannot be picked up.
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
