/*
 * Drives each client visual through the server-to-client packet that starts it, then checks the
 * rendered frame and the HUD classes' static state. Each test gets a new ClientSide on a temporary
 * world directory and closes it afterwards. Packets arrive through client.send and time passes
 * through client.game.tick. The text helpers render a frame before reading, so a check sees HUD
 * timers as of the last tick. Private static fields are read by name through ClientSide.state, so
 * renaming such a field in a HUD class breaks these checks.
 */
package com.evtenor.mechamarurevivalcompat.client;

import static com.evtenor.mechamarurevivalcompat.client.ClientSide.state;
import static org.junit.jupiter.api.Assertions.*;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.network.VariantHudPacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetStatePacket;
import com.evtenor.mechamarurevivalcompat.network.DeploymentVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.DetonationCinematicPacket;
import com.evtenor.mechamarurevivalcompat.network.OpenPuppetSelectionPacket;
import com.evtenor.mechamarurevivalcompat.network.OreHighlightPacket;
import com.evtenor.mechamarurevivalcompat.network.ScoutEnergyPacket;
import com.evtenor.mechamarurevivalcompat.network.TransferVisualsPacket;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.init.CursedfateModEntities;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import java.nio.file.Path;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;

/** The HUDs and client visuals, each started by the server-to-client packet that starts it. */
class ClientVisualsTest {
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

    /**
     * Centred and plain texts are separate lists in a frame, which lets a check tell which panel
     * style drew a string.
     */
    private static java.util.List<String> centered() {
        Client.renderFrame();
        return Client.standinLastFrame.standinCenteredTexts;
    }

    private static java.util.List<String> texts() {
        Client.renderFrame();
        return Client.standinLastFrame.standinTexts;
    }

    @Test
    void variantHudShowsItsStyleForAtLeastEightTicksThenClears() {
        // A duration of 2 is below the floor, so the panel still shows after 7 ticks and is gone
        // after 8, from both text lists.
        client.send(new VariantHudPacket("ore", "ORE SCAN", "3 veins", 2, 0x123456, false));
        assertEquals(java.util.List.of("ORE SCAN", "3 veins"), centered(), "the ore style draws its own centred panel");
        client.game.tick(7);
        assertTrue(centered().contains("ORE SCAN"));
        client.game.tick(1);
        assertFalse(centered().contains("ORE SCAN"));
        assertFalse(texts().contains("ORE SCAN"));

        // An unrecognised style id falls back to the drill panel, which writes to the plain text
        // list rather than the centred one.
        client.send(new VariantHudPacket("unknown", "DRILL", "spin", 40, 0, false));
        assertTrue(texts().containsAll(java.util.List.of("DRILL", "spin")), "unknown styles get the drill panel");

        // A reinforced controller's own reticle replaces the crosshair in first person.
        Client.renderFrame();
        // The crosshair is confirmed visible before the packet, so the later false result can only
        // come from the reticle.
        assertTrue(Client.standinCrosshairShown);
        client.send(new ControlledPuppetStatePacket("u", "Mech", "reinforced", true));
        Client.renderFrame();
        assertFalse(Client.standinCrosshairShown);
    }

    @Test
    void scoutEnergyHudHoldsEnergyAndFlagsUntilItLapses() {
        // Energy 150 is stored as 100 and -5 as 0, keeping the value within 0..100. The packet
        // whose fourth value is 3 brings up STALL.
        client.send(new ScoutEnergyPacket(150, false, true, 0));
        assertEquals(100, state(ScoutEnergyHud.class, "energy"));
        assertTrue(ScoutEnergyHud.isCloakActive());
        assertTrue(texts().contains("CLOAK"));
        client.send(new ScoutEnergyPacket(-5, false, false, 3));
        assertEquals(0, state(ScoutEnergyHud.class, "energy"));
        assertTrue(texts().contains("STALL"));
        client.send(new ScoutEnergyPacket(50, true, false, 0));
        assertTrue(ScoutEnergyHud.isFlightActive());
        assertTrue(texts().containsAll(List.of("FLIGHT", "THRUSTERS ACTIVATED")));
        // The HUD lapses on its own: it is still drawn 140 ticks after the last packet and hidden
        // at 141.
        client.game.tick(140);
        assertTrue(texts().contains("FLIGHT"));
        client.game.tick(1);
        assertFalse(texts().contains("FLIGHT"), "hidden 140 ticks after the last update");

        client.send(new ScoutEnergyPacket(80, true, true, 0));
        // The five-argument form with false ends both flags at once, even straight after a packet
        // that set them.
        client.send(new ScoutEnergyPacket(80, true, true, 0, false));
        assertFalse(ScoutEnergyHud.isFlightActive() || ScoutEnergyHud.isCloakActive());
        assertFalse(texts().contains("FLIGHT"));
    }

