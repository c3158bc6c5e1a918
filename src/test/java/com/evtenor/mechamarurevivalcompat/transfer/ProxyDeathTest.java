/*
 * Covers what happens to Dev's real body and to the controlled puppet in four cases: the puppet is
 * killed, the parked body is killed, Dev logs out and back in, or Dev changes dimension. Each test
 * builds its world through the Game harness and transfers with ability 44. It then inspects Dev's
 * position and form flag, the parked PlayerCloneEntity and the PuppetTracker selection entries.
 */
package com.evtenor.mechamarurevivalcompat.transfer;

import static com.evtenor.mechamarurevivalcompat.Game.cast;
import static com.evtenor.mechamarurevivalcompat.Game.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetStatePacket;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetSelectionEntry;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModItems;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyDeathTest {
    /**
     * Dev logs in here and the body is parked here during the form, and every return to the body
     * lands on this spot.
     */
    private static final Vec3 BODY = new Vec3(0.5D, 64.0D, 0.5D);

    @TempDir
    Path world;

    @Test
    void aLethalHitInFormRestoresTheBodyAndTheNetherPuppetFallsWhereItStood() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            ServerPlayer guest = game.login("Guest", false);
            // With traceCompassDrops on, the fallen puppet's drops are expected to include
            // Items.f_42522_ next to the puppet item and its upgrade.
            game.settings(Map.of("traceCompassDrops", true));
            ServerLevel nether = game.server.m_129880_(Level.f_46429_);
            dev.m_8999_(nether, 20.5D, 64.0D, 20.5D, 0.0F, 0.0F);
            UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(10, 63, 10));
            // Using the upgrade item on the puppet fits it, so the drill upgrade must come back
            // among the drops.
            dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE.get()));
            dev.f_8941_.standinInteract(puppet, InteractionHand.MAIN_HAND);
            // Dev returns to the overworld and is set to 13 health, then Transfer reaches the
            // puppet left in the Nether.
            dev.m_8999_(game.server.m_129783_(), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
            dev.m_21153_(13.0F);
            cast(dev, 44);
            guest.m_8999_(nether, 12.5D, 64.0D, 10.5D, 0.0F, 0.0F);

            // 1000 damage is far beyond lethal for the puppet form.
            guest.f_8941_.standinAttack(dev, 1000.0F);

            // Dev survives with the 13 health set before the cast and is back at BODY, and no
            // parked clone is left in the overworld.
            assertTrue(dev.m_6084_());
            assertFalse(Game.vars(dev).InMechamaruForm);
            assertEquals(BODY, dev.m_20182_());
            assertEquals(13.0F, dev.m_21223_());
            assertNull(Puppets.clone(game.server.m_129783_()));
            PuppetSelectionEntry fallen = PuppetTracker.selectionEntries(dev).get(0);
            assertTrue(fallen.destroyed());
            // The entry records where the puppet fell, in the Nether at x 10.5, not where Dev's
            // body is.
            assertEquals("minecraft:the_nether", fallen.dimension());
            assertEquals(10.5D, fallen.x());
            List<Item> drops = Puppets.all(nether, ItemEntity.class).stream().map(e -> e.m_32055_().m_41720_()).toList();
            // The failure message prints the actual drop list.
            assertTrue(drops.containsAll(List.of(CursedfateModItems.MECHAMARU_ITEM.get(), Items.f_42522_,
                    MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE.get())), drops.toString());
        }
    }

    @Test
    void aLethalHitOnTheParkedBodyReturnsThePlayerWhoThenDies() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            ServerPlayer guest = game.login("Guest", false);
            game.place(dev, new BlockPos(8, 63, 0));
            cast(dev, 44);
            // While Dev is in the form, the parked body is the only PlayerCloneEntity in the
            // level.
            PlayerCloneEntity body = Puppets.clone(dev.m_284548_());

            // Killing the clone pulls Dev out of the form to BODY and then kills Dev; the clone is
            // removed and the puppet is put back, so exactly one UltimateMechamaruEntity remains.
            guest.f_8941_.standinAttack(body, 1000.0F);

            assertFalse(Game.vars(dev).InMechamaruForm);
            assertEquals(BODY, dev.m_20182_());
            assertTrue(body.m_213877_());
            assertFalse(dev.m_6084_());
            assertEquals(1, Puppets.all(dev.m_284548_(), UltimateMechamaruEntity.class).size());
        }
    }

    @Test
    void loggingOutInFormLeavesFromTheBodyAndTheNextLoginResumesThePuppet() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(8, 63, 0));
            Vec3 spot = puppet.m_20182_();
            cast(dev, 44);

            // Logout ends the form from the body side and puts the puppet entity back at the exact
            // spot it had before the cast.
            game.server.logout(dev);
            assertFalse(Game.vars(dev).InMechamaruForm);
            assertEquals(BODY, dev.m_20182_());
            ServerLevel level = game.server.m_129783_();
            assertEquals(spot, Puppets.all(level, UltimateMechamaruEntity.class).get(0).m_20182_());

            // The new login resumes control: Dev appears on the puppet's spot, the puppet entity
            // is taken out again and a clone is parked at BODY.
            dev = game.server.login("Dev");
            assertTrue(Game.vars(dev).InMechamaruForm);
            assertEquals(spot, dev.m_20182_());
            assertTrue(Puppets.all(level, UltimateMechamaruEntity.class).isEmpty());
            assertEquals(BODY, Puppets.clone(level).m_20182_());
        }
    }

    @Test
    void changingDimensionAndLeavingTheEndKeepTheControlledBody() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(8, 63, 0));
            cast(dev, 44);
            String controlled = PuppetTracker.controlledPuppetUuid(dev);
            assertEquals(puppet.m_20149_(), controlled);

            // Cleared so the first ControlledPuppetStatePacket read below comes from the move to
            // the End.
            dev.f_8906_.f_9742_.standinSent.clear();
            // Moving to the End keeps the form and resends the same puppet UUID, with
            // DimensionMechamaruID now naming the End.
            dev.m_8999_(game.server.m_129880_(Level.f_46430_), 100.5D, 50.0D, 0.5D, 0.0F, 0.0F);
            assertTrue(Game.vars(dev).InMechamaruForm);
            assertEquals("minecraft:the_end", Game.vars(dev).DimensionMechamaruID);
            assertEquals(controlled, Game.field(sent(dev, ControlledPuppetStatePacket.class).get(0), "puppetUuid"));

            // Leaving the End hands back a new ServerPlayer object, so the remaining checks read
            // from back, not dev.
            ServerPlayer back = game.server.standinLeaveEnd(dev);
            assertTrue(Game.vars(back).InMechamaruForm);
            assertEquals(controlled, PuppetTracker.controlledPuppetUuid(back));
            // After the return both the player variable and the selection entry name the
            // overworld, and the entry is not marked destroyed.
            assertEquals("minecraft:overworld", Game.vars(back).DimensionMechamaruID);
            PuppetSelectionEntry row = PuppetTracker.selectionEntries(back).get(0);
            assertEquals("minecraft:overworld", row.dimension());
            assertFalse(row.destroyed());
        }
    }
}
