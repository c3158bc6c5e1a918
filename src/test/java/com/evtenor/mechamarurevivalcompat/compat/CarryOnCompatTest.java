/*
 * Checks that Carry On cannot pick up a placed puppet, a player viewing through a camera, or that
 * camera's placeholder entity, while an ordinary player stays liftable. It also checks that a
 * Carry On grab on the camera block leaves the block where it was. The steps must run in order:
 * place the camera, start a session, then look up the placeholder, because the placeholder is only
 * found once the session has started.
 */
package com.evtenor.mechamarurevivalcompat.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.network.CameraSessionPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tschipp.carryon.common.carry.CarryOnDataManager;

/** Carry On is loaded in this test's JVM. */
class CarryOnCompatTest {
    static {
        // A static initializer runs when the class loads, so the property is already set when the
        // test method builds its Game.
        System.setProperty("standin.extraMods", "carryon");
    }

    @Test
    void carryOnCannotLiftProtectedBodiesCameraViewersOrTheCameraBlock(@TempDir Path world) {
        // Try-with-resources closes the Game even when an assertion fails part-way.
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            ServerPlayer eve = game.login("Eve", false);
            Entity puppet = game.place(dev, new BlockPos(3, 63, 3));
            // Before any camera session, Dev's puppet is protected but Dev is not, so the later
            // false result for Dev comes from the camera session alone.
            assertFalse(eve.f_8941_.standinCarryOnPickup(puppet));
            assertTrue(eve.f_8941_.standinCarryOnPickup(dev));

            BlockPos cameraFloor = game.floor(dev, new BlockPos(6, 63, 6));
            Game.useOnTop(dev, new ItemStack(MechamaruAdditionsItems.TINY_MECHAMARU_CAMERA.get()), cameraFloor);
            // The session is started for the first camera in Dev's list, which is the one just
            // placed on cameraFloor.
            NetworkHandler.getChannel().sendToServer(new CameraSessionPacket(CameraSessionPacket.START,
                    MechamaruCameraManager.entries(dev).get(0).id()));
            // orElseThrow fails the test if starting the session put no entity into the level that
            // isCameraPlaceholder accepts.
            Entity placeholder = dev.m_20194_().m_129783_().standinEntities().stream()
                    .filter(MechamaruCameraManager::isCameraPlaceholder).findFirst().orElseThrow();
            assertFalse(eve.f_8941_.standinCarryOnPickup(dev));
            assertFalse(eve.f_8941_.standinCarryOnPickup(placeholder));

            BlockPos camera = cameraFloor.m_7494_();
            eve.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Without the Carry On key held, the use on the camera block passes through untouched.
            assertEquals(InteractionResult.PASS, eve.f_8941_.standinUseItemOn(InteractionHand.MAIN_HAND, camera, Direction.UP));
            CarryOnDataManager.getCarryData(eve).setKeyPressed(true);
            // With the key held the use reports SUCCESS, yet the next assertion shows the camera
            // block still in place, so the grab was taken without lifting it.
            assertEquals(InteractionResult.SUCCESS, eve.f_8941_.standinUseItemOn(InteractionHand.MAIN_HAND, camera, Direction.UP));
            assertTrue(dev.m_284548_().m_8055_(camera).m_60713_(MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get()));
        }
    }
}
