/*
 * Drives the mod's screens by clicking labels, typing and pressing keys, then checks which packets
 * reached the server and what screen is showing. Screens open from a packet sent to Dev, a
 * command, a cast, or a control packet sent to the server. Button 0 is a left click and 1 a right
 * click, and keys 257 and 256 are the GLFW codes for Enter and Escape. client.received lists
 * packets of one type in the order they were sent, so an index such as get(1) depends on the
 * earlier clicks in the same test.
 */
package com.evtenor.mechamarurevivalcompat.client;

import static com.evtenor.mechamarurevivalcompat.Game.field;
import static com.evtenor.mechamarurevivalcompat.client.ClientSide.click;
import static com.evtenor.mechamarurevivalcompat.client.ClientSide.press;
import static com.evtenor.mechamarurevivalcompat.client.ClientSide.retype;
import static com.evtenor.mechamarurevivalcompat.client.ClientSide.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.camera.CameraEntry;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.network.DeploymentResponsePacket;
import com.evtenor.mechamarurevivalcompat.network.CameraSessionPacket;
import com.evtenor.mechamarurevivalcompat.network.MechamaruControlPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenCameraMonitorPacket;
import com.evtenor.mechamarurevivalcompat.network.OpenDeploymentRequestPacket;
import com.evtenor.mechamarurevivalcompat.network.OpenPuppetSelectionPacket;
import com.evtenor.mechamarurevivalcompat.network.RemovePuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.RenamePuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.SaveCameraAnglePacket;
import com.evtenor.mechamarurevivalcompat.network.SelectPuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.UpdateAdminConfigPacket;
import com.evtenor.mechamarurevivalcompat.puppet.DeploymentChoice;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetSelectionEntry;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.network.CursedfateModVariables;

import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;

class ScreensTest {
    @TempDir
    Path world;
    private ClientSide client;

    @BeforeEach
    void connect() {
        client = new ClientSide(world);
        Client.resizeWindow(1708, 960);
    }

    @AfterEach
    void leave() {
        client.close();
    }

    /**
     * Every entry sits at 10, 64, 10 in the overworld. Only UUID, name and the destroyed and
     * capsuled flags vary, and those flags decide which button a card offers.
     */
    private static PuppetSelectionEntry puppet(String uuid, String name, boolean destroyed, boolean capsuled) {
        return new PuppetSelectionEntry(uuid, name, "minecraft:overworld", 10.0D, 64.0D, 10.0D, 0.0F, 0.0F, 12.0D,
                20.0F, 40.0F, 20, false, true, destroyed, capsuled, "", 0L, "standard", "");
    }

    @Test
    void puppetMonitorListsItsEntriesAndSendsRenameRemoveAndCameras() {
        String alpha = UUID.randomUUID().toString();
        String bravo = UUID.randomUUID().toString();
        String charlie = UUID.randomUUID().toString();
        NetworkHandler.sendToPlayer(client.dev, new OpenPuppetSelectionPacket(List.of(
                puppet(alpha, "Alpha", false, false), puppet(bravo, "Bravo", true, false), puppet(charlie, "Charlie", false, true))));
        assertInstanceOf(PuppetSelectionScreen.class, client.mc.f_91080_);
        // Cards are labelled "#n / NAME" in upper case, numbered from 1 in list order.
        assertTrue(shown().containsAll(List.of("#1 / ALPHA", "#2 / BRAVO", "#3 / CHARLIE")), shown().toString());
        // Three ticks pass before any click, because clicks right after the monitor opens are
        // refused.
        client.game.tick(3);
        // A right click opens the card's name for editing. Enter sends the rename and the card
        // relabels at once.
        click("#1 / ALPHA", 1);
        retype("Zed");
        Client.tapKey(257);
        RenamePuppetPacket rename = client.received(RenamePuppetPacket.class).get(0);
        assertEquals(List.of(alpha, "Zed"), List.of(field(rename, "puppetUuid"), field(rename, "name")));
        assertTrue(shown().contains("#1 / ZED"));
        click("#1 / ZED", 1);
        // A name of only spaces is dropped on the client, so there is still one rename packet.
        retype("   ");
        Client.tapKey(257);
        assertEquals(1, client.received(RenamePuppetPacket.class).size());

        // REMOVE SCREEN belongs to the destroyed Bravo and sends at once. FORGET on the capsuled
        // Charlie sends nothing until CONFIRM? is clicked.
        click("REMOVE SCREEN", 0);
        assertEquals(List.of(bravo), client.received(RemovePuppetPacket.class).stream().map(p -> field(p, "puppetUuid")).toList());
        click("FORGET", 0);
        assertEquals(1, client.received(RemovePuppetPacket.class).size());
        click("CONFIRM?", 0);
        assertEquals(charlie, field(client.received(RemovePuppetPacket.class).get(1), "puppetUuid"));

        // CAMERAS asks the server with control action 2, and the server answers by opening the
        // camera monitor.
        click("CAMERAS", 0);
        assertEquals(2, (int) field(client.received(MechamaruControlPacket.class).get(0), "action"));
        assertInstanceOf(CameraMonitorScreen.class, client.mc.f_91080_);
    }