    @Test
    void detonationCinematicClosesTheMonitorRunsItsPhasesAndStopsOnZero() {
        // A screen is opened first so the check can show that the cinematic closes it.
        client.send(new OpenPuppetSelectionPacket(List.of()));
        assertInstanceOf(PuppetSelectionScreen.class, client.mc.f_91080_);
        // A value of 100 opens on PHASE 01 with T-05. Phase two shows by tick 20, the quote by
        // tick 80 and the crash screen by tick 110.
        client.send(new DetonationCinematicPacket(100));
        assertNull(client.mc.f_91080_, "the puppet monitor closes");
        assertTrue(centered().containsAll(List.of("PHASE 01 // ARMING", "T-05")));
        client.game.tick(20);
        assertTrue(centered().contains("PHASE 02 // DIAGNOSTIC FAILURE"));
        client.game.tick(60);
        assertTrue(texts().contains("Find your happiness."));
        client.game.tick(30);
        assertTrue(texts().contains("MECHAMARU_OS"), "the crash screen follows the windup");
        // A value of 0 stops the cinematic and leaves both text lists empty.
        client.send(new DetonationCinematicPacket(0));
        assertTrue(texts().isEmpty() && centered().isEmpty());

        client.send(new DetonationCinematicPacket(100));
        client.game.tick(10);
        // Stopping at tick 10 must also drop the crash screen that would follow, which is checked
        // 100 ticks later.
        client.send(new DetonationCinematicPacket(0));
        client.game.tick(100);
        assertTrue(texts().isEmpty() && centered().isEmpty(), "a stopped windup never crashes");
    }

    @Test
    void deploymentVisualsHoldTheirDurationAndUpperCaseTheName() {
        // A blank name is shown as PUPPET. With true and a duration of 5, the impact panel still
        // lasts its 44-tick floor.
        client.send(new DeploymentVisualPacket(10.4, 64, -3.6, " ", true, 5));
        assertTrue(texts().containsAll(List.of("LANDING CONFIRMED", "PUPPET")));
        client.game.tick(43);
        assertTrue(texts().contains("PUPPET"));
        client.game.tick(1);
        assertFalse(texts().contains("LANDING CONFIRMED"), "impact lasts at least 44 ticks");

        // A duration of 500 is capped, so the impact panel is gone after 92 ticks.
        client.send(new DeploymentVisualPacket(10.4, 64, -3.6, "Mecha", true, 500));
        assertTrue(texts().contains("MECHA"));
        client.game.tick(92);
        assertFalse(texts().contains("MECHA"), "impact lasts at most 92 ticks");

        // With false, the approach panel shows instead. The landing zone is rounded per axis, 10.4
        // to 10 and -3.6 to -4, and a duration of 1000 is capped to 400 ticks.
        client.send(new DeploymentVisualPacket(10.4, 64, -3.6, "Mecha", false, 1000));
        assertTrue(texts().containsAll(List.of("REMOTE DEPLOYMENT", "LZ 10, 64, -4")));
        client.game.tick(399);
        assertTrue(texts().contains("REMOTE DEPLOYMENT"));
        client.game.tick(1);
        assertFalse(texts().contains("REMOTE DEPLOYMENT"), "the approach lasts at most 400 ticks");
    }

