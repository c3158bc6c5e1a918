/*
 * Tests remote deployment end to end. Dev binds a remote by sneak-using it, and Guest uses it on
 * TARGET. Dev's client then gets an OpenDeploymentRequestPacket listing puppet choices, and
 * answers with a DeploymentResponsePacket sent over the channel. Each test gets a new Game, two
 * puppets of Dev's at x=0 and x=3, and a floor at TARGET from the BeforeEach method, and the
 * AfterEach method closes it. The helpers read results from the packets recorded in standinSent
 * and from the chat lines Game.told returns, always taking the latest one.
 */
package com.evtenor.mechamarurevivalcompat.puppet;

import static com.evtenor.mechamarurevivalcompat.Game.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.Merged;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.mixin.ResetCooldownProcedureMixin;
import com.evtenor.mechamarurevivalcompat.network.DeploymentResponsePacket;
import com.evtenor.mechamarurevivalcompat.network.DeploymentVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenDeploymentRequestPacket;
import com.mojang.brigadier.context.CommandContext;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.procedures.ResetCooldownProcedure;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Remote deployment: Dev owns two puppets and binds a remote that Guest uses. */
class PuppetDeploymentTest {
    /**
     * Landing target at x=20; the puppet at x=3 is nearest, 20 - 3 = 17 blocks away.
     */
    private static final BlockPos TARGET = new BlockPos(20, 63, 0);

    @TempDir
    Path world;
    Game game;
    ServerPlayer dev;
    ServerPlayer guest;
    ItemStack remote;

    @BeforeEach
    void devBindsARemoteAndHandsItToGuest() {
        game = new Game(world);
        dev = game.login("Dev", true);
        guest = game.login("Guest", false);
        // Two puppets at x=0 and x=3 give every request exactly two choices.
        for (int x : new int[] {0, 3}) {
            game.place(dev, new BlockPos(x, 63, 0));
        }
        game.floor(dev, TARGET);
        // The remote is bound while Dev holds it, and ends up in Guest's main hand.
        remote = bind(new ItemStack(MechamaruAdditionsItems.DEPLOYMENT_REMOTE.get()));
        dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        guest.m_21008_(InteractionHand.MAIN_HAND, remote);
    }

    @AfterEach
    void stop() {
        game.close();
    }

    @Test
    void theBoundRemoteShowsItsOwnerAndGlints() {
        List<Component> tooltip = new ArrayList<>();
        // The first tooltip line must name the owner; m_5812_ is expected true only for the bound
        // stack and false for a fresh, unbound remote.
        remote.m_41720_().m_7373_(remote, guest.m_9236_(), tooltip, new TooltipFlag() {});
        assertEquals("Bound to Dev.", tooltip.get(0).getString());
        assertTrue(remote.m_41720_().m_5812_(remote));
        assertFalse(remote.m_41720_().m_5812_(new ItemStack(MechamaruAdditionsItems.DEPLOYMENT_REMOTE.get())));
    }

    @Test
    void sneakingAndRightClickingABlockBindsTheRemoteAsInTheAir() {
        ItemStack onBlock = new ItemStack(MechamaruAdditionsItems.DEPLOYMENT_REMOTE.get());
        // Sneaking makes a use on the top of a block bind the remote, just as the in-air use in
        // bind does.
        dev.m_20260_(true);
        Game.useOnTop(dev, onBlock, TARGET);
        assertTrue(PuppetDeploymentManager.isBound(onBlock));
    }

    @Test
    void bindingPastTheLimitRetiresTheOldestRemote() {
        // With at most one remote per owner, binding a second one retires the remote Guest holds,
        // so Guest's next use is refused.
        configure(true, 1, 300, 0);
        bind(new ItemStack(MechamaruAdditionsItems.DEPLOYMENT_REMOTE.get()));
        assertRefused("This remote was replaced by a newer one of Dev's.");
    }