    @Test
    void castingTransferOpensTheMonitorAndALeftClickTakesThePuppetAndClosesIt() {
        // After these two placements the selection list has at least two entries, and the second
        // is used.
        for (int x : new int[] {5, -5}) {
            client.game.place(client.dev, new BlockPos(x, 63, 5));
        }
        Game.cast(client.dev, 44);
        CursedfateModVariables.PlayerVariables vars = Game.vars(client.dev);
        vars.AbilityToCast = 0.0D;
        assertInstanceOf(PuppetSelectionScreen.class, client.mc.f_91080_);
        PuppetSelectionEntry second = PuppetTracker.selectionEntries(client.dev).get(1);
        // A left click right as the monitor opens is refused.
        click("#2 / " + second.name().toUpperCase(), 0);
        assertTrue(client.received(SelectPuppetPacket.class).isEmpty());
        // After three ticks the same left click selects the puppet, puts Dev in form, records the
        // UUID in the snapshot store and closes the monitor.
        client.game.tick(3);
        click("#2 / " + second.name().toUpperCase(), 0);
        assertEquals(second.uuid(), field(client.received(SelectPuppetPacket.class).get(0), "puppetUuid"));
        assertTrue(vars.InMechamaruForm);
        assertEquals(second.uuid(), PuppetSnapshotStore.controlledPuppetUuid());
        assertNull(client.mc.f_91080_);
    }

    @Test
    void puppetMonitorClosesByCloseAndEsc() {
        NetworkHandler.sendToPlayer(client.dev, new OpenPuppetSelectionPacket(List.of()));
        click("CLOSE", 0);
        assertNull(client.mc.f_91080_);
        client.game.tick(10);
        NetworkHandler.sendToPlayer(client.dev, new OpenPuppetSelectionPacket(List.of()));
        assertInstanceOf(PuppetSelectionScreen.class, client.mc.f_91080_);
        // Escape closes the monitor just as CLOSE did.
        Client.tapKey(256);
        assertNull(client.mc.f_91080_);
    }

    private static String card(int index, CameraEntry entry) {
        // Rebuilds a camera card's label in the same "#n / NAME" form the monitor draws.
        return "#" + index + " / " + entry.name().toUpperCase();
    }