    @Test
    void transferVisualsSnapTheEntitiesAndFlash() {
        // The clone is added on the server beside Dev. After one tick, the client's copy is
        // fetched by the same id, so the packet's effect can be seen on it.
        PlayerCloneEntity body = CursedfateModEntities.PLAYER_CLONE.get().m_20615_(client.dev.m_9236_());
        body.m_6034_(client.dev.m_20185_() + 3, client.dev.m_20186_(), client.dev.m_20189_());
        client.dev.m_9236_().m_7967_(body);
        client.game.tick(1);
        LivingEntity copy = (LivingEntity) client.mc.f_91073_.m_6815_(body.m_19879_());
        // Motion and two fields are set to nonzero values first, so the packet's overwrite of them
        // is visible.
        copy.m_20256_(new Vec3(1, 2, 3));
        copy.f_20916_ = 7;
        copy.f_20919_ = 4;

        // One packet carries both ends: the player ends at 1, 70, 2 and the copy at -5, 71, 6 with
        // rotation 90.
        client.send(new TransferVisualsPacket(client.dev.m_19879_(), 1, 70, 2, 45, 10, body.m_19879_(), -5, 71, 6, 90, 0, true));
        assertEquals(new Vec3(-5, 71, 6), copy.m_20182_());
        assertEquals(90.0F, copy.m_146908_());
        assertEquals(Vec3.f_82478_, copy.m_20184_());
        assertEquals(0, copy.f_20916_ + copy.f_20919_);
        assertEquals(new Vec3(1, 70, 2), client.mc.f_91074_.m_20182_());
        // The flash counts down one per tick, from 12 to 4 over 8 ticks. The particle cleanup
        // queued for the player's id has drained by then.
        assertEquals(12, state(ClientTransferVisuals.class, "flashTicks"));
        assertTrue(((Map<?, ?>) state(ClientParticleCleaner.class, "PENDING_CLEANUPS")).containsKey(client.dev.m_19879_()));
        client.game.tick(8);
        assertEquals(4, state(ClientTransferVisuals.class, "flashTicks"));
        assertTrue(((Map<?, ?>) state(ClientParticleCleaner.class, "PENDING_CLEANUPS")).isEmpty());
    }

    @Test
    void oreHighlightsKeepAtMost512PositionsFor160Ticks() {
        // 600 positions arrive and only the first 512 are kept.
        client.send(new OreHighlightPacket(IntStream.range(0, 600).mapToObj(i -> new BlockPos(i, 5, 0)).toList()));
        assertEquals(512, ((List<?>) state(ClientOreHighlights.class, "HIGHLIGHTS")).size());
        List<String> frame = texts();
        // The panel text must appear exactly once, however many highlight overlays are drawn.
        assertEquals(1, java.util.Collections.frequency(frame, "ORE LATTICE"), "one panel a frame, whatever the overlays");
        assertTrue(frame.contains("512 HIGHLIGHTED NODES"));
        // Highlights last 160 ticks: at 161 both the panel and the stored list are gone.
        client.game.tick(160);
        assertTrue(texts().contains("ORE LATTICE"));
        client.game.tick(1);
        assertFalse(texts().contains("ORE LATTICE"));
        assertTrue(((List<?>) state(ClientOreHighlights.class, "HIGHLIGHTS")).isEmpty());
    }

    @Test
    void theDrillFormMinesWithoutAPickaxe() {
        var stone = Blocks.STANDIN_STONE.m_49966_();
        BlockPos pos = new BlockPos(0, 60, 0);
        // Outside the form, stone cannot be harvested and dig speed is the base 1.0.
        assertFalse(client.mc.f_91074_.standinCanHarvest(stone));
        assertEquals(1.0F, client.mc.f_91074_.standinDigSpeed(stone, pos));

        // The form flag is synced from the server before the drill state packet; both together let
        // stone be mined. The speed floor is 8.0 × 0.85 = 6.8, less 1.0E-4 for float rounding.
        Game.vars(client.dev).InMechamaruForm = true;
        Game.vars(client.dev).syncPlayerVariables(client.dev);
        client.send(new ControlledPuppetStatePacket("u", "Mech", "drill", true));
        assertTrue(client.mc.f_91074_.standinCanHarvest(stone));
        assertTrue(client.mc.f_91074_.standinDigSpeed(stone, pos) >= 8.0F * 0.85F - 1.0E-4F, "at least the diamond pickaxe's share");
    }
}