    @Test
    void devLaunchesAPuppetThatLandsBesideTheClickedBlockOnceThoughItsSourceReloadsInFlight() throws Exception {
        OpenDeploymentRequestPacket prompt = requestFromGuest();
        List<DeploymentChoice> choices = field(prompt, "choices");
        assertEquals(2, choices.size());
        DeploymentChoice nearest = choices.get(0);
        // Distance 17 is from x=3 to x=20; this nearest puppet's flight takes 5 seconds.
        assertEquals(17, nearest.distanceBlocks());
        assertEquals(5, nearest.delaySeconds());
        ServerLevel level = dev.m_284548_();
        // Snapshot of the source taken before launch, loaded later in the nether as a stale copy.
        CompoundTag staleSource = level.standinEntity(UUID.fromString(nearest.uuid())).saveStandin();

        answer(prompt, nearest.uuid(), false);
        // Neither player's most recent visual packet is an impact right after launch.
        assertFalse(impact(guest));
        assertFalse(impact(dev));
        // The source's chunk reloads during the flight: the copy that comes back is stale and stays out.
        game.tick(20);
        level.standinReloadEntity(level.standinEntity(UUID.fromString(nearest.uuid())));
        // 20 + 4 * 20 + 1 = 101 ticks in all, one tick past the 5-second flight at 20 ticks a
        // second.
        game.tick(4 * 20 + 1);

        List<Entity> copies = copies(nearest.uuid());
        assertEquals(1, copies.size());
        // 20.5 is the centre of the TARGET column at x=20.
        assertEquals(20.5D, copies.get(0).m_20185_(), 1.0E-6);
        assertEquals(64.15D, copies.get(0).m_20186_(), 1.0E-6);
        // The tracker now records the landing spot as the puppet's location.
        assertEquals(20.5D, PuppetTracker.trackedLocation(dev, nearest.uuid()).x(), 1.0E-6);
        assertTrue(impact(guest));

        // An old copy of the source saved elsewhere loads again: it is dropped as stale.
        ServerLevel nether = game.server.m_129880_(Level.f_46429_);
        UltimateMechamaruEntity stale = CursedfateModEntities.ULTIMATE_MECHAMARU.get().m_20615_(nether);
        stale.loadStandin(staleSource);
        nether.m_7967_(stale);
        // The copy count covers every level, so a single result means the nether copy was dropped.
        assertEquals(1, copies(nearest.uuid()).size());
    }

    @Test
    void denyingTellsGuestAndBlockingRefusesGuestsNextRequest() throws Exception {
        // An empty puppet id with denied set to true is a denial.
        answer(requestFromGuest(), "", true);
        assertTold(guest, "Dev denied your deployment request.");

        UUID id = field(requestFromGuest(), "requestId");
        // Guest is not the owner, so the command returns 0; only Dev's deny succeeds.
        assertEquals(0, game.server.runCommand(guest, "mechamaruadditions remote deny " + id));
        assertEquals(1, game.server.runCommand(dev, "mechamaruadditions remote deny " + id));
        // Two denial lines in total: one from the screen and one from the deny command.
        assertEquals(2, Game.told(guest).stream().filter("Dev denied your deployment request."::equals).count());

        id = field(requestFromGuest(), "requestId");
        // Blocking by request id makes Dev refuse every later request from Guest.
        assertEquals(1, game.server.runCommand(dev, "mechamaruadditions remote block " + id));
        assertRefused("Dev is not taking your requests.");
    }

    @Test
    void closingTheScreenKeepsTheRequestUntilAcceptReopensItOrItExpires() throws Exception {
        OpenDeploymentRequestPacket prompt = requestFromGuest();
        UUID id = field(prompt, "requestId");
        // "__cancel" with denied set to true stands for closing the screen: the request stays open
        // and Dev is told the accept command for it.
        answer(prompt, "__cancel", true);
        assertTrue(Game.told(dev).stream().anyMatch(line -> line.contains("/mechamaruadditions remote accept " + id)));
        assertRefused("Your last request is still waiting for an answer.");

        assertEquals(1, game.server.runCommand(dev, "mechamaruadditions remote accept " + id));
        // Accept sends Dev a new request screen with the same request id.
        assertEquals(id, field(sent(dev, OpenDeploymentRequestPacket.class), "requestId"));
        // 60 * 20 + 1 ticks is one tick past 60 seconds, which is enough for the open request to
        // expire.
        game.tick(60 * 20 + 1);
        assertTold(guest, "Your deployment request expired.");
        // Once expired, the id is gone and accept returns 0.
        assertEquals(0, game.server.runCommand(dev, "mechamaruadditions remote accept " + id));
    }