    @Test
    void cameraMonitorShowsItsCardsAndSendsRenameRemoveLiveViewAndPuppets() {
        // Two cameras are placed on the floor at x 3 and 6. The second is then marked destroyed,
        // so its card shows SIGNAL LOST.
        for (int x : new int[] {3, 6}) {
            Game.useOnTop(client.dev, new ItemStack(MechamaruAdditionsItems.TINY_MECHAMARU_CAMERA.get()),
                    client.game.floor(client.dev, new BlockPos(x, 63, 3)));
        }
        List<CameraEntry> cameras = MechamaruCameraManager.entries(client.dev);
        CameraEntry live = cameras.get(0);
        MechamaruCameraManager.markDestroyed(client.dev, cameras.get(1).id());
        // Control action 2 sent straight to the server opens the camera monitor, just as the
        // CAMERAS button did.
        NetworkHandler.getChannel().sendToServer(new MechamaruControlPacket(2));
        assertInstanceOf(CameraMonitorScreen.class, client.mc.f_91080_);
        assertTrue(shown().containsAll(List.of(card(1, live), card(2, cameras.get(1)), "SIGNAL LOST")), shown().toString());

        click(card(1, live), 1);
        // An empty name resets the camera to CAMERA instead of being dropped.
        retype("");
        Client.tapKey(257);
        assertEquals("CAMERA", MechamaruCameraManager.entries(client.dev).get(0).name());

        // Removing the destroyed camera leaves only the live one, which becomes card #1.
        click("REMOVE SCREEN", 0);
        assertEquals(List.of(live.id()), MechamaruCameraManager.entries(client.dev).stream().map(CameraEntry::id).toList());

        // A left click starts a live view: session action 0 with the camera id. Scrolling by 2.0
        // then raises the zoom above 1.3.
        click("#1 / CAMERA", 0);
        CameraSessionPacket start = client.received(CameraSessionPacket.class).get(0);
        assertEquals(List.of(0, live.id()), List.of(field(start, "action"), field(start, "id")));
        assertTrue(ClientCameraViewController.isRealtimeActive());
        Client.scroll(200, 200, 2.0D);
        assertTrue(ClientCameraViewController.zoom() > 1.3D);
        // Escape first saves the view angle for that camera, then stops the session with action 1
        // and an empty id, and closes the screen.
        Client.tapKey(256);
        assertEquals(live.id(), field(client.received(SaveCameraAnglePacket.class).get(0), "id"));
        CameraSessionPacket stop = client.received(CameraSessionPacket.class).get(1);
        assertEquals(List.of(1, ""), List.of(field(stop, "action"), field(stop, "id")));
        assertNull(client.mc.f_91080_);
        assertTrue(!ClientCameraViewController.isRealtimeActive());

        client.game.tick(10);
        client.game.place(client.dev, new BlockPos(9, 63, 3));
        NetworkHandler.sendToPlayer(client.dev, new OpenCameraMonitorPacket(List.of()));
        // PUPPETS sends control action 0 and switches to the puppet monitor.
        click("PUPPETS", 0);
        assertEquals(0, (int) field(client.received(MechamaruControlPacket.class).get(1), "action"));
        assertInstanceOf(PuppetSelectionScreen.class, client.mc.f_91080_);
    }

