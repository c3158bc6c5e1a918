/*
 * Plays out what happens to the body a player leaves behind on entering a puppet: who may pick it
 * up, how it trails its carrier, where it lands when put down, dropped or released, and how the
 * collision and revive-logout hooks treat it. Each test builds a fresh Game in a temporary world
 * and enters a puppet through Bodies.enterPuppet, which returns the parked body. Mixin injectors
 * are run through Merged against live entities and callback objects. The after-each hook closes
 * the game.
 */
package com.evtenor.mechamarurevivalcompat.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.CarriedBodyState;
import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.Merged;
import com.evtenor.mechamarurevivalcompat.ParkedBodyCarryHandler;
import com.evtenor.mechamarurevivalcompat.ReviveCompat;
import com.evtenor.mechamarurevivalcompat.mixin.EntityCarriedBodyCollisionMixin;
import com.evtenor.mechamarurevivalcompat.mixin.PlayerReviveLogoutMixin;
import com.evtenor.mechamarurevivalcompat.network.CarriedBodyStatePacket;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.network.CursedfateModVariables;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class ParkedBodyTest {
    @TempDir
    Path world;
    private Game game;

    @AfterEach
    void stop() {
        game.close();
    }

    /**
     * Right-clicks target with the main hand through the player's interaction handler and returns
     * the result the game reports.
     */
    private static InteractionResult rightClick(ServerPlayer player, Entity target) {
        return player.f_8941_.standinInteract(target, InteractionHand.MAIN_HAND);
    }

    /**
     * Reads the carried flag of the latest CarriedBodyStatePacket sent to the player; with no
     * packet sent, get(-1) throws, so call it only after a pick-up or put-down.
     */
    private static boolean lastCarriedSent(ServerPlayer player) {
        List<CarriedBodyStatePacket> sent = Game.sent(player, CarriedBodyStatePacket.class);
        return (Boolean) Game.field(sent.get(sent.size() - 1), "carried");
    }

    /** Where a body ends up `ahead` blocks in front of the player's feet (behind when negative). */
    private static Vec3 ahead(ServerPlayer player, double ahead) {
        // The yaw is turned into a horizontal direction (-sin, cos); at 90 degrees sin is 1 and
        // cos is 0, so ahead 1.05 moves x by -1.05 and leaves z unchanged.
        double yaw = Math.toRadians(player.m_146908_());
        return player.m_20182_().m_82520_(-Math.sin(yaw) * ahead, 0.0D, Math.cos(yaw) * ahead);
    }

    /**
     * Compares each coordinate with a tolerance of 1e-6, so floating-point drift in the movement
     * math does not fail the test.
     */
    private static void assertAt(Vec3 expected, Entity entity) {
        assertEquals(expected.f_82479_, entity.m_20185_(), 1e-6);
        assertEquals(expected.f_82480_, entity.m_20186_(), 1e-6);
        assertEquals(expected.f_82481_, entity.m_20189_(), 1e-6);
    }

    @Test
    void sneakInteractPicksUpOwnBodyWhichFollowsUntilPutDownOnABlock() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer eve = game.login("Eve", true);
        PlayerCloneEntity body = Bodies.enterPuppet(game, dev, new BlockPos(3, 63, 3));
        // The body keeps its owner each tick; without sneaking, or for someone else, it is protected.
        body.m_21816_(eve.m_20148_());
        // One tick lets the ownership rule run, after which the owner must be Dev again.
        game.tick(1);
        assertEquals(dev.m_20148_(), body.m_21805_());
        // A click that does not pick the body up still reports SUCCESS, so the carried state is
        // asserted separately rather than read from the result.
        assertEquals(InteractionResult.SUCCESS, rightClick(dev, body));
        eve.m_20260_(true);
        assertEquals(InteractionResult.SUCCESS, rightClick(eve, body));
        assertFalse(CarriedBodyState.isCarried(body));

        // Only the sneaking owner starts a carry: the body gets the carried tag and Dev's
        // persistent data records the body's string id.
        dev.m_20260_(true);
        assertEquals(InteractionResult.SUCCESS, rightClick(dev, body));
        assertTrue(body.getPersistentData().m_128471_(ParkedBodyCarryHandler.CARRIED_BODY_TAG));
        assertEquals(body.m_20149_(), dev.getPersistentData().m_128461_("MechamaruAdditionsCarryingParkedBody"));
        // Eve, a bystander, also receives carried=true, so the state goes to other players and not
        // only to the carrier.
        assertTrue(lastCarriedSent(eve));

        // Moves and turns Dev, then gives the follow logic 20 ticks to place the body.
        dev.m_7678_(10.5D, 64.0D, 3.5D, 90.0F, 0.0F);
        game.tick(20);
        // The carried body sits 0.58 behind Dev's feet and 0.36 up, and the target mod's clone
        // coordinates are kept equal to it.
        assertAt(ahead(dev, -0.58D).m_82520_(0.0D, 0.36D, 0.0D), body);
        CursedfateModVariables.PlayerVariables vars = Game.vars(dev);
        assertEquals(body.m_20185_(), vars.CoordsOfCloneX, 1e-6);
        assertEquals(body.m_20186_(), vars.CoordsOfCloneY, 1e-6);

        // Putting the body down takes an empty-hand use on top of a floor block; the body then
        // lands 1.05 in front of Dev, the carry record is removed and carried=false is sent.
        BlockPos floor = game.floor(dev, new BlockPos(8, 63, 3));
        assertEquals(InteractionResult.SUCCESS, Game.useOnTop(dev, ItemStack.f_41583_, floor));
        assertFalse(CarriedBodyState.isCarried(body));
        assertFalse(dev.getPersistentData().m_128441_("MechamaruAdditionsCarryingParkedBody"));
        assertAt(ahead(dev, 1.05D), body);
        assertEquals(body.m_20185_(), vars.CoordsOfCloneX, 1e-6);
        assertFalse(lastCarriedSent(dev));
    }

    @Test
    void leavingTheFormDropsTheBodyAndADimensionChangeReleasesItWhereItIs() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        PlayerCloneEntity body = Bodies.enterPuppet(game, dev, new BlockPos(3, 63, 3));
        dev.m_20260_(true);
        rightClick(dev, body);
        game.tick(5);
        // The target mod's own code ends the form.
        Game.vars(dev).InMechamaruForm = false;
        game.tick(1);
        assertFalse(CarriedBodyState.isCarried(body));
        assertAt(ahead(dev, 1.05D), body);

        // Dev is still sneaking from the first pick-up, so after re-entering the form this click
        // carries the body again.
        Game.vars(dev).InMechamaruForm = true;
        game.tick(5);
        rightClick(dev, body);
        game.tick(1);
        // Remembers where the body hangs one tick into the carry and asserts the flag that the
        // release must clear.
        Vec3 carriedAt = body.m_20182_();
        assertTrue(body.m_20068_());
        // The dimension change releases the body at once, with no tick in between: it keeps the
        // remembered position, stays in the original dimension and the flag asserted above is
        // false again.
        dev.m_8999_(game.server.m_129880_(Level.f_46429_), 0.5D, 70.0D, 0.5D, 0.0F, 0.0F);
        assertFalse(CarriedBodyState.isCarried(body));
        assertFalse(body.m_20068_());
        assertAt(carriedAt, body);
        assertEquals(Level.f_46428_, body.m_9236_().m_46472_());
    }

    @Test
    void aCarriedBodyCannotBePushedPickedOrCollidedWithAndIdlePuppetsAreNotPushable() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        UltimateMechamaruEntity idle = game.place(dev, new BlockPos(6, 63, 6));
        PlayerCloneEntity body = Bodies.enterPuppet(game, dev, new BlockPos(3, 63, 3));
        // Before any carry, the push injector leaves the body and Dev to the target's own answer
        // (null), while an idle puppet is forced to be not pushable.
        assertNull(pushable(body));
        assertFalse(pushable(idle));
        assertNull(pushable(dev));

        dev.m_20260_(true);
        rightClick(dev, body);
        // Once the body is carried it is forced to be neither pushable nor pickable, and its
        // bounding box collapses to a zero-size box at its position.
        assertFalse(pushable(body));
        assertFalse(Merged.<Boolean>answer(EntityCarriedBodyCollisionMixin.class, "mechamaruAdditions$carriedBodyNotPickable", "isPickable", body));
        assertEquals(new AABB(body.m_20185_(), body.m_20186_(), body.m_20189_(), body.m_20185_(), body.m_20186_(), body.m_20189_()),
                Merged.answer(EntityCarriedBodyCollisionMixin.class, "mechamaruAdditions$carriedBodyEmptyBounds", "getBoundingBox", body));
        // The collision and push injectors run with Dev as this and the body as argument;
        // collision must answer false and the push must be cancelled.
        CallbackInfoReturnable<Boolean> collide = new CallbackInfoReturnable<>("canCollideWith", true);
        Merged.inject(EntityCarriedBodyCollisionMixin.class, "mechamaruAdditions$carriedBodyNoCollision", dev, body, collide);
        assertFalse(collide.getReturnValue());
        CallbackInfo push = new CallbackInfo("push", true);
        Merged.inject(EntityCarriedBodyCollisionMixin.class, "mechamaruAdditions$carriedBodyNoEntityPush", dev, body, push);
        assertTrue(push.isCancelled());
    }

    /** isPushable with the injector at its head: null when the target goes on to answer itself. */
    private static Boolean pushable(Entity entity) {
        return Merged.answer(EntityCarriedBodyCollisionMixin.class, "mechamaruAdditions$carriedBodyNotPushable", "isPushable", entity);
    }

    @Test
    void playerReviveLogoutReturnsAPlayerInFormToTheBodyOnceAndReviveCompatIsIdleWithoutRevivalMods() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        PlayerCloneEntity body = Bodies.enterPuppet(game, dev, new BlockPos(3, 63, 3));
        // The logout injector is static, so the target passed is null, and the callback is
        // cancellable as at the head of playerLeave.
        PlayerEvent.PlayerLoggedOutEvent leaving = new PlayerEvent.PlayerLoggedOutEvent(dev);
        CallbackInfo ci = new CallbackInfo("playerLeave", true);
        Merged.inject(PlayerReviveLogoutMixin.class, "mechamaruAdditions$prepareLogoutBeforePlayerReviveKill", null, leaving, ci);
        // The first run cancels the logout handling, ends the form, removes the parked body and
        // leaves Dev at x 0.5.
        assertTrue(ci.isCancelled());
        assertFalse(Game.vars(dev).InMechamaruForm);
        assertTrue(body.m_213877_());
        assertEquals(0.5D, dev.m_20185_(), 1e-6);
        // A second run for the same player, who is no longer in the form, leaves the callback
        // uncancelled, so the return to the body happens once.
        CallbackInfo again = new CallbackInfo("playerLeave", true);
        Merged.inject(PlayerReviveLogoutMixin.class, "mechamaruAdditions$prepareLogoutBeforePlayerReviveKill", null, leaving, again);
        assertFalse(again.isCancelled());

        // Neither PlayerRevive nor HardcoreRevival is loaded: nothing is captured, applied or cleared.
        dev.setForcedPose(Pose.SWIMMING);
        dev.getPersistentData().m_128379_("playerrevive:bleeding", true);
        ReviveCompat.StoredState none = ReviveCompat.capture(dev);
        assertFalse(none.hasPlayerRevive() || none.hasHardcoreRevival());
        // An explicit empty state and the captured one are both applied, and clear is called, yet
        // the forced pose and the bleeding tag set above survive all three calls.
        ReviveCompat.apply(dev, new ReviveCompat.StoredState(new CompoundTag(), new CompoundTag()));
        ReviveCompat.apply(dev, none);
        ReviveCompat.clear(dev);
        assertEquals(Pose.SWIMMING, dev.getForcedPose());
        assertTrue(dev.getPersistentData().m_128471_("playerrevive:bleeding"));
        assertFalse(ReviveCompat.isAnyDowned(dev));
    }
}