    @Test
    void anOwnerWithoutTheModGetsTheCommandsAndAcceptSendsTheNearestPuppet() throws Exception {
        // With Dev's client marked as not modded, the request reaches Dev as chat lines holding
        // commands instead of a screen.
        dev.f_8906_.f_9742_.standinModdedClient = false;
        // Guest stands on the target block and uses the remote looking down at it.
        guest.m_6034_(20.5D, 64.0D, 0.5D);
        guest.m_146926_(90.0F);
        guest.f_8941_.standinUseItem(InteractionHand.MAIN_HAND);
        String accept = Game.told(dev).stream().filter(line -> line.startsWith("/mechamaruadditions remote accept ")).findFirst().orElseThrow();
        // substring drops the leading slash and everything from " |", leaving the bare accept
        // command.
        assertEquals(1, game.server.runCommand(dev, accept.substring(1, accept.indexOf(" |"))));
        game.tick(5 * 20 + 1);
        // The nearest puppet (x=3) flew to the target; the one at x=0 stays where it was.
        assertEquals(1, entitiesNear(20.5D).size());
        assertEquals(1, entitiesNear(0.5D).size());
    }

    @Test
    void theCooldownRefusesARequestUntilTheResetCooldownCommandClearsIt() throws Exception {
        OpenDeploymentRequestPacket prompt = requestFromGuest();
        List<DeploymentChoice> choices = field(prompt, "choices");
        answer(prompt, choices.get(0).uuid(), false);
        // Sending a puppet starts the 300-second cooldown on Guest's remote.
        assertRefused("Deployment cooldown: 300s left.");

        CommandContext<CommandSourceStack> context = new CommandContext<>(CommandSourceStack.standinOf(dev), Map.of("name", "Guest"));
        ResetCooldownProcedure.execute(context);
        // The mixin's handler is called through Merged.inject with the same context, naming Guest,
        // and a CallbackInfo for execute.
        Merged.inject(ResetCooldownProcedureMixin.class, "mechamaruAdditions$resetRemoteCooldown", null, context, new CallbackInfo("execute", false));
        // CONSUME means the request went through, so the cooldown was cleared.
        assertEquals(InteractionResult.CONSUME, Game.useOnTop(guest, remote, TARGET));
    }

    @Test
    void aRequestIsRefusedWhenDeploymentIsOffTheOwnerIsAwayOrNoPuppetIsInRange() {
        // Each configure call replaces all four settings at once, so every step changes exactly
        // one refusal reason.
        configure(false, 4, 300, 0);
        assertRefused("Remote deployment is disabled on this server.");
        // A 10-block limit excludes both puppets, the nearest being 17 blocks away; earlier tests
        // pass 0 here and still find puppets.
        configure(true, 4, 300, 10);
        assertRefused("No puppet of Dev's is in range.");
        game.server.logout(dev);
        assertRefused("Dev is offline.");
        guest.m_146926_(-90.0F);
        guest.f_8941_.standinUseItem(InteractionHand.MAIN_HAND);
        // The landing-spot refusal is given even while Dev is offline.
        assertTold(guest, "No landing spot there.");
    }

    @Test
    void aPuppetInFlightLandsForAnOfflineOwnerAndWhenTheServerStops() throws Exception {
        // Zero cooldown lets the second request follow at once; a zero distance limit leaves both
        // puppets in range.
        configure(true, 4, 0, 0);
        OpenDeploymentRequestPacket prompt = requestFromGuest();
        List<DeploymentChoice> choices = field(prompt, "choices");
        answer(prompt, choices.get(0).uuid(), false);
        // Dev leaves mid-flight, yet the puppet still lands on time, owned by Dev and not counted
        // as ownerless.
        game.server.logout(dev);
        game.tick(5 * 20 + 1);
        UltimateMechamaruEntity landed = (UltimateMechamaruEntity) copies(choices.get(0).uuid()).get(0);
        assertEquals(dev.m_20148_(), landed.m_21805_());
        assertFalse(PuppetTracker.isOwnerlessPuppet(landed));
        assertEquals(20.5D, landed.m_20185_(), 1.0E-6);

        dev = game.login("Dev", true);
        prompt = requestFromGuest();
        answer(prompt, choices.get(1).uuid(), false);
        game.server.stop();
        // Both puppets are at the target: the first landed earlier, and the second, stopped in
        // flight, landed when the server stopped.
        assertEquals(2, entitiesNear(20.5D).size());
    }

