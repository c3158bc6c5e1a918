/*
 * Tests MechamaruServerConfig on a temporary world: its defaults, how apply bounds stored values,
 * and what a server started again on the same folder reads back. The first server must be stopped
 * before the second start so the second one reads what the first wrote.
 */
package com.evtenor.mechamarurevivalcompat.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evtenor.mechamarurevivalcompat.Game;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class MechamaruServerConfigTest {
    @TempDir
    Path world;

    @Test
    void settingsStartAtDefaultsAreStoredBoundedAndComeBackAfterARestart() {
        MinecraftServer server = Host.start(world);
        MechamaruServerConfig config = MechamaruServerConfig.get(server);
        // Expected defaults on a fresh world.
        assertEquals(8, config.maxPuppets());
        assertEquals(4, config.maxCameras());
        assertEquals(300, config.deploymentCooldownSeconds());
        assertEquals(15000, config.selfDestructDamageTenths());
        assertFalse(config.traceCompassDrops());

        AdminConfigValues v = config.values();
        // maxCameras 999 and a negative cooldown are bounded; 6000 is a former self-destruct default.
        config.apply(Game.with(v, Map.of("loadTransferChunks", false, "maxCameras", 999, "selfDestructDamageTenths", 6000,
                "deploymentCooldownSeconds", -30)));
        // 999 comes back as 64, which is the upper bound for cameras.
        assertEquals(64, config.maxCameras());
        // A negative cooldown of -30 comes back as 0, the lower bound.
        assertEquals(0, config.deploymentCooldownSeconds());
        // In the running server the applied 6000 is kept as given.
        assertEquals(6000, config.selfDestructDamageTenths());
        server.stop();

        server = Host.start(world);
        MechamaruServerConfig reloaded = MechamaruServerConfig.get(server);
        assertFalse(reloaded.loadTransferChunks());
        assertEquals(64, reloaded.maxCameras());
        assertEquals(0, reloaded.deploymentCooldownSeconds());
        // After the restart the applied 6000 reads back as 15000, while loadTransferChunks,
        // maxCameras and the cooldown keep their applied values.
        assertEquals(15000, reloaded.selfDestructDamageTenths());
        server.stop();
    }
}
