/*
 * Starts and stops a host game with carryon listed in the extra mods property, then checks that
 * some owner registered on the Forge event bus is a CarryOnCompat.
 */
package com.evtenor.mechamarurevivalcompat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.compat.CarryOnCompat;

import java.nio.file.Path;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class CarryOnLoadingTest {
    @Test
    void carryOnCompatIsRegisteredWhenCarryOnIsLoaded(@TempDir Path world) {
        // The property is set before Host.start so that the start already sees carryon.
        System.setProperty("standin.extraMods", "carryon");
        Host.start(world).stop();
        // The test passes if at least one owner is a CarryOnCompat instance.
        assertTrue(((EventBus) MinecraftForge.EVENT_BUS).standinOwners().stream()
                .anyMatch(owner -> owner instanceof CarryOnCompat));
    }
}
