/*
 * Tests the client side of the mod. Packets the server sends to Dev's client must reach the client
 * stores, screens and camera view controller. Key presses on the client must produce the packets
 * the server receives. ClientSide supplies one game with Dev logged in and a client connected, and
 * lists the mod channel messages the server received; leave disconnects and stops it. body spawns
 * a player clone on the server and, after one tick, returns its client copy by entity id.
 */
package com.evtenor.mechamarurevivalcompat.client;

import static com.evtenor.mechamarurevivalcompat.Game.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.CarriedBodyState;
import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.camera.CameraEntry;
import com.evtenor.mechamarurevivalcompat.network.CameraSessionPacket;
import com.evtenor.mechamarurevivalcompat.network.CarriedBodyStatePacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetStatePacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenPuppetSelectionPacket;
import com.evtenor.mechamarurevivalcompat.network.RemoteSnapshotPacket;
import com.evtenor.mechamarurevivalcompat.network.ResetClientEntityStatePacket;
import com.evtenor.mechamarurevivalcompat.network.ScoutFlightInputPacket;
import com.evtenor.mechamarurevivalcompat.network.ShiftTransferIntentPacket;
import com.evtenor.mechamarurevivalcompat.network.StartCameraLivePacket;
import com.evtenor.mechamarurevivalcompat.network.StopCameraViewPacket;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.network.CursedfateModVariables;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;

class ClientControlsTest {
    @TempDir
    Path world;
    private ClientSide client;

    @BeforeEach
    void connect() {
        client = new ClientSide(world);
    }

    @AfterEach
    void leave() {
        client.close();
    }

    private static CameraEntry camera(String id) {
        // A fixed entry for the given id, at 4, 64, 4 and named Gate; only its id is checked.
        return new CameraEntry(id, "Gate", "minecraft:overworld", 4, 64, 4, 90.0F, 10.0F, true, false, 0L);
    }

    /** A player clone body on the server next to Dev, mirrored into the client level; its client copy. */
    private Entity body() {
        PlayerCloneEntity body = CursedfateModEntities.PLAYER_CLONE.get().m_20615_(client.dev.m_284548_());
        body.m_6034_(2.0D, 64.0D, 2.0D);
        client.dev.m_284548_().m_7967_(body);
        // One tick lets the new entity reach the client level before it is looked up by its id.
        client.game.tick(1);
        return client.mc.f_91073_.m_6815_(body.m_19879_());
    }

    @Test
    void stateFromTheServerReachesTheClientHandlers() {
        String puppet = java.util.UUID.randomUUID().toString();
        NetworkHandler.sendToPlayer(client.dev, new ControlledPuppetStatePacket(puppet, "Alpha", "scout", true, true));
        assertEquals(List.of(puppet, "Alpha"), List.of(PuppetSnapshotStore.controlledPuppetUuid(), PuppetSnapshotStore.controlledPuppetName()));
        assertEquals(PuppetVariant.SCOUT, ClientPuppetVariantVisuals.variantFor(client.mc.f_91074_));
        NetworkHandler.sendToPlayer(client.dev, new ControlledPuppetStatePacket(puppet, "Alpha", "scout", false, false));
        // A state with both flags false clears the controlled puppet, so its UUID reads as empty.
        assertEquals("", PuppetSnapshotStore.controlledPuppetUuid());

        // The id is unknown on the client: the body is found by its UUID.
        Entity copy = body();
        // 987654 is not the copy's entity id, so the handler has to find the body by its UUID.
        NetworkHandler.sendToPlayer(client.dev, new CarriedBodyStatePacket(987654, copy.m_20148_(), true));
        assertTrue(copy.getPersistentData().m_128471_(CarriedBodyState.CARRIED_BODY_TAG));

        LocalPlayer local = client.mc.f_91074_;
        local.m_21153_(0.0F);
        local.m_20124_(Pose.CROUCHING);
        // Health 0 and a crouching pose are reset to 1.0 health and a standing pose.
        NetworkHandler.sendToPlayer(client.dev, new ResetClientEntityStatePacket(local.m_19879_(), 0.25F));
        assertEquals(1.0F, local.m_21223_());
        assertEquals(Pose.STANDING, local.m_20089_());

        NetworkHandler.sendToPlayer(client.dev, new StartCameraLivePacket(camera("cam-1"), true));
        // A live camera start opens the monitor screen and marks the view as realtime with the
        // entry's id.
        assertInstanceOf(CameraMonitorScreen.class, client.mc.f_91080_);
        assertTrue(ClientCameraViewController.isRealtimeActive());
        assertEquals("cam-1", ClientCameraViewController.activeCameraId());
        NetworkHandler.sendToPlayer(client.dev, new StopCameraViewPacket(true));
        assertFalse(ClientCameraViewController.hasActiveCameraView());
        assertNull(client.mc.f_91080_);
        assertFalse(client.mc.f_91066_.f_92062_);
        // Stopping also makes the client answer with a CameraSessionPacket whose action is 1.
        assertEquals(1, (int) field(client.received(CameraSessionPacket.class).get(0), "action"));

        NetworkHandler.sendToPlayer(client.dev, new OpenPuppetSelectionPacket(List.of()));
        NetworkHandler.sendToPlayer(client.dev, new RemoteSnapshotPacket("puppet:" + puppet, "Alpha", "minecraft:overworld", 8.0D, 65.0D, 8.0D, 0.0F, 0.0F));
        // After an empty puppet selection, a puppet snapshot starts a snapshot-only view keyed by
        // puppet: plus the UUID.
        assertTrue(ClientCameraViewController.isSnapshotOnlyActive());
        assertEquals("puppet:" + puppet, ClientCameraViewController.activeCameraId());
    }

