/*
 * Tests the abilities 45 to 49 that the Drill, Scout and Reinforced upgrades put in place of the
 * base abilities while Dev is in the form. Every test calls inForm first: it builds a fresh Game,
 * fits the upgrade, transfers, fixes Dev's position and clears the packet log. It also fills the
 * fields that all the helpers read. cast() goes either through Game.cast for a tap or through the
 * held-ability injector. It reports whether the base ability was cancelled, which is how a test
 * tells that the variant took over. Results are read from health, velocity, blocks, effects and
 * the packets sent to Dev.
 */
package com.evtenor.mechamarurevivalcompat.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.Merged;
import com.evtenor.mechamarurevivalcompat.client.ScoutEnergyHud;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.mixin.AbilityReturnDescrisionProcedureMixin;
import com.evtenor.mechamarurevivalcompat.mixin.AbilityTicks4ProcedureMixin;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OreHighlightPacket;
import com.evtenor.mechamarurevivalcompat.network.ScoutEnergyPacket;
import com.evtenor.mechamarurevivalcompat.network.ScoutFlightInputPacket;
import com.evtenor.mechamarurevivalcompat.network.SelectPuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.VariantHudPacket;

import cursedfate.entity.UltimateMechamaruEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.Client;

class PuppetVariantAbilityTest {
    @TempDir
    Path world;
    /**
     * Set by inForm and shared by the helpers; stop() closes the game after each test.
     */
    private Game game;
    private ServerPlayer dev;
    private ServerLevel level;

    @AfterEach
    void stop() {
        // Only the flight test connects the client, and disconnecting first keeps that connection
        // from reaching the next test.
        if (Client.isConnected()) Client.disconnect();
        // game stays null if the Game constructor threw.
        if (game != null) game.close();
    }

