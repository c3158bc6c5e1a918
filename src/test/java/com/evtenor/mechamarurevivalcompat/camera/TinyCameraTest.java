/*
 * Tests the tiny camera block and item. Covered are placement on floor, ceiling and wall, the
 * camera limit, and the ability required to place one. Also covered are the camera list saved in
 * the owner's persistent data, and live and snapshot views, which put the owner in spectator at
 * the lens while a placeholder body waits where they stood. Packets go to the server through send,
 * and helpers read back what the server sent (lastSent, shown), what a player was told (lastTold)
 * and which placeholder entities exist. The last tests check how damage to a placeholder, logout
 * and puppet form end a view, and where the player comes back.
 */
package com.evtenor.mechamarurevivalcompat.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.block.TinyMechamaruCameraBlock;
import com.evtenor.mechamarurevivalcompat.config.MechamaruAdminConfig;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.network.CameraSessionPacket;
import com.evtenor.mechamarurevivalcompat.network.MechamaruControlPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenCameraMonitorPacket;
import com.evtenor.mechamarurevivalcompat.network.RemoteSnapshotPacket;
import com.evtenor.mechamarurevivalcompat.network.RemoveCameraPacket;
import com.evtenor.mechamarurevivalcompat.network.RenameCameraPacket;
import com.evtenor.mechamarurevivalcompat.network.SaveCameraAnglePacket;
import com.evtenor.mechamarurevivalcompat.network.StartCameraLivePacket;
import com.evtenor.mechamarurevivalcompat.network.StopCameraViewPacket;
import com.evtenor.mechamarurevivalcompat.network.UpdateAdminConfigPacket;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.network.CursedfateModVariables;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TinyCameraTest {
    @TempDir
    Path world;
    private Game game;

    @AfterEach
    void stop() {
        // The null check keeps a test that fails before creating its Game from throwing again
        // here.
        if (game != null) game.close();
    }

    private static ItemStack cameras(int count) {
        return new ItemStack(MechamaruAdditionsItems.TINY_MECHAMARU_CAMERA.get(), count);
    }

    private static InteractionResult place(ServerPlayer player, ItemStack stack, BlockPos clicked, Direction face) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return player.f_8941_.standinUseItemOn(InteractionHand.MAIN_HAND, clicked, face);
    }

    /** Puts a floor block at x, 63, z and a camera on it; returns the camera's position. */
    private BlockPos camera(ServerPlayer player, int x, int z) {
        // Game.floor returns the floor block's position, and the camera sits one block above it,
        // which is the position returned.
        BlockPos floor = game.floor(player, new BlockPos(x, 63, z));
        // In these tests CONSUME marks a placement that succeeded and FAIL one that was refused.
        assertEquals(InteractionResult.CONSUME, place(player, cameras(1), floor, Direction.UP));
        return floor.m_7494_();
    }

    private static BlockState state(ServerPlayer player, BlockPos pos) {
        return player.m_284548_().m_8055_(pos);
    }

    private static boolean isCamera(BlockState state) {
        return state.m_60713_(MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get());
    }

    private static String lastTold(ServerPlayer player) {
        List<String> told = Game.told(player);
        // An empty string is returned instead of throwing when the player has been told nothing.
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }

    private static <T> T lastSent(ServerPlayer player, Class<T> type) {
        // Scanning from the newest sent packet backwards makes the last matching packet win; null
        // means none of that type was sent.
        List<Object> sent = player.f_8906_.f_9742_.standinSent;
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (type.isInstance(sent.get(i))) return type.cast(sent.get(i));
        }
        return null;
    }

    private static List<CameraEntry> shown(ServerPlayer player) {
        OpenCameraMonitorPacket packet = lastSent(player, OpenCameraMonitorPacket.class);
        // Null when no monitor packet was sent; otherwise the packet's entries field, read through
        // Game.field.
        return packet == null ? null : Game.field(packet, "entries");
    }

    /** The stored camera list's destroyed flags, as saved on the owner. */
    private static List<Boolean> storedDestroyed(ServerPlayer player) {
        ListTag list = player.getPersistentData().m_128469_("MechamaruAdditionsCameras").m_128437_("Cameras", 10);
        return list.stream().map(tag -> ((net.minecraft.nbt.CompoundTag) tag).m_128471_("Destroyed")).toList();
    }

    private static void send(Object packet) {
        NetworkHandler.getChannel().sendToServer(packet);
    }

    private static List<Entity> placeholders(ServerPlayer player) {
        // Every entity of that level is filtered by isCameraPlaceholder, so an empty list means no
        // view body remains anywhere there.
        return player.m_20194_().m_129783_().standinEntities().stream()
                .filter(MechamaruCameraManager::isCameraPlaceholder).toList();
    }

    @Test
    void placingOnFloorCeilingAndWallFacesThatWayAndRegistersTheCamera() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ItemStack stack = cameras(8);
        BlockPos floor = game.floor(dev, new BlockPos(0, 63, 0));
        BlockPos roof = game.floor(dev, new BlockPos(3, 66, 0));
        BlockPos wall = game.floor(dev, new BlockPos(6, 64, 0));

        assertEquals(InteractionResult.CONSUME, place(dev, stack, floor, Direction.UP));
        BlockState onFloor = state(dev, floor.m_7494_());
        assertEquals(AttachFace.FLOOR, onFloor.m_61143_(TinyMechamaruCameraBlock.FACE));
        assertEquals(Direction.SOUTH, onFloor.m_61143_(TinyMechamaruCameraBlock.FACING));
        place(dev, stack, roof, Direction.DOWN);
        assertEquals(AttachFace.CEILING, state(dev, roof.m_121945_(Direction.DOWN)).m_61143_(TinyMechamaruCameraBlock.FACE));
        place(dev, stack, wall, Direction.NORTH);
        BlockState onWall = state(dev, wall.m_121945_(Direction.NORTH));
        assertEquals(AttachFace.WALL, onWall.m_61143_(TinyMechamaruCameraBlock.FACE));
        // A wall camera takes the clicked face's direction: clicking the north face gives NORTH.
        assertEquals(Direction.NORTH, onWall.m_61143_(TinyMechamaruCameraBlock.FACING));
        // Three placements use three of the eight items, leaving five.
        assertEquals(5, stack.m_41613_());
        assertEquals("Tiny camera registered.", lastTold(dev));
        // Names are numbered in placement order.
        assertEquals(List.of("Camera 1", "Camera 2", "Camera 3"),
                MechamaruCameraManager.entries(dev).stream().map(CameraEntry::name).toList());
    }

    @Test
    void refusedPlacementsKeepTheItemAndBrokenOrUnsupportedCamerasAreMarkedDestroyed() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer guest = game.login("Guest", false);
        // Four cameras at x = 0, 2, 4, 6 on row z = 5 reach the limit of four named in the refusal
        // message.
        for (int i = 0; i < 4; i++) camera(dev, 2 * i, 5);
        BlockPos fifth = game.floor(dev, new BlockPos(8, 63, 5));
        ItemStack stack = cameras(3);
        // The fifth is refused while four live cameras exist, and FAIL leaves all three items in
        // the stack.
        assertEquals(InteractionResult.FAIL, place(dev, stack, fifth, Direction.UP));
        assertEquals("Tiny camera limit reached (4).", lastTold(dev));
        ItemStack guestStack = cameras(1);
        // The guest's refusal has its own message about the missing ability, and their single item
        // is kept.
        assertEquals(InteractionResult.FAIL, place(guest, guestStack, fifth, Direction.UP));
        assertEquals("Tiny cameras require Puppet Manipulation.", lastTold(guest));
        assertFalse(isCamera(state(dev, fifth.m_7494_())));
        assertEquals(3, stack.m_41613_());
        assertEquals(1, guestStack.m_41613_());

        // Breaking the camera at 0, 64, 5 and removing the floor under the one at 2, 64, 5 both
        // mark entries destroyed, giving true, true, false, false in list order.
        assertTrue(dev.f_8941_.standinBreakBlock(new BlockPos(0, 64, 5)));
        dev.m_284548_().m_7471_(new BlockPos(2, 63, 5), false);
        assertFalse(isCamera(state(dev, new BlockPos(2, 64, 5))));
        assertEquals(List.of(true, true, false, false), storedDestroyed(dev));
        // Destroyed cameras leave room under the limit; an admin's limit of 0 lifts it.
        assertEquals(InteractionResult.CONSUME, place(dev, stack, fifth, Direction.UP));
        send(new UpdateAdminConfigPacket(Game.with(MechamaruAdminConfig.snapshot(dev.m_284548_()), Map.of("maxCameras", 0))));
        // With maxCameras set to 0, the cameras at x = 10 and 12 bring the live count to four and
        // then five, and the fifth would fail under the old limit.
        assertEquals(InteractionResult.CONSUME, place(dev, stack, game.floor(dev, new BlockPos(10, 63, 5)), Direction.UP));
        assertEquals(InteractionResult.CONSUME, place(dev, stack, game.floor(dev, new BlockPos(12, 63, 5)), Direction.UP));
    }

    @Test
    void theArrayOpensFromTheItemOrTheControlKeyWithGoneBlocksDestroyedAndNumericNamesRenumbered() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        BlockPos first = camera(dev, 0, 3);
        BlockPos second = camera(dev, 2, 3);
        String id = MechamaruCameraManager.entries(dev).get(0).id();
        // Surrounding spaces are trimmed, so the list shows Gate.
        send(new RenameCameraPacket(id, "  Gate  "));
        dev.m_21008_(InteractionHand.MAIN_HAND, cameras(1));
        // Using the camera item in the air opens the monitor with the list.
        dev.f_8941_.standinUseItem(InteractionHand.MAIN_HAND);
        assertEquals(List.of("Gate", "Camera 2"), shown(dev).stream().map(CameraEntry::name).toList());

        // A purely numeric name is not kept: on the next opening the entry becomes Camera 1 by its
        // position.
        send(new RenameCameraPacket(id, "42"));
        game.server.logout(dev);
        // The second camera's block is removed while Dev is offline, and six ticks after login the
        // list reports it destroyed.
        dev.m_284548_().m_7471_(second, false);
        dev = game.login("Dev", true);
        game.tick(6);
        // The control key's OPEN_CAMERAS action opens the same monitor that the item does.
        send(new MechamaruControlPacket(MechamaruControlPacket.OPEN_CAMERAS));
        List<CameraEntry> shown = shown(dev);
        assertEquals(List.of("Camera 1", "Camera 2"), shown.stream().map(CameraEntry::name).toList());
        assertEquals(List.of(false, true), shown.stream().map(CameraEntry::destroyed).toList());
        assertEquals(first.m_123341_(), shown.get(0).x());
    }

    @Test
    void aLiveViewParksABodyAtTheOriginAndStoppingReturnsThePlayerToIt() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        game.floor(dev, new BlockPos(0, 63, 0));
        BlockPos cam = camera(dev, 4, 4);
        String id = MechamaruCameraManager.entries(dev).get(0).id();
        dev.m_150110_().f_35936_ = true;

        send(new CameraSessionPacket(CameraSessionPacket.START, id));
        assertEquals(GameType.SPECTATOR, dev.f_8941_.m_9290_());
        assertTrue(dev.m_20145_());
        // A floor camera facing south: lens 0.14 up, pushed 0.46 forward.
        assertEquals(4.5D, dev.m_20185_(), 1e-6);
        assertEquals(64.14D, dev.m_20186_(), 1e-6);
        assertEquals(4.96D, dev.m_20189_(), 1e-6);
        StartCameraLivePacket live = lastSent(dev, StartCameraLivePacket.class);
        assertEquals(id, Game.<CameraEntry>field(live, "entry").id());
        List<Entity> parked = placeholders(dev);
        assertEquals(1, parked.size());
        // Outside puppet form the parked body is a player clone, left where Dev stood, at x 0.5.
        assertTrue(parked.get(0) instanceof PlayerCloneEntity);
        assertEquals(0.5D, parked.get(0).m_20185_(), 1e-6);

        game.tick(3);
        // Moving the parked body before stopping shows that the player returns to the body's
        // current spot, not the starting one.
        parked.get(0).m_6034_(1.5D, 64.0D, 0.5D);
        send(new CameraSessionPacket(CameraSessionPacket.STOP, ""));
        assertEquals(GameType.SURVIVAL, dev.f_8941_.m_9290_());
        assertFalse(dev.m_20145_());
        assertTrue(dev.m_150110_().f_35936_);
        assertEquals(1.5D, dev.m_20185_(), 1e-6);
        assertEquals(64.0D, dev.m_20186_(), 1e-6);
        // Stopping removes the placeholder, and no camera placeholder is left.
        assertTrue(parked.get(0).m_213877_());
        assertTrue(placeholders(dev).isEmpty());

        // The block goes while its owner is away: linking marks it destroyed and reopens the array.
        game.server.logout(dev);
        dev.m_284548_().m_7471_(cam, false);
        dev = game.login("Dev", true);
        send(new CameraSessionPacket(CameraSessionPacket.START, id));
        // The start is refused: Dev stays in survival, the monitor is sent again with the entry
        // destroyed, and no live packet is sent.
        assertEquals(GameType.SURVIVAL, dev.f_8941_.m_9290_());
        assertTrue(shown(dev).get(0).destroyed());
        assertNull(lastSent(dev, StartCameraLivePacket.class));
    }

    @Test
    void aSnapshotViewEndsByItselfAfter260Ticks() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        camera(dev, 4, 4);
        String id = MechamaruCameraManager.entries(dev).get(0).id();
        send(new CameraSessionPacket(CameraSessionPacket.SNAPSHOT_CAMERA, id));
        RemoteSnapshotPacket snapshot = lastSent(dev, RemoteSnapshotPacket.class);
        // The snapshot key is the camera id prefixed with camera:.
        assertEquals("camera:" + id, Game.field(snapshot, "key"));
        assertEquals(GameType.SPECTATOR, dev.f_8941_.m_9290_());
        // At 260 ticks the snapshot view is still running, and it ends on tick 261.
        game.tick(260);
        assertEquals(GameType.SPECTATOR, dev.f_8941_.m_9290_());
        game.tick(1);
        assertEquals(GameType.SURVIVAL, dev.f_8941_.m_9290_());
        assertTrue(placeholders(dev).isEmpty());
        // The client is also sent a packet to stop the view.
        assertTrue(lastSent(dev, StopCameraViewPacket.class) != null);
    }

    @Test
    void editingRenamesRemovesOnlyDestroyedCamerasAndBoundsSavedAngles() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        BlockPos gone = camera(dev, 0, 0);
        camera(dev, 2, 0);
        List<CameraEntry> entries = MechamaruCameraManager.entries(dev);
        String goneId = entries.get(0).id();
        String keptId = entries.get(1).id();

        // Yaw 370 is saved as 10, wrapped by 360, and pitch 100 as 75, capped, as the last checks
        // show.
        send(new SaveCameraAnglePacket(keptId, 370.0F, 100.0F));
        send(new RenameCameraPacket(keptId, "Yard"));
        // Removing a camera that is not destroyed is refused, so both entries remain.
        send(new RemoveCameraPacket(keptId));
        assertEquals(2, shown(dev).size());
        dev.f_8941_.standinBreakBlock(gone);
        // Six ticks let the broken camera be marked destroyed before its removal is requested.
        game.tick(6);
        send(new RemoveCameraPacket(goneId));
        List<CameraEntry> shown = shown(dev);
        assertEquals(1, shown.size());
        assertEquals("Yard", shown.get(0).name());
        assertEquals(10.0F, shown.get(0).yaw(), 1e-4F);
        assertEquals(75.0F, shown.get(0).pitch(), 1e-4F);
    }

    @Test
    void loggingOutMidViewRestoresThePlayerFirst() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        camera(dev, 4, 4);
        String id = MechamaruCameraManager.entries(dev).get(0).id();
        send(new CameraSessionPacket(CameraSessionPacket.START, id));
        game.server.logout(dev);
        // Logging out mid-view removes the placeholder at once.
        assertTrue(placeholders(dev).isEmpty());

        dev = game.login("Dev", true);
        // On return Dev is back in survival at the body's spot, 0.5, 64, and the view state no
        // longer shows.
        assertEquals(GameType.SURVIVAL, dev.f_8941_.m_9290_());
        assertEquals(0.5D, dev.m_20185_(), 1e-6);
        assertEquals(64.0D, dev.m_20186_(), 1e-6);
        assertFalse(dev.m_20145_());
    }

    @Test
    void whileViewingOnlyTheBodyTakesDamageAndALethalHitOnItKillsThePlayerWhoKeepsTheCameras() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer foe = game.login("Foe", false);
        camera(dev, 4, 4);
        String id = MechamaruCameraManager.entries(dev).get(0).id();
        send(new CameraSessionPacket(CameraSessionPacket.START, id));
        Entity body = placeholders(dev).get(0);
        // A kill-type hit, which a spectator's invulnerability does not stop.
        dev.m_6469_(dev.m_269291_().m_287172_(), 5.0F);
        foe.f_8941_.standinAttack(body, 5.0F);
        // Dev keeps full 20 health, while the 5-point hit on the body leaves it at 15.
        assertEquals(20.0F, dev.m_21223_());
        assertEquals(15.0F, ((net.minecraft.world.entity.LivingEntity) body).m_21223_());
        send(new CameraSessionPacket(CameraSessionPacket.STOP, ""));
        // Stopping the view carries the body's health, 15, back to Dev.
        assertEquals(15.0F, dev.m_21223_());

        game.tick(11);
        send(new CameraSessionPacket(CameraSessionPacket.START, id));
        body = placeholders(dev).get(0);
        // A 100-point hit is lethal to the body: the view ends and the body is removed, but Dev
        // dies only on the following tick.
        foe.f_8941_.standinAttack(body, 100.0F);
        assertEquals(GameType.SURVIVAL, dev.f_8941_.m_9290_());
        assertTrue(body.m_213877_());
        assertTrue(dev.m_6084_());
        game.tick(1);
        assertFalse(dev.m_6084_());
        dev = game.server.standinRespawn(dev);
        // After respawn the camera list still holds the same single id.
        assertEquals(List.of(id), MechamaruCameraManager.entries(dev).stream().map(CameraEntry::id).toList());
    }

    @Test
    void aLethalHitOnAPuppetPlaceholderRestoresThePlayerFromThePuppet() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer foe = game.login("Foe", false);
        camera(dev, 4, 4);
        String id = MechamaruCameraManager.entries(dev).get(0).id();
        game.place(dev, new BlockPos(10, 63, 10));
        // Casting 44 here puts Dev in puppet form, as the next assertion checks, and the vars then
        // hold the parked clone's UUID.
        Game.cast(dev, 44);
        CursedfateModVariables.PlayerVariables vars = Game.vars(dev);
        assertTrue(vars.InMechamaruForm);
        Entity parkedBody = dev.m_284548_().m_8791_(UUID.fromString(vars.MechamaruPlayeCloneUUID));

        send(new CameraSessionPacket(CameraSessionPacket.START, id));
        List<Entity> stand = placeholders(dev);
        // In puppet form the placeholder is the puppet itself, at x 10.5 above the block placed at
        // 10, 63, 10.
        assertTrue(stand.get(0) instanceof UltimateMechamaruEntity);
        assertEquals(10.5D, stand.get(0).m_20185_(), 1e-6);
        // A lethal hit on the puppet ends puppet form and removes both the puppet and the parked
        // clone. It also returns Dev alive to the clone's spot at 0.5, 0.5.
        foe.f_8941_.standinAttack(stand.get(0), 1000.0F);
        assertFalse(vars.InMechamaruForm);
        assertEquals(GameType.SURVIVAL, dev.f_8941_.m_9290_());
        assertTrue(stand.get(0).m_213877_());
        assertTrue(parkedBody.m_213877_());
        assertEquals(0.5D, dev.m_20185_(), 1e-6);
        assertEquals(0.5D, dev.m_20189_(), 1e-6);
        assertTrue(dev.m_6084_());
    }
}
