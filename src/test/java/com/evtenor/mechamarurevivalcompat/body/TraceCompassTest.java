/*
 * Tests the trace compass that drops when Dev dies while controlling a puppet.
 * proxyDeathWithTraces sets up that death and returns the one named item lying near the puppet.
 * hold puts that item's stack in Dev's main hand, and read uses the held item and returns the
 * newest action-bar line. One test checks where the compass points, what it reports for distance
 * and level, and its tooltip keys. The other checks that it leaves a chest and expires after its
 * lifetime, even across an entity reload.
 */
package com.evtenor.mechamarurevivalcompat.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraceCompassTest {
    @TempDir
    Path world;
    private Game game;
    private ServerPlayer dev;

    @AfterEach
    void stop() {
        game.close();
    }

    /** Dev controls a puppet at 3.5, 64, 3.5 (the body is parked at 0.5, 64, 0.5) and dies in it; returns the trace left there. */
    private ItemEntity proxyDeathWithTraces() {
        game = new Game(world);
        dev = game.login("Dev", true);
        ServerPlayer eve = game.login("Eve", false);
        game.settings(Map.of("traceCompassDrops", true));
        Bodies.enterPuppet(game, dev, new BlockPos(3, 63, 3));
        // Eve's 1000-point hit is the killing blow on Dev while Dev is inside the puppet.
        eve.f_8941_.standinAttack(dev, 1000.0F);
        // Only items that have a custom name, within one block of the puppet's block at 3, 64, 3,
        // are counted, and exactly one trace must be there.
        List<ItemEntity> traces = dev.m_284548_().m_6443_(ItemEntity.class, new AABB(new BlockPos(3, 64, 3)).m_82400_(1.0D),
                item -> item.m_32055_().standinCustomName() != null);
        assertEquals(1, traces.size());
        return traces.get(0);
    }

    private ItemStack hold(ItemEntity trace) {
        ItemStack held = trace.m_32055_().m_41777_();
        dev.m_21008_(InteractionHand.MAIN_HAND, held);
        return held;
    }

    private String read() {
        dev.f_8941_.standinUseItem(InteractionHand.MAIN_HAND);
        // Only the last action-bar line is returned, so earlier messages from the same test do not
        // affect the result.
        return dev.standinActionBar.get(dev.standinActionBar.size() - 1).getString();
    }

    @Test
    void theProxyDeathLeavesACompassThatPointsAtTheParkedBody() throws IOException {
        ItemEntity trace = proxyDeathWithTraces();
        assertEquals("Severed Signal Compass", trace.m_32055_().standinCustomName().getString());
        CompoundTag lodestone = trace.m_32055_().m_41783_().m_128469_("LodestonePos");
        // The lodestone target is the parked body's block: 0.5, 64, 0.5 floors to 0, 64, 0.
        assertEquals(List.of(0, 64, 0), List.of(lodestone.m_128451_("X"), lodestone.m_128451_("Y"), lodestone.m_128451_("Z")));

        ItemStack held = hold(trace);
        dev.m_6034_(300.5D, 64.0D, 0.5D);
        // Dev is 300 blocks east of the body along x, so the signal points west, and 300 falls in
        // the 250-500 bucket.
        assertEquals("signal: W, 250-500 blocks away", read());
        dev.m_8999_(game.server.m_129880_(Level.f_46429_), 0.5D, 70.0D, 0.5D, 0.0F, 0.0F);
        // In another level the compass names only the level the body is in, with no direction or
        // distance.
        assertEquals("signal: Overworld", read());

        List<String> tooltip = held.standinTooltip(dev, null).stream().map(Component::getString).toList();
        String lang;
        try (InputStream in = getClass().getResourceAsStream("/assets/mechamaru_additions/lang/en_us.json")) {
            lang = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The tooltip holds raw translation keys here, so each key must appear in the tooltip and
        // also be defined in the bundled English lang file.
        for (String key : List.of("tooltip.mechamaru_additions.trace_compass.use", "tooltip.mechamaru_additions.trace_compass.expire")) {
            assertTrue(tooltip.contains(key));
            assertTrue(lang.contains("\"" + key + "\""));
        }
    }

    @Test
    void theCompassFadesAfterItsLifetimeAndNeverStaysInAContainer() {
        ItemEntity trace = proxyDeathWithTraces();
        ItemStack held = hold(trace);
        AbstractContainerMenu chest = dev.f_8941_.standinOpenChest(27);
        chest.f_38839_.get(0).m_5852_(trace.m_32055_().m_41777_());
        game.tick(5);
        // Five ticks are enough for the compass to be cleared from the chest slot.
        assertTrue(chest.f_38839_.get(0).m_7993_().m_41619_());
        dev.f_8941_.standinCloseMenu();

        // Its chunk reloads 200 ticks into the 300-tick (15 s) lifetime: the rest still counts from the kept age.
        game.tick(195);
        // After 5 + 195 ticks, the trace is reloaded 200 ticks into its life.
        ItemEntity reloaded = (ItemEntity) dev.m_20194_().m_129783_().standinReloadEntity(trace);
        game.tick(1);
        // At 201 ticks neither the reloaded entity nor the held stack has expired yet.
        assertFalse(reloaded.m_213877_());
        assertFalse(held.m_41619_());
        // 110 more ticks bring the total to 311, past the 300-tick lifetime, so the dropped entity
        // and the stack in Dev's hand are both gone.
        game.tick(110);
        assertTrue(reloaded.m_213877_());
        assertTrue(held.m_41619_());
    }
}
