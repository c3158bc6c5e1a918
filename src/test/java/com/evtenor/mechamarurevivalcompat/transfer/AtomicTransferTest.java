/*
 * Tests the Transfer cast, fired through Game.cast with slot 44, which moves the player into a
 * puppet and parks the body as a PlayerCloneEntity. The tests cover: one puppet in another
 * dimension; several puppets, where a selection screen opens and a choice counts only inside a
 * time window; refusals and the chat list for a vanilla client; swapping puppets while in form;
 * the three ways back; an unloaded puppet that is retried, then given up; and taking a puppet the
 * player looks at. Each test opens its own Game in try-with-resources, and all state is read from
 * Game.vars, sent packets and level entities.
 */
package com.evtenor.mechamarurevivalcompat.transfer;

import static com.evtenor.mechamarurevivalcompat.Game.cast;
import static com.evtenor.mechamarurevivalcompat.Game.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetStatePacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.MechamaruControlPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenPuppetSelectionPacket;
import com.evtenor.mechamarurevivalcompat.network.SelectPuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.ShiftTransferIntentPacket;
import com.evtenor.mechamarurevivalcompat.network.TransferLookedPuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.TransferVisualsPacket;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetSelectionEntry;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.network.CursedfateModVariables;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtomicTransferTest {
    @TempDir
    Path world;

    @Test
    void castWithOnePuppetParksTheBodyAndTakesThePuppetsPlaceInAnotherDimension() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            ServerLevel overworld = dev.m_284548_();
            ServerLevel nether = game.server.m_129880_(Level.f_46429_);
            // Dev goes to the nether so the puppet is placed there, then returns to the overworld
            // spot where the body is later expected.
            dev.m_8999_(nether, 20.5D, 64.0D, 20.5D, 45.0F, 0.0F);
            UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(10, 63, 10));
            dev.m_8999_(overworld, 0.5D, 64.0D, 0.5D, 30.0F, 10.0F);
            CursedfateModVariables.PlayerVariables vars = Game.vars(dev);
            double energy = vars.CursedEnegry;

            // A cancelled event means the cast was handled here.
            assertTrue(cast(dev, 44).isCancelled());

            assertEquals(nether, dev.m_284548_());
            assertEquals(puppet.m_20182_(), dev.m_20182_());
            assertEquals(Mth.m_14177_(puppet.m_146908_()), dev.m_146908_());
            assertTrue(puppet.m_213877_());
            PlayerCloneEntity body = Puppets.clone(overworld);
            assertEquals(new Vec3(0.5D, 64.0D, 0.5D), body.m_20182_());
            assertEquals(dev.m_20148_(), body.m_21805_());
            assertTrue(vars.InMechamaruForm);
            // The transfer costs exactly 50 cursed energy.
            assertEquals(energy - 50.0D, vars.CursedEnegry);
            assertTrue((Boolean) Game.field(sent(dev, ControlledPuppetStatePacket.class).get(0), "controlling"));
            assertFalse(sent(dev, ControlledPuppetVisualPacket.class).isEmpty() || sent(dev, TransferVisualsPacket.class).isEmpty());
        }
    }

    @Test
    void castWithSeveralPuppetsOpensTheSelectionAndTheChoiceCountsOnlyWithinTheAuthorization() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            game.place(dev, new BlockPos(4, 63, 0));
            UltimateMechamaruEntity second = game.place(dev, new BlockPos(-4, 63, 0));

            cast(dev, 44);
            // The target mod ends the cast; only the authorization is left.
            Game.vars(dev).AbilityToCast = 0.0D;
            // Two puppets means no direct transfer: a selection with both entries is sent.
            assertEquals(2, ((List<?>) Game.field(sent(dev, OpenPuppetSelectionPacket.class).get(0), "entries")).size());
            // After 201 ticks the choice comes too late and counts for nothing.
            game.tick(201);
            NetworkHandler.getChannel().sendToServer(new SelectPuppetPacket(second.m_20149_()));
            game.tick(1);
            assertFalse(Game.vars(dev).InMechamaruForm);

            cast(dev, 44);
            Game.vars(dev).AbilityToCast = 0.0D;
            // Twenty ticks into a fresh cast the same choice is inside the window and is taken.
            game.tick(20);
            NetworkHandler.getChannel().sendToServer(new SelectPuppetPacket(second.m_20149_()));
            game.tick(1);
            assertTrue(Game.vars(dev).InMechamaruForm);
            // Puppet placed at (-4, 63, 0); the player stands at its centre, one block up: (-3.5,
            // 64.0, 0.5).
            assertEquals(new Vec3(-3.5D, 64.0D, 0.5D), dev.m_20182_());
        }
    }

    @Test
    void castIsRefusedWithoutTheTechniqueOrAPuppetAndAVanillaClientGetsTheListInChat() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            ServerPlayer guest = game.login("Guest", false);

            // Guest lacks the technique, so the cast is refused with a message before any puppet
            // check.
            assertTrue(cast(guest, 44).isCancelled());
            assertEquals(List.of("Puppet Manipulation required."), Game.told(guest));
            cast(dev, 44);
            assertEquals(List.of("You need a Puppet first."), Game.told(dev));

            // Cleared so that told holds only this cast's lines.
            dev.standinMessages.clear();
            game.place(dev, new BlockPos(4, 63, 0));
            game.place(dev, new BlockPos(-4, 63, 0));
            dev.f_8906_.f_9742_.standinModdedClient = false;
            cast(dev, 44);
            // Each puppet sits 4 blocks from Dev along x, hence "4 blocks" for both slots.
            assertEquals(List.of("Choose a Puppet with /mechamaruadditions puppets select <slot>, then use Transfer again.",
                    "1. Puppet 1 - 4 blocks", "2. Puppet 2 - 4 blocks"), Game.told(dev));
        }
    }

    @Test
    void inFormASecondPuppetIsTakenAndAnIdlePuppetStaysBehindAsTheOneJustLeft() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            UltimateMechamaruEntity first = game.place(dev, new BlockPos(4, 63, 0));
            cast(dev, 44);
            UltimateMechamaruEntity second = game.place(dev, new BlockPos(-4, 63, 8));
            // Energy is refilled so the second cast can pay.
            Game.vars(dev).CursedEnegry = 100.0D;

            cast(dev, 44);
            // The selection packet is checked after a few ticks rather than at once.
            game.tick(3);
            assertFalse(sent(dev, OpenPuppetSelectionPacket.class).isEmpty());
            NetworkHandler.getChannel().sendToServer(new SelectPuppetPacket(second.m_20149_()));
            game.tick(1);

            assertEquals(second.m_20182_(), dev.m_20182_());
            assertTrue(second.m_213877_());
            UltimateMechamaruEntity idle = Puppets.all(dev.m_284548_(), UltimateMechamaruEntity.class).get(0);
            // The puppet just left reappears idle at first's position and keeps the name "Puppet
            // 1", not marked destroyed.
            assertEquals(first.m_20182_(), idle.m_20182_());
            PuppetSelectionEntry left = PuppetTracker.selectionEntries(dev).stream()
                    .filter(e -> e.uuid().equals(idle.m_20149_())).findFirst().orElseThrow();
            assertEquals("Puppet 1", left.name());
            assertFalse(left.destroyed());
        }
    }

    @Test
    void sneakCastControlPacketAndShiftIntentEachReturnToTheParkedBody() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            game.place(dev, new BlockPos(4, 63, 0));
            // The three rounds are: way 0, a sneaking cast; way 1, a MechamaruControlPacket(1);
            // way 2, a ShiftTransferIntentPacket. Position and energy are reset before each round.
            for (int way = 0; way < 3; way++) {
                dev.m_8999_(dev.m_284548_(), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
                Game.vars(dev).CursedEnegry = 100.0D;
                cast(dev, 44);
                assertTrue(Game.vars(dev).InMechamaruForm);
                Vec3 puppetSpot = dev.m_20182_();
                if (way == 0) {
                    dev.m_20260_(true);
                    cast(dev, 44);
                    dev.m_20260_(false);
                } else {
                    // Game.ready prepares slot 44 without casting, so only the packet triggers the
                    // return.
                    Game.ready(dev, 44);
                    NetworkHandler.getChannel().sendToServer(way == 1 ? new MechamaruControlPacket(1) : new ShiftTransferIntentPacket());
                    game.tick(1);
                }
                assertFalse(Game.vars(dev).InMechamaruForm, "way " + way);
                assertEquals(new Vec3(0.5D, 64.0D, 0.5D), dev.m_20182_());
                assertNull(Puppets.clone(dev.m_284548_()));
                List<UltimateMechamaruEntity> idle = Puppets.all(dev.m_284548_(), UltimateMechamaruEntity.class);
                assertEquals(1, idle.size());
                // The idle puppet is left where the player stood in it.
                assertEquals(puppetSpot, idle.get(0).m_20182_());
                // Ten ticks between rounds keep one return from running into the next cast.
                game.tick(10);
            }
        }
    }

    @Test
    void anUnloadedPuppetIsLoadedAndRetriedThenGivenUpAfterTwentyFourTries() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            ServerLevel level = dev.m_284548_();
            UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(300, 63, 0));
            level.standinDropEntity(puppet);

            cast(dev, 44);
            // The first chunk ticket is at chunk column 18, since 300 >> 4 = 18, so the cast asked
            // for the puppet's chunk to load.
            assertEquals(18, level.m_7726_().standinTickets.get(0).pos().f_45578_);
            game.tick(12);
            assertFalse(Game.vars(dev).InMechamaruForm);
            // The puppet is added back mid-retry, and a later try within 6 ticks takes it.
            level.m_7967_(puppet);
            game.tick(6);
            assertTrue(Game.vars(dev).InMechamaruForm);

            dev.m_20260_(true);
            cast(dev, 44);
            dev.m_20260_(false);
            UltimateMechamaruEntity idle = Puppets.all(level, UltimateMechamaruEntity.class).get(0);
            // The idle puppet is dropped again so every retry on the next cast misses it.
            level.standinDropEntity(idle);
            dev.f_8906_.f_9742_.standinSent.clear();
            game.tick(10);
            Game.vars(dev).CursedEnegry = 100.0D;
            cast(dev, 44);
            // 24 * 5 ticks covers the twenty-four tries, five ticks apart, that the test name
            // counts; no selection screen has been sent yet.
            game.tick(24 * 5);
            assertTrue(sent(dev, OpenPuppetSelectionPacket.class).isEmpty());
            game.tick(10);
            assertFalse(Game.vars(dev).InMechamaruForm);
            // After giving up, one selection screen is sent and the lost puppet's entry is marked
            // destroyed.
            assertEquals(1, sent(dev, OpenPuppetSelectionPacket.class).size());
            assertTrue(PuppetTracker.selectionEntries(dev).get(0).destroyed());
        }
    }

    @Test
    void aLookedAtPuppetIsTakenOnlyWhenItIsOwnAndTracked() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            ServerPlayer guest = game.login("Guest", true);
            UltimateMechamaruEntity guests = game.place(guest, new BlockPos(-4, 63, 0));
            UltimateMechamaruEntity own = game.place(dev, new BlockPos(4, 63, 0));

            Game.ready(dev, 44);
            // Guest's puppet is refused, although Guest is also a modded player; it stays in the
            // level.
            NetworkHandler.getChannel().sendToServer(new TransferLookedPuppetPacket(guests.m_19879_()));
            game.tick(1);
            assertFalse(Game.vars(dev).InMechamaruForm);
            assertFalse(guests.m_213877_());

            // Own, tracked puppet, sent by its m_19879_ id, is taken at once.
            NetworkHandler.getChannel().sendToServer(new TransferLookedPuppetPacket(own.m_19879_()));
            game.tick(1);
            assertTrue(Game.vars(dev).InMechamaruForm);
            assertEquals(own.m_20182_(), dev.m_20182_());
        }
    }
}