    /** Dev places a puppet, gives it the variant's upgrade and transfers into it; Dev then stands at (0, 64, 3) facing south (+z). */
    private void inForm(PuppetVariant variant) throws Exception {
        game = new Game(world);
        dev = game.login("Dev", true);
        level = dev.m_284548_();
        UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(0, 63, 3));
        // STANDARD gets no upgrade; any variant other than DRILL and SCOUT takes the default
        // branch and gets the Reinforced upgrade.
        if (variant != PuppetVariant.STANDARD) {
            dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(switch (variant) {
                case DRILL -> MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE.get();
                case SCOUT -> MechamaruAdditionsItems.SCOUT_PUPPET_UPGRADE.get();
                default -> MechamaruAdditionsItems.REINFORCED_PUPPET_UPGRADE.get();
            }));
            dev.f_8941_.standinInteract(puppet, InteractionHand.MAIN_HAND);
            // The hand is emptied afterwards, so the built-in pickaxe test starts bare-handed and
            // other tests hand over items themselves.
            dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
        // The Transfer cast must come back cancelled and must set the form flag, or the rest of
        // the test would run outside the form.
        assertTrue(cast(44, false));
        assertTrue(Game.vars(dev).InMechamaruForm);
        // After eight ticks Dev is placed at 0.5, 64, 3.5 with yaw 0, so targets at larger z lie
        // straight ahead, and the log is cleared so later reads see only this test's packets.
        game.tick(8);
        dev.m_7678_(0.5D, 64.0D, 3.5D, 0.0F, 0.0F);
        dev.f_8906_.f_9742_.standinSent.clear();
    }

    /** Casts the ability as the target mod's procedure would, through the injector; true when the base ability is cancelled. */
    private boolean cast(int ability, boolean held) {
        // A tap goes through Game.cast, whose result carries the cancellation.
        if (!held) return Game.cast(dev, ability).isCancelled();
        // A held cast readies the ability, then calls the held-ability injector directly with the
        // level, Dev's position and a cancellable CallbackInfo.
        Game.ready(dev, ability);
        CallbackInfo ci = new CallbackInfo("execute", true);
        Merged.inject(AbilityTicks4ProcedureMixin.class, "mechamaruAdditions$replaceHeldPuppetVariantAbilities", null,
                dev.m_9236_(), dev.m_20185_(), dev.m_20186_(), dev.m_20189_(), dev, ci);
        return ci.isCancelled();
    }

    /** Holds the held ability for the given number of game ticks. */
    private void hold(int ability, int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            // Every held tick must be taken over; a single tick where the base ability runs fails
            // the test there.
            assertTrue(cast(ability, true));
            game.tick(1);
        }
    }

    private String lastHudStyle() throws Exception {
        List<VariantHudPacket> huds = Game.sent(dev, VariantHudPacket.class);
        // Reads the newest VariantHudPacket; if none was sent since inForm cleared the log,
        // get(-1) throws IndexOutOfBoundsException.
        return Game.field(huds.get(huds.size() - 1), "style");
    }

    /**
     * Both ranges are inclusive and z is fixed, so wall(-1, 1, 64, 66, 6, ...) sets a 3 by 3 face
     * of 9 blocks.
     */
    private void wall(int fromX, int toX, int fromY, int toY, int z, Block block) {
        for (int x = fromX; x <= toX; x++) {
            for (int y = fromY; y <= toY; y++) {
                level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
            }
        }
    }

    private ServerPlayer target(double z) {
        ServerPlayer guest = game.login("Guest", false);
        // Guests stand on the x 0.5 line, straight ahead of Dev along +z.
        guest.m_7678_(0.5D, 64.0D, z, 0.0F, 0.0F);
        return guest;
    }

    @Test
    void aStandardPuppetLeavesTheBaseAbilityToRun() throws Exception {
        inForm(PuppetVariant.STANDARD);
        // With no upgrade, neither a tap of 45 nor a held 48 cancels the base ability.
        assertFalse(cast(45, false));
        assertFalse(cast(48, true));
    }

    /** The Innate menu's description line for the bound ability, as the description procedure's injector gives it. */
    private String description(int ability, int line) throws Exception {
        // Menu and AbilityToBind select the entry; the line number is passed as a double and the
        // injector's return value is the text shown.
        Game.vars(dev).Menu = "Innate";
        Game.vars(dev).AbilityToBind = ability;
        CallbackInfoReturnable<String> cir = new CallbackInfoReturnable<>("execute", true);
        Merged.inject(AbilityReturnDescrisionProcedureMixin.class, "mechamaruAdditions$transferDescription", null, dev, (double) line, cir);
        return cir.getReturnValue();
    }

    @Test
    void theDescriptionsGiveTheVariantsTextsAndTheTransfers() throws Exception {
        inForm(PuppetVariant.DRILL);
        // The Drill texts replace those of 45 and 49, while Transfer's own description still comes
        // through for 44.
        assertEquals("\u00a77Miner's Pickaxe\u00a7r: Toggle 3x3 pickaxe mining.", description(45, 1));
        assertEquals("Adds +1 Fortune on top of the held pickaxe.", description(49, 2));
        assertEquals("\u00a7bTransfer\u00a7r: 1 opens the Mechamaru Monitor.", description(44, 1));
    }

    @Test
    void minersPickaxeBreaksTheThreeByThreeUnlessMiningDestructionIsOff() throws Exception {
        inForm(PuppetVariant.DRILL);
        wall(-1, 1, 64, 66, 6, Blocks.STANDIN_STONE);
        // Tapping 45 turns the mode on; breaking the centre of the 9-block face takes all 9,
        // leaving only the floor that standinBlocks counts.
        assertTrue(cast(45, false));
        assertEquals("drill", lastHudStyle());
        dev.f_8941_.standinBreakBlock(new BlockPos(0, 65, 6));
        assertEquals(1, level.standinBlocks().size(), "only the floor is left");

        wall(-1, 1, 64, 66, 6, Blocks.STANDIN_STONE);
        // With drillMiningDestruction off, the rebuilt face plus the floor makes 10 blocks, and
        // breaking the centre alone leaves 9.
        game.settings(Map.of("drillMiningDestruction", false));
        dev.f_8941_.standinBreakBlock(new BlockPos(0, 65, 6));
        assertEquals(9, level.standinBlocks().size());
    }

    @Test
    void tunnelRoutineDigsFourBlocksAheadThreeWideAndHigh() throws Exception {
        inForm(PuppetVariant.DRILL);
        // Fills z 4 to 8, x -2 to 2 and y 64 to 67, which is 5 by 4 by 5 or 100 blocks, one layer
        // past the dig at the sides, the top and the far end.
        for (int z = 4; z <= 8; z++) wall(-2, 2, 64, 67, z, Blocks.STANDIN_STONE);
        assertTrue(cast(46, false));
        for (int z = 4; z <= 8; z++) {
            for (int x = -2; x <= 2; x++) {
                for (int y = 64; y <= 67; y++) {
                    // Only z 4 to 7, x -1 to 1 and y 64 to 66 must be air: 4 deep, 3 wide and 3
                    // high, 36 blocks; the message names any wrong cell.
                    boolean dug = z <= 7 && Math.abs(x) <= 1 && y <= 66;
                    assertEquals(dug, level.m_8055_(new BlockPos(x, y, z)).m_60795_(), x + " " + y + " " + z);
                }
            }
        }
    }

    @Test
    void grappleAnchorPullsTowardTheBlockLookedAt() throws Exception {
        inForm(PuppetVariant.DRILL);
        // A single block at 0, 65, 13, about 9.5 blocks ahead, is the hook point; f_19789_ starts
        // at 6 so the test can see the pull reset it.
        wall(0, 0, 65, 65, 13, Blocks.STANDIN_STONE);
        dev.f_19789_ = 6.0F;
        assertTrue(cast(47, false));
        game.tick(1);
        // One tick later the speed is exactly 1.5 and more than 1.4 of it is along +z, so the pull
        // points almost straight at the hook.
        assertEquals(1.5D, dev.m_20184_().m_82553_(), 1.0E-9);
        assertTrue(dev.m_20184_().f_82481_ > 1.4D, "toward the hook");
        assertEquals(0.0F, dev.f_19789_);
        assertEquals("grapple", lastHudStyle());
    }

    @Test
    void orePingSendsTheOresWithinTheLatticeRange() throws Exception {
        inForm(PuppetVariant.DRILL);
        // Of the two ores only 3, 60, 3 comes back in the highlight packet; the one at 0, 64, 20,
        // 16.5 blocks ahead, is left out.
        level.m_7731_(new BlockPos(3, 60, 3), Blocks.STANDIN_IRON_ORE.m_49966_(), 3);
        level.m_7731_(new BlockPos(0, 64, 20), Blocks.STANDIN_IRON_ORE.m_49966_(), 3);
        assertTrue(cast(48, false));
        assertEquals(List.of(new BlockPos(3, 60, 3)), Game.field(Game.sent(dev, OreHighlightPacket.class).get(0), "positions"));
        assertEquals("ore", lastHudStyle());
    }

    @Test
    void fortuneVeinminerTakesTheWholeVeinWithOneMoreFortune() throws Exception {
        inForm(PuppetVariant.DRILL);
        // A row of three ores at y 64 forms the vein; the ore at y 66 is cut off by the empty cell
        // at y 65 and must survive.
        wall(0, 2, 64, 64, 6, Blocks.STANDIN_IRON_ORE);
        level.m_7731_(new BlockPos(0, 66, 6), Blocks.STANDIN_IRON_ORE.m_49966_(), 3);
        // Fortune is toggled on with 49 before a pickaxe item goes into the hand and the middle
        // ore is broken.
        assertTrue(cast(49, false));
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));
        dev.f_8941_.standinBreakBlock(new BlockPos(1, 64, 6));
        // The floor and the detached ore leave 2 blocks, and the three vein ores give three drops
        // within 3 blocks, each a stack of 2.
        assertEquals(2, level.standinBlocks().size(), "the floor and the ore apart from the vein");
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(new BlockPos(1, 64, 6)).m_82400_(3.0D), e -> true);
        assertEquals(3, drops.size());
        drops.forEach(drop -> assertEquals(2, drop.m_32055_().m_41613_()));
    }

    @Test
    void withoutAPickaxeTheDrillMinesLikeADiamondPickaxeAtTheConfiguredSpeed() throws Exception {
        inForm(PuppetVariant.DRILL);
        BlockPos pos = new BlockPos(0, 64, 5);
        var ore = Blocks.STANDIN_IRON_ORE.m_49966_();
        // With the hand empty the speed is 8.0 scaled by 0.85, or 6.8, and the ore counts as
        // harvestable.
        assertEquals(8.0F * 0.85F, dev.f_8941_.standinDigSpeed(ore, pos), 1.0E-4F);
        assertTrue(dev.f_8941_.standinCanHarvest(ore));
        game.settings(Map.of("drillBuiltInPickaxeEnabled", false));
        // With drillBuiltInPickaxeEnabled off, the bare hand falls to speed 1.0 and cannot harvest
        // the ore.
        assertEquals(1.0F, dev.f_8941_.standinDigSpeed(ore, pos));
        assertFalse(dev.f_8941_.standinCanHarvest(ore));
    }

    @Test
    void boostOnGivesThreeEnergyGatedBursts() throws Exception {
        inForm(PuppetVariant.SCOUT);
        // Dev is marked off the ground and the velocity is zeroed before every tap, so any upward
        // speed comes from that tap alone: taps 0 to 2 lift and tap 3 does not.
        dev.m_6853_(false);
        for (int i = 0; i < 4; i++) {
            dev.m_20256_(Vec3.f_82478_);
            assertTrue(cast(47, false));
            assertEquals(i < 3, dev.m_20184_().f_82480_ > 0.0D, "burst " + i);
        }
        List<ScoutEnergyPacket> energy = Game.sent(dev, ScoutEnergyPacket.class);
        // The last energy report after the four taps reads 40.
        assertEquals(40, (int) Game.field(energy.get(energy.size() - 1), "energy"));
        assertEquals("scout", lastHudStyle());
    }

    @Test
    void cloakHidesThePlayerUntilTheyAttackOrInteract() throws Exception {
        inForm(PuppetVariant.SCOUT);
        // The cloak from 48 stays on Dev until Dev attacks Guest; cast again, it also ends on an
        // interaction.
        ServerPlayer guest = target(6.0D);
        assertTrue(cast(48, false));
        assertTrue(dev.m_21023_(MobEffects.f_19609_));
        dev.f_8941_.standinAttack(guest, 1.0F);
        assertFalse(dev.m_21023_(MobEffects.f_19609_));
        assertTrue(cast(48, false));
        dev.f_8941_.standinInteract(guest, InteractionHand.MAIN_HAND);
        assertFalse(dev.m_21023_(MobEffects.f_19609_));
    }

    @Test
    void flightFollowsTheHeldKeysHoversOnceTheyAreReleasedAndEndsOnTheClientWhenAnotherPuppetIsTaken() throws Exception {
        inForm(PuppetVariant.SCOUT);
        // A second, standard puppet 8 blocks along x is the target of the later transfer.
        UltimateMechamaruEntity standard = game.place(dev, new BlockPos(8, 63, 3));
        // Connected so the key presses below take effect and ScoutEnergyHud can be checked at the
        // end.
        Client.connect(dev);
        assertTrue(cast(49, false));
        assertEquals("scout_flight", lastHudStyle());
        // Holding jump for 3 ticks gives a pure upward 0.45 and resets f_19789_ from 8 to 0.
        dev.f_19789_ = 8.0F;
        Client.pressKey(32); // jump
        game.tick(3);
        assertEquals(new Vec3(0.0D, 0.45D, 0.0D), dev.m_20184_());
        assertEquals(0.0F, dev.f_19789_);
        Client.releaseKey(32);
        // Forward with sprint for 3 ticks gives 0.9 along +z, the direction Dev faces.
        Client.pressKey(87); // forward
        Client.pressKey(341); // sprint
        game.tick(3);
        assertEquals(0.9D, dev.m_20184_().f_82481_, 1.0E-9);
        Client.releaseKey(87);
        Client.releaseKey(341);
        // Four ticks with no keys bring the velocity to zero: the puppet hovers instead of
        // falling.
        game.tick(4);
        assertEquals(Vec3.f_82478_, dev.m_20184_(), "hovers");

        // With cursed energy at 100, a Transfer cast and then a SelectPuppetPacket for the
        // standard puppet put Dev on its spot within 3 ticks, and client-side flight ends.
        Game.vars(dev).CursedEnegry = 100.0D;
        assertTrue(cast(44, false));
        NetworkHandler.getChannel().sendToServer(new SelectPuppetPacket(standard.m_20149_()));
        game.tick(3);
        assertEquals(new Vec3(8.5D, 64.0D, 3.5D), dev.m_20182_());
        assertFalse(ScoutEnergyHud.isFlightActive());
    }

    @Test
    void energyRunsOutEndingFlightUntilThePlayerTouchesTheGround() throws Exception {
        inForm(PuppetVariant.SCOUT);
        // A 1000 percent drain empties the energy within the 20 ticks that follow.
        game.settings(Map.of("scoutEnergyDrainPercent", 1000));
        dev.m_6853_(false);
        assertTrue(cast(49, false));
        game.tick(20);
        // The last report shows energy 0, flight off and lockout 1.
        ScoutEnergyPacket last = Game.sent(dev, ScoutEnergyPacket.class).get(Game.sent(dev, ScoutEnergyPacket.class).size() - 1);
        assertEquals(0, (int) Game.field(last, "energy"));
        assertEquals(false, Game.field(last, "flight"));
        assertEquals(1, (int) Game.field(last, "lockout"));
        // The cast's result is ignored here; what counts is that the velocity is still zero a tick
        // later, so flight did not restart.
        dev.m_20256_(Vec3.f_82478_);
        cast(49, false);
        game.tick(1);
        assertEquals(Vec3.f_82478_, dev.m_20184_(), "no flight while locked out");
        // One tick on the ground ends the lockout, and the next cast is taken over and reports
        // flight on again.
        dev.m_6853_(true);
        game.tick(1);
        assertTrue(cast(49, false));
        List<ScoutEnergyPacket> energy = Game.sent(dev, ScoutEnergyPacket.class);
        assertEquals(true, Game.field(energy.get(energy.size() - 1), "flight"));
    }

    @Test
    void returningToTheBodyEndsCloakAndFlight() throws Exception {
        inForm(PuppetVariant.SCOUT);
        cast(48, false);
        cast(49, false);
        Game.vars(dev).abilitycooldown1 = 0.0D;
        dev.m_20260_(true);
        // Cloak and flight are both on when Transfer takes Dev back to the body, and the cloak
        // effect must be gone right after.
        assertTrue(cast(44, false));
        assertFalse(Game.vars(dev).InMechamaruForm);
        assertFalse(dev.m_21023_(MobEffects.f_19609_));
        dev.m_20256_(Vec3.f_82478_);
        // A flight input packet sent after the return moves nothing on the next tick, so flight
        // has ended on the server.
        NetworkHandler.getChannel().sendToServer(new ScoutFlightInputPacket(false, false, false, false, true, false, false));
        game.tick(1);
        assertEquals(Vec3.f_82478_, dev.m_20184_());
    }

    @Test
    void aProxyDeathEndsFlightAndHidesTheScoutHud() throws Exception {
        inForm(PuppetVariant.SCOUT);
        cast(49, false);
        // A lethal hit in the form ends it, the last energy report has active false, and a zero
        // velocity stays zero after a tick.
        game.login("Guest", false).f_8941_.standinAttack(dev, 1000.0F);
        assertFalse(Game.vars(dev).InMechamaruForm);
        List<ScoutEnergyPacket> energy = Game.sent(dev, ScoutEnergyPacket.class);
        assertEquals(false, Game.field(energy.get(energy.size() - 1), "active"));
        dev.m_20256_(Vec3.f_82478_);
        game.tick(1);
        assertEquals(Vec3.f_82478_, dev.m_20184_());
    }

    @Test
    void breachRushRamsForwardHittingTargetsForTheBreachDamage() throws Exception {
        inForm(PuppetVariant.REINFORCED);
        // 50 tenths is 5 damage; Guest, 1.5 blocks ahead, ends at 15, one hit's worth over the
        // three held ticks.
        game.settings(Map.of("breachRushDamageTenths", 50));
        ServerPlayer guest = target(5.0D);
        hold(45, 3);
        assertEquals(15.0F, guest.m_21223_());
        assertTrue(dev.m_20184_().f_82481_ > 0.5D);
        assertEquals("reinforced_breach", lastHudStyle());
    }

    @Test
    void bunkerGuardGivesResistanceForUpToFiveSecondsOfHolding() throws Exception {
        inForm(PuppetVariant.REINFORCED);
        // One held tick gives the effect, and its m_19564_ reads 2.
        hold(46, 1);
        assertEquals(2, dev.m_21124_(MobEffects.f_19606_).m_19564_());
        // After 116 held ticks in all, past the 100 ticks of five seconds at 20 ticks a second,
        // the effect is gone.
        hold(46, 115);
        assertNull(dev.m_21124_(MobEffects.f_19606_));
        assertEquals("reinforced_bunker", lastHudStyle());
    }

    @Test
    void heavyAdvanceLungesWithResistanceAndTheBurstDamage() throws Exception {
        inForm(PuppetVariant.REINFORCED);
        // 40 tenths is 4 damage, so Guest, 2 blocks ahead, ends at 16; Dev also lunges at 1.8
        // along +z and carries the effect.
        game.settings(Map.of("heavyAdvanceBurstDamageTenths", 40));
        ServerPlayer guest = target(5.5D);
        assertTrue(cast(47, false));
        assertEquals(16.0F, guest.m_21223_());
        assertNotNull(dev.m_21124_(MobEffects.f_19606_));
        assertEquals(1.8D, dev.m_20184_().f_82481_, 1.0E-9);
    }

    @Test
    void flamethrowerBurnsTheConeAndSetsBlocksAlightWhenAllowed() throws Exception {
        inForm(PuppetVariant.REINFORCED);
        // 10 tenths is 1 damage; over 8 held ticks Guest at z 8 takes 1 in all, and Behind at z 0,
        // behind Dev, must stay untouched.
        game.settings(Map.of("flamethrowerDamageTenths", 10, "flamethrowerSetsFire", true));
        ServerPlayer guest = target(8.0D);
        ServerPlayer behind = game.login("Behind", false);
        behind.m_7678_(0.5D, 64.0D, 0.0D, 0.0F, 0.0F);
        // The block at z 10 gives the flame a surface; the cell in front of it on Dev's side must
        // turn into Blocks.f_50083_.
        wall(0, 0, 65, 65, 10, Blocks.STANDIN_STONE);
        hold(48, 8);
        assertEquals(19.0F, guest.m_21223_());
        assertEquals(119, guest.m_20094_(), "6 seconds at most, one tick burnt since");
        assertEquals(20.0F, behind.m_21223_());
        assertEquals(0, behind.m_20094_());
        assertTrue(level.m_8055_(new BlockPos(0, 65, 9)).m_60713_(Blocks.f_50083_));
        assertEquals("reinforced_arm", lastHudStyle());
    }

    @Test
    void siegeCannonHitsTheFirstTargetInSightForTheSiegeDamage() throws Exception {
        inForm(PuppetVariant.REINFORCED);
        // Guest, 8.5 blocks ahead, must lose 2.5, more than the 2 set by siegeCannonDamageTenths,
        // with cursed energy at 500 and the output divisor at 1000.
        game.settings(Map.of("siegeCannonDamageTenths", 20, "siegeCannonOutputDivisor", 1000));
        Game.vars(dev).CursedEnegry = 500.0D;
        ServerPlayer guest = target(12.0D);
        ServerPlayer hidden = game.login("Hidden", false);
        hidden.m_7678_(0.5D, 64.0D, 20.0D, 0.0F, 0.0F);
        assertTrue(cast(49, false));
        // Hidden stands at z 20 on the same line behind Guest and must not be hit, since only the
        // first target in sight is struck.
        assertEquals(17.5F, guest.m_21223_(), 1.0E-4F);
        assertEquals(20.0F, hidden.m_21223_());
        assertEquals("reinforced_siege", lastHudStyle());
    }
}