    @Test
    void sneakAndTheTransferSlotsKeySendsTheShiftTransferIntentInPuppetFormOnly() {
        CursedfateModVariables.PlayerVariables vars = Game.vars(client.dev);
        vars.AbilityNum1 = 12.0D;
        vars.AbilityNum3 = 44.0D;
        vars.syncPlayerVariables(client.dev);
        Client.pressKey(340);
        // Key 340 is held and slot 3 holds 44, but outside puppet form tapping C sends no intent.
        Client.tapKey(67); // C: ability 3
        assertTrue(client.received(ShiftTransferIntentPacket.class).isEmpty());

        vars.InMechamaruForm = true;
        vars.syncPlayerVariables(client.dev);
        // In puppet form, tapping Z, whose slot holds 12, sends nothing, while C sends exactly one
        // intent.
        Client.tapKey(90); // Z: ability 1 holds another ability
        assertTrue(client.received(ShiftTransferIntentPacket.class).isEmpty());
        Client.tapKey(67);
        assertEquals(1, client.received(ShiftTransferIntentPacket.class).size());
        Client.releaseKey(340);
        // With key 340 released, C no longer sends an intent, so the count stays at one.
        Client.tapKey(67);
        assertEquals(1, client.received(ShiftTransferIntentPacket.class).size());
    }

    @Test
    void movementKeysSendFlightInputOnEvenTicksAndAMonitorZeroesMovement() {
        Client.pressKey(87); // W
        client.game.tick(6);
        List<ScoutFlightInputPacket> sent = client.received(ScoutFlightInputPacket.class);
        // Six ticks with W held give three flight-input packets, one for each even tick, with
        // forward set.
        assertEquals(3, sent.size());
        assertTrue((boolean) field(sent.get(0), "forward"));
        assertTrue(client.mc.f_91074_.f_108618_.f_108567_ > 0.0F);

        NetworkHandler.sendToPlayer(client.dev, new OpenPuppetSelectionPacket(List.of()));
        client.game.tick(4);
        // While the selection screen is open, four more ticks send no flight input, and the
        // movement values read zero and false.
        assertEquals(3, client.received(ScoutFlightInputPacket.class).size());
        assertEquals(0.0F, client.mc.f_91074_.f_108618_.f_108567_);
        assertFalse(client.mc.f_91074_.f_108618_.f_108568_);
    }

    @Test
    void leavingTheWorldClearsTheClientState() {
        Entity copy = body();
        NetworkHandler.sendToPlayer(client.dev, new CarriedBodyStatePacket(copy.m_19879_(), copy.m_20148_(), true));
        NetworkHandler.sendToPlayer(client.dev, new ControlledPuppetStatePacket("p-1", "Alpha", "drill", true, true));
        Client.disconnect();
        // One client tick after leaving, without a world, clears the puppet store and the carried
        // marks.
        Client.tick();
        assertEquals("", PuppetSnapshotStore.controlledPuppetUuid());
        Entity same = CursedfateModEntities.PLAYER_CLONE.get().m_20615_(copy.m_9236_());
        same.m_20234_(copy.m_19879_());
        // A fresh clone given the old copy's entity id is not reported as carried, so no carried
        // state remains for that id.
        assertFalse(CarriedBodyState.isCarried(same));
    }
}