    @Test
    void theCameraArrayReopensAfterTheServerShowsACameraInAnotherDimensionForItsThumbnail() {
        ServerLevel overworld = client.dev.m_284548_();
        // The camera is placed while Dev is in another level. Dev then returns to the overworld,
        // so the camera lies outside Dev's dimension.
        client.dev.m_8999_(client.game.server.m_129880_(Level.f_46429_), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        Game.useOnTop(client.dev, new ItemStack(MechamaruAdditionsItems.TINY_MECHAMARU_CAMERA.get()),
                client.game.floor(client.dev, new BlockPos(3, 63, 3)));
        client.dev.m_8999_(overworld, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        client.game.tick(1);

        NetworkHandler.getChannel().sendToServer(new MechamaruControlPacket(2));
        assertInstanceOf(CameraMonitorScreen.class, client.mc.f_91080_);
        // Opening the array starts a snapshot transition. After 81 ticks only the snapshot view is
        // active and the monitor stays open.
        assertTrue(ClientCameraViewController.isCameraMenuSnapshotTransitionActive());
        client.game.tick(81);
        assertTrue(ClientCameraViewController.isSnapshotOnlyActive());
        assertInstanceOf(CameraMonitorScreen.class, client.mc.f_91080_);
        // The renderer's part: a drawn frame, then the level stage after which the thumbnail is taken.
        Screenshot.standinFrame = new NativeImage(NativeImage.Format.RGBA, 64, 64, false);
        // A 64 × 64 frame, black on the left half and white on the right, is what the thumbnail
        // capture reads.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) Screenshot.standinFrame.m_84988_(x, y, x < 32 ? 0xFF000000 : 0xFFFFFFFF);
        // Posting the AFTER_LEVEL stage triggers the capture, after which no camera view is
        // active.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, new PoseStack(), 0.0F, null));
        assertTrue(!ClientCameraViewController.hasActiveCameraView());
        client.game.tick(10);
        // Within ten ticks the client sends a second control packet to reopen the array, and 20
        // ticks later the monitor is showing again.
        assertEquals(2, client.received(MechamaruControlPacket.class).size(), "the array is asked for again");
        client.game.tick(20);
        assertInstanceOf(CameraMonitorScreen.class, client.mc.f_91080_);
    }

    private List<Object> answers() {
        // Each response becomes requestId, puppetUuid and denied, kept in send order.
        return client.received(DeploymentResponsePacket.class).stream()
                .map(p -> List.of(field(p, "requestId"), field(p, "puppetUuid"), field(p, "denied"))).map(Object.class::cast).toList();
    }

    private UUID request(String... puppets) {
        UUID request = UUID.randomUUID();
        // Each choice's id is its name in lower case, and that id is what a launch sends back.
        List<DeploymentChoice> choices = java.util.Arrays.stream(puppets)
                .map(name -> new DeploymentChoice(name.toLowerCase(), name, "standard", "minecraft:overworld", 20.0F, 40.0F, 30, 5)).toList();
        NetworkHandler.sendToPlayer(client.dev, new OpenDeploymentRequestPacket(request, UUID.randomUUID(), "Guest",
                "minecraft:overworld", 1, 64, 2, choices));
        assertInstanceOf(DeploymentRequestScreen.class, client.mc.f_91080_);
        return request;
    }

    @Test
    void deploymentRequestAnswersOnceByLaunchAbortOrClosing() {
        UUID launched = request("Alpha", "Bravo");
        // LAUNCH with no puppet chosen sends nothing and keeps the screen open.
        click("LAUNCH", 0);
        assertInstanceOf(DeploymentRequestScreen.class, client.mc.f_91080_);
        click("#2 BRAVO", 0);
        click("LAUNCH", 0);
        assertNull(client.mc.f_91080_);
        UUID aborted = request("Alpha");
        click("ABORT", 0);
        UUID closed = request("Alpha");
        Client.tapKey(256);
        assertNull(client.mc.f_91080_);
        // Exactly three answers arrive, one per request. The launch returns the chosen id, the
        // abort an empty id, and Escape returns __cancel; all but the launch are denied.
        assertEquals(List.of(List.of(launched, "bravo", false), List.of(aborted, "", true), List.of(closed, "__cancel", true)), answers());
    }

    @Test
    void adminConfigSavesTheEditedDraftInTheRecordsOrderAndCloseSendsNothing() throws ReflectiveOperationException {
        client.game.server.runCommand(client.dev, "mechamaruadditions config");
        assertInstanceOf(AdminConfigScreen.class, client.mc.f_91080_);
        AdminConfigValues before = MechamaruServerConfig.get(client.game.server).values();
        // CLOSE discards the draft and sends no update.
        press("CLOSE");
        assertNull(client.mc.f_91080_);
        assertTrue(client.received(UpdateAdminConfigPacket.class).isEmpty());

        client.game.server.runCommand(client.dev, "mechamaruadditions config");
        // The toggle is found by its current label, so the current value is read first. Pressing
        // it flips the value.
        press("TRANSFER CHUNKS: " + (before.loadTransferChunks() ? "ON" : "OFF"));
        // LIMITS and REINF switch pages. Pressing a field's label selects it for retyping.
        press("LIMITS");
        press("max puppets");
        retype("12");
        press("REINF");
        press("flamethrower");
        // 30.5 is stored in tenths as 305.
        retype("30.5");
        press("SAVE");
        assertNull(client.mc.f_91080_);
        AdminConfigValues sent = field(client.received(UpdateAdminConfigPacket.class).get(0), "values");
        // Every record component is compared by name, so any field changed by accident fails with
        // its name in the message.
        for (RecordComponent part : AdminConfigValues.class.getRecordComponents()) {
            Object expected = switch (part.getName()) {
                case "loadTransferChunks" -> !before.loadTransferChunks();
                case "maxPuppets" -> 12;
                case "flamethrowerDamageTenths" -> 305;
                default -> part.getAccessor().invoke(before);
            };
            assertEquals(expected, part.getAccessor().invoke(sent), part.getName());
        }
        // Reading the server config again shows the server applied the update, not just received
        // it.
        assertEquals(12, MechamaruServerConfig.get(client.game.server).maxPuppets());
    }
}
