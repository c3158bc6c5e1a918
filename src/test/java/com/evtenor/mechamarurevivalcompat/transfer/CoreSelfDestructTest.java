/*
 * Drives the Transfer self-destruct through the Game harness. armed() transfers Dev into a placed
 * puppet, then casts again with ChantNumber 3 to start the windup. Each test then advances ticks
 * and checks what the detonation did. The first test checks that Dev is held in place, the return
 * to the body, the removal of the puppet and the damage falloff on other players. The other two
 * cover block breaking under WorldDestruction and the cancel when the form ends mid-windup.
 */
package com.evtenor.mechamarurevivalcompat.transfer;

import static com.evtenor.mechamarurevivalcompat.Game.cast;
import static com.evtenor.mechamarurevivalcompat.Game.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.PuppetSelfDestructHandler;
import com.evtenor.mechamarurevivalcompat.network.DetonationCinematicPacket;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.network.CursedfateModVariables;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreSelfDestructTest {
    @TempDir
    Path world;

    /** Dev controls a puppet standing at 8.5, 64, 0.5 and casts Transfer with a triple chant. */
    private static ServerPlayer armed(Game game) {
        ServerPlayer dev = game.login("Dev", true);
        game.place(dev, new BlockPos(8, 63, 0));
        // The first Transfer cast only moves Dev into the puppet; the second one, made with
        // ChantNumber 3, arms the self-destruct.
        cast(dev, 44);
        Game.vars(dev).ChantNumber = 3.0D;
        // Clearing the recorded packets leaves cinematics() with only what the arming cast and the
        // later ticks send.
        dev.f_8906_.f_9742_.standinSent.clear();
        cast(dev, 44);
        return dev;
    }

    private static List<Integer> cinematics(ServerPlayer player) {
        // Send order is kept, so [240, 0] means a 240-tick windup packet followed by a cancelling
        // one carrying 0.
        return sent(player, DetonationCinematicPacket.class).stream().map(p -> (Integer) Game.field(p, "windupTicks")).toList();
    }

    @Test
    void theTripleChantCastWindsUpHeldInPlaceThenDetonatesTheLeftPuppetAroundIt() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = armed(game);
            ServerPlayer near = game.login("Near", false);
            ServerPlayer far = game.login("Far", false);
            // 200 tenths is 20 damage at point blank.
            game.settings(Map.of("selfDestructDamageTenths", 200));
            // Near stands 6.5 blocks along z from the puppet at z 0.5, and Far 13.5, just past the
            // 13-block reach.
            near.m_8999_(near.m_284548_(), 8.5D, 64.6D, 7.0D, 0.0F, 0.0F);
            far.m_8999_(far.m_284548_(), 8.5D, 64.6D, 14.0D, 0.0F, 0.0F);

            assertEquals(List.of(240), cinematics(dev));
            assertEquals(0.0D, Game.vars(dev).ChantNumber);
            // A 5-point hit during the windup leaves Dev at full health.
            near.f_8941_.standinAttack(dev, 5.0F);
            assertEquals(20.0F, dev.m_21223_());
            // Dev is moved away, yet after 239 ticks still sits on the puppet's spot, because the
            // windup pins the position.
            dev.m_8999_(dev.m_284548_(), 20.5D, 64.0D, 20.5D, 0.0F, 0.0F);
            game.tick(239);
            assertEquals(new Vec3(8.5D, 64.0D, 0.5D), dev.m_20182_());
            assertTrue(Game.vars(dev).InMechamaruForm);

            // The 240th tick detonates: Dev is back at the body, the puppet entity is gone and its
            // selection entry is marked destroyed.
            game.tick(1);
            assertFalse(Game.vars(dev).InMechamaruForm);
            assertEquals(new Vec3(0.5D, 64.0D, 0.5D), dev.m_20182_());
            assertTrue(Puppets.all(dev.m_284548_(), UltimateMechamaruEntity.class).isEmpty());
            assertTrue(PuppetTracker.selectionEntries(dev).get(0).destroyed());
            // 20 point-blank damage falls off as (1 - 6.5/13)^1.35 at 6.5 blocks; nothing past 13.
            assertEquals(20.0F - 20.0F * (float) Math.pow(0.5D, 1.35D), near.m_21223_(), 0.001F);
            assertEquals(20.0F, far.m_21223_());
        }
    }

    @Test
    void withWorldDestructionOnTheDetonationBreaksTheBlocksAroundIt() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = armed(game);
            // WorldDestruction is a level-wide map variable; with it on, the block under the
            // puppet at 8, 63, 0 must be gone after the full 240 ticks.
            CursedfateModVariables.MapVariables.get(dev.m_284548_()).WorldDestruction = true;
            game.tick(240);
            assertTrue(dev.m_284548_().m_8055_(new BlockPos(8, 63, 0)).m_60795_());
        }
    }

    @Test
    void leavingTheFormDuringTheWindupCancelsIt() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = armed(game);
            game.tick(10);
            // The target mod ends the form on its own.
            Game.vars(dev).InMechamaruForm = false;
            // The next tick notices the form ended, sends a 0-tick cinematic and disarms; 240
            // ticks later the puppet's entry is still not destroyed, so no detonation followed.
            game.tick(1);
            assertEquals(List.of(240, 0), cinematics(dev));
            assertFalse(PuppetSelfDestructHandler.isArmed(dev));
            game.tick(240);
            assertFalse(PuppetTracker.selectionEntries(dev).get(0).destroyed());
        }
    }
}