    /**
     * Sneak-using in the air binds the stack to Dev; sneaking is switched off again so later uses
     * by Dev are not treated as binds.
     */
    private ItemStack bind(ItemStack stack) {
        dev.m_21008_(InteractionHand.MAIN_HAND, stack);
        dev.m_20260_(true);
        dev.f_8941_.standinUseItem(InteractionHand.MAIN_HAND);
        dev.m_20260_(false);
        return stack;
    }

    /** Guest uses the remote on the target block; returns the request screen Dev's client got. */
    private OpenDeploymentRequestPacket requestFromGuest() {
        // Clearing Dev's packet log makes sent return the screen from this request, not an older
        // one.
        dev.f_8906_.f_9742_.standinSent.clear();
        assertEquals(InteractionResult.CONSUME, Game.useOnTop(guest, remote, TARGET));
        return sent(dev, OpenDeploymentRequestPacket.class);
    }

    /** Dev's client answers the request screen. */
    private static void answer(OpenDeploymentRequestPacket prompt, String puppetUuid, boolean denied) throws Exception {
        // The request id is read from the prompt's private field.
        NetworkHandler.getChannel().sendToServer(new DeploymentResponsePacket(field(prompt, "requestId"), puppetUuid, denied));
    }

    /**
     * A refused use returns FAIL, and the reason is the latest line Guest was told.
     */
    private void assertRefused(String reason) {
        assertEquals(InteractionResult.FAIL, Game.useOnTop(guest, remote, TARGET));
        assertTold(guest, reason);
    }

    /**
     * Only the latest chat line is checked; earlier lines are ignored.
     */
    private static void assertTold(ServerPlayer player, String line) {
        List<String> told = Game.told(player);
        assertEquals(line, told.get(told.size() - 1));
    }

    /**
     * Searches every server level for entities whose string UUID matches and whose m_213877_ is
     * false, so duplicates in other dimensions are counted too.
     */
    private List<Entity> copies(String uuid) {
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : game.server.m_129785_()) {
            level.standinEntities().stream().filter(e -> e.m_20149_().equals(uuid) && !e.m_213877_()).forEach(found::add);
        }
        return found;
    }

    /**
     * Reads the impact flag of the latest DeploymentVisualPacket sent to the player.
     */
    private static boolean impact(ServerPlayer player) throws Exception {
        return field(sent(player, DeploymentVisualPacket.class), "impact");
    }

    /**
     * Counts UltimateMechamaruEntity instances in Dev's level within one block of x, with
     * m_213877_ false.
     */
    private List<Entity> entitiesNear(double x) {
        return dev.m_284548_().standinEntities().stream()
                .filter(e -> e instanceof UltimateMechamaruEntity && Math.abs(e.m_20185_() - x) < 1.0D && !e.m_213877_()).toList();
    }

    private void configure(boolean enabled, int maxRemotes, int cooldownSeconds, int maxDistance) {
        game.settings(Map.of("remoteDeploymentEnabled", enabled, "maxDeploymentRemotes", maxRemotes,
                "deploymentCooldownSeconds", cooldownSeconds, "deploymentMaxDistanceBlocks", maxDistance));
    }

    /** The last packet of that type the player was sent. */
    private static <T> T sent(ServerPlayer player, Class<T> type) {
        List<Object> all = player.f_8906_.f_9742_.standinSent;
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i))) return type.cast(all.get(i));
        }
        return fail(player.m_36316_().getName() + " was sent no " + type.getSimpleName());
    }
}
