/*
 * Boots a test server in a fresh temporary world for each test and checks what loading the mod
 * sets up and how its puppet-list command answers. The first test reads the Forge registries, the
 * network channel, the owners on the event bus, a logged-in player's capability and the creative
 * tab contents filled during loading. The second test logs in two players and compares command
 * results and chat. Each test assigns the server field, and the after-each hook stops that server.
 */
package com.evtenor.mechamarurevivalcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.compat.CarryOnCompat;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.puppet.MechamaruPuppetDataProvider;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.ModLoading;

class MechamaruAdditionsModTest {
    /**
     * Registry paths of the items the first test expects under the mod's namespace; once resolved
     * to items, the same list is checked against the creative tabs.
     */
    private static final List<String> ITEMS = List.of("modeled_puppet_upgrade", "drill_puppet_upgrade",
            "scout_puppet_upgrade", "reinforced_puppet_upgrade", "tiny_mechamaru_camera", "puppet_capsule",
            "deployment_remote");

    /**
     * JUnit gives each test a new temporary directory as the world folder, so no world state
     * carries over between tests.
     */
    @TempDir
    Path world;
    private MinecraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Builds an identifier in the MODID namespace, so the registry lookups find only this mod's
     * entries.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation(MechamaruAdditionsMod.MODID, path);
    }

    @Test
    void loadingRegistersContentChannelHandlersCapabilityAndCreativeTabs() {
        server = Host.start(world);
        assertNotNull(ForgeRegistries.BLOCKS.getValue(id("tiny_mechamaru_camera")));
        assertNotNull(ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id("tiny_mechamaru_camera")));
        // Stream.toList keeps nulls, so any name that was not registered shows up as a null that
        // the next line rejects.
        List<Item> items = ITEMS.stream().map(name -> ForgeRegistries.ITEMS.getValue(id(name))).toList();
        items.forEach(item -> assertNotNull(item));

        assertEquals(id("main"), NetworkHandler.getChannel().standinName());
        // The channel must hold exactly the message ids 0 to 31, with no gap and none beyond;
        // adding or removing a packet type changes this expected set.
        assertEquals(IntStream.range(0, 32).boxed().collect(Collectors.toSet()), NetworkHandler.getChannel().standinMessageIds());

        Set<Object> owners = ((EventBus) MinecraftForge.EVENT_BUS).standinOwners();
        // Instance handlers are matched by their runtime class, while handlers registered as a
        // Class appear in the owner set as that Class object, hence the two kinds of check below.
        Set<Class<?>> handlerTypes = owners.stream().map(Object::getClass).collect(Collectors.toSet());
        for (String handler : List.of("ProxyDeathHandler", "MechamaruHeavenlyRestrictionHandler",
                "MechamaruEntitySafetyHandler", "ParkedBodyCarryHandler", "PuppetSelfDestructHandler",
                "PuppetTraceCompassHandler", "variant.PuppetVariantAbilityHandler", "puppet.PuppetTracker",
                "puppet.PuppetDeploymentManager")) {
            // Matches on the suffix of the fully qualified name, so a dotted prefix such as
            // variant. also pins the subpackage; the handler name is the failure message.
            assertTrue(handlerTypes.stream().anyMatch(type -> type.getName().endsWith("." + handler)), handler);
        }
        assertTrue(owners.contains(AtomicTransferHandler.class));
        assertTrue(owners.contains(MechamaruCameraManager.class));
        assertFalse(handlerTypes.contains(CarryOnCompat.class));

        ServerPlayer dev = server.login("Dev");
        assertTrue(dev.getCapability(MechamaruPuppetDataProvider.CAPABILITY).isPresent());

        // Each of these three tabs must list every item in the list.
        for (var tab : List.of(CreativeModeTabs.f_256869_, CreativeModeTabs.f_256797_, CreativeModeTabs.f_256968_)) {
            assertTrue(ModLoading.standinCreativeTabs.get(tab).containsAll(items), tab.toString());
        }
        // The building-blocks tab must hold none of them.
        assertTrue(ModLoading.standinCreativeTabs.get(CreativeModeTabs.STANDIN_BUILDING_BLOCKS).stream()
                .noneMatch(items::contains));
    }

    @Test
    void puppetListNeedsPermissionLevelTwoAndReportsAnEmptyRoster() {
        server = Host.start(world);
        ServerPlayer dev = server.login("Dev");
        ServerPlayer guest = server.login("Guest");

        // Per the test name, the command needs permission level two: Guest's run returns 0 and
        // produces no message mentioning Puppets.
        assertEquals(0, server.runCommand(guest, "mechamaruadditions puppets list Dev"));
        assertTrue(guest.standinMessages.stream().noneMatch(m -> m.getString().contains("Puppets")));

        // Cleared first so that index 0 is the command's reply and not an earlier message.
        dev.standinMessages.clear();
        server.runCommand(dev, "mechamaruadditions puppets list Dev");
        // No puppet was placed, so the roster for Dev is empty and the reply is exactly this
        // sentence.
        assertEquals("No Puppets are currently tracked for Dev.", dev.standinMessages.get(0).getString());
    }
}
