/*
 * Checks how puppets, clones and players in form are drawn by calling the render mixins' injector
 * methods directly on live renderers and models. Merged.of combines a mixin class with a renderer
 * or model, and Merged.call invokes an injector by name. Each call gets a new CallbackInfo whose
 * cancellation or return value is read back. Entities are added on the server and used as their
 * client copies. Variants reach them through ControlledPuppetVisualPacket or
 * ControlledPuppetStatePacket, and scales are read off the top matrix of a PoseStack. Several
 * checks require the stack depth to return to 0, because the injectors push and pop on the
 * caller's stack.
 */
package com.evtenor.mechamarurevivalcompat.client;

import static org.junit.jupiter.api.Assertions.*;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.Merged;
import com.evtenor.mechamarurevivalcompat.mixin.ControlledMechamaruRenderScaleMixin;
import com.evtenor.mechamarurevivalcompat.mixin.ModelMechamaruCrouchMixin;
import com.evtenor.mechamarurevivalcompat.mixin.PlayerCloneArmVisualPoseMixin;
import com.evtenor.mechamarurevivalcompat.mixin.PlayerCloneRendererMixin;
import com.evtenor.mechamarurevivalcompat.mixin.PlayerCloneSwimAmountMixin;
import com.evtenor.mechamarurevivalcompat.mixin.UltimateMechamaruRendererMixin;
import com.evtenor.mechamarurevivalcompat.mixin.UltimateMechamaruTextureMixin;
import com.evtenor.mechamarurevivalcompat.mixin.VanillaPlayerRenderScaleMixin;
import com.evtenor.mechamarurevivalcompat.network.CarriedBodyStatePacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetStatePacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetVisualPacket;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import com.mojang.blaze3d.vertex.PoseStack;

import cursedfate.client.model.Modelmechamaru;
import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.Client;

/** How puppets, clones and players in form are drawn: the variant visuals and the render mixins' injectors. */
class RenderMixinsTest {
    @TempDir
    Path world;
    private ClientSide client;

    @BeforeEach
    void connect() {
        client = new ClientSide(world);
    }

    @AfterEach
    void leave() {
        client.close();
    }

    // An entity the server adds next to Dev, as the client sees it.
    private <T extends LivingEntity> T spawn(EntityType<T> type) {
        // Adding on the server and ticking once lets the client receive the entity. The client's
        // copy, looked up by id, is returned so render code sees client state.
        T entity = type.m_20615_(client.dev.m_9236_());
        entity.m_6034_(client.dev.m_20185_() + 2, client.dev.m_20186_(), client.dev.m_20189_());
        // A clone is owned by Dev. Later checks rely on this for the clone's skin and for the
        // dummy owner.
        if (entity instanceof PlayerCloneEntity clone) clone.m_21816_(client.dev.m_20148_());
        client.dev.m_9236_().m_7967_(entity);
        client.game.tick(1);
        @SuppressWarnings("unchecked")
        T copy = (T) client.mc.f_91073_.m_6815_(entity.m_19879_());
        return copy;
    }

    private static void inForm(ServerPlayer player) {
        // The flag is set on the server and then synced, since client render code reads the synced
        // copy.
        Game.vars(player).InMechamaruForm = true;
        Game.vars(player).syncPlayerVariables(player);
    }

    private Object model(Entity entity) {
        // The cast assumes the renderer found for the entity is a LivingEntityRenderer; its model
        // is returned untyped.
        return ((LivingEntityRenderer<?, ?>) client.mc.m_91290_().m_114382_(entity)).m_7200_();
    }

    private static Matrix4f matrix(PoseStack pose) {
        // This is the matrix every scale check reads. m00 and m11 are its x and y scale terms.
        return pose.m_85850_().m_252922_();
    }

    private static CallbackInfo ci() {
        // Cancellable, and new for each call, so a cancellation cannot carry over into the next
        // check.
        return new CallbackInfo("injector", true);
    }

    @Test
    @SuppressWarnings("unchecked")
    void variantsReachTheClientAndAPlayerInFormIsDrawnAsThePuppet() {
        UltimateMechamaruEntity puppet = spawn(CursedfateModEntities.ULTIMATE_MECHAMARU.get());
        // With true the variant applies and with false it is removed, so the puppet reads SCOUT
        // and then STANDARD.
        client.send(new ControlledPuppetVisualPacket(puppet.m_19879_(), "scout", true));
        assertEquals(PuppetVariant.SCOUT, PuppetVariantManager.variant(puppet));
        client.send(new ControlledPuppetVisualPacket(puppet.m_19879_(), "scout", false));
        assertEquals(PuppetVariant.STANDARD, ClientPuppetVariantVisuals.variantFor(puppet));

        // Before entering the form, Alex is drawn as an ordinary client player.
        ServerPlayer alex = client.game.login("Alex", true);
        client.game.tick(1);
        Client.renderFrame();
        assertTrue(Client.standinDrawnEntities.stream().anyMatch(e -> e instanceof AbstractClientPlayer && e.m_20148_().equals(alex.m_20148_())));

        // In form, the vanilla player render gives way to a puppet dummy with Alex's place and variant;
        // drawing it stops at the mod's LivingEntityAnimationAccessor cast (no mixin is applied here).
        inForm(alex);
        client.send(new ControlledPuppetVisualPacket(alex.m_19879_(), "reinforced", true));
        // The frame still fails at the cast noted above, but Alex is already absent from the drawn
        // entities. The reinforced dummy, keyed by Alex's UUID, carries Alex's id and position.
        assertThrows(ClassCastException.class, Client::renderFrame);
        assertFalse(Client.standinDrawnEntities.stream().anyMatch(e -> e.m_20148_().equals(alex.m_20148_())));
        Entity drawn = ((Map<?, UltimateMechamaruEntity>) ClientSide.state(ControlledPuppetModelRenderer.class, "DUMMIES")).get(alex.m_20148_());
        assertEquals(alex.m_19879_(), drawn.m_19879_());
        assertEquals(alex.m_20182_(), drawn.m_20182_());

        // The modeled variant keeps its own dummy map, holding a clone whose owner is Alex.
        client.send(new ControlledPuppetVisualPacket(alex.m_19879_(), "modeled", true));
        assertThrows(ClassCastException.class, Client::renderFrame);
        PlayerCloneEntity dummy = ((Map<?, PlayerCloneEntity>) ClientSide.state(ControlledPuppetModelRenderer.class, "MODELED_DUMMIES")).get(alex.m_20148_());
        assertTrue(ModeledPuppetVisuals.isModeledDummy(dummy));
        assertEquals(alex.m_20148_(), dummy.m_21805_());

        // A modeled dummy swimming is drawn fully in the swim pose.
        HumanoidModel<?> model = (HumanoidModel<?>) model(dummy);
        HumanoidModel<?> merged = Merged.of(PlayerCloneSwimAmountMixin.class, model);
        dummy.m_20124_(Pose.SWIMMING);
        // 0.3 is a partial swim amount, and the injector must raise it to the full 1.0.
        merged.f_102818_ = 0.3F;
        Merged.call(merged, "mechamaruAdditions$forceModeledSwimAmount", dummy, 0.0F, 0.0F, 1.0F, ci());
        assertEquals(1.0F, merged.f_102818_);
    }

    @Test
    void puppetRendererGivesEachVariantItsTextureAndScale() {
        UltimateMechamaruEntity puppet = spawn(CursedfateModEntities.ULTIMATE_MECHAMARU.get());
        Object renderer = client.mc.m_91290_().m_114382_(puppet);
        Object textured = Merged.of(UltimateMechamaruTextureMixin.class, renderer);
        Object living = Merged.of(UltimateMechamaruRendererMixin.class, renderer);
        // Standard returns no texture override (null). Each other variant maps to
        // textures/entities/<name>.png in the mechamaru_additions namespace.
        String[][] cases = {{"standard", null}, {"drill", "mechamaru_drill"}, {"scout", "mechamaru_scout"}, {"reinforced", "mechamaru_reinforced"}};
        for (String[] c : cases) {
            client.send(new ControlledPuppetVisualPacket(puppet.m_19879_(), c[0], true));
            CallbackInfoReturnable<ResourceLocation> cir = new CallbackInfoReturnable<>("getTextureLocation", true);
            Merged.call(textured, "mechamaruAdditions$variantTexture", puppet, cir);
            assertEquals(c[1] == null ? null : new ResourceLocation("mechamaru_additions", "textures/entities/" + c[1] + ".png"), cir.getReturnValue());
            PoseStack pose = new PoseStack();
            // The applied scale must equal that variant's renderScaleToPlayer, within 1.0E-6.
            Merged.call(living, "mechamaruRevivalCompat$scaleIdlePuppet", puppet, pose, 1.0F, ci());
            assertEquals(PuppetVariant.byId(c[0]).renderScaleToPlayer(), matrix(pose).m00(), 1.0E-6F, c[0]);
            CallbackInfo render = ci();
            // None of these four variants cancels the base render.
            Merged.call(living, "mechamaruRevivalCompat$hideBaseModeledPuppet", puppet, 0.0F, 1.0F, pose, null, 0, render);
            assertFalse(render.isCancelled());
        }
        // A flying scout leans into fast forward flight.
        client.send(new ControlledPuppetVisualPacket(puppet.m_19879_(), "scout", true));
        // Motion of 0.9 along z counts as fast forward flight, so a nonzero m21 term shows the
        // forward pitch.
        puppet.m_20242_(true);
        puppet.m_146922_(0.0F);
        puppet.m_20256_(new Vec3(0.0D, 0.0D, 0.9D));
        PoseStack pose = new PoseStack();
        Merged.call(living, "mechamaruRevivalCompat$scaleIdlePuppet", puppet, pose, 1.0F, ci());
        assertNotEquals(0.0F, matrix(pose).m21(), "pitched forward");
        // A modeled puppet's own render is cancelled (its dummy is drawn instead).
        client.send(new ControlledPuppetVisualPacket(puppet.m_19879_(), "modeled", true));
        CallbackInfo render = ci();
        Merged.call(living, "mechamaruRevivalCompat$hideBaseModeledPuppet", puppet, 0.0F, 1.0F, pose, null, 0, render);
        assertTrue(render.isCancelled());

        // Clones are drawn at the player's scale, and a swimming clone lies flat.
        PlayerCloneEntity clone = spawn(CursedfateModEntities.PLAYER_CLONE.get());
        // The same renderer mixin also covers clones, scaling a standing one to 0.9375.
        Object cloneRenderer = Merged.of(UltimateMechamaruRendererMixin.class, client.mc.m_91290_().m_114382_(clone));
        PoseStack clonePose = new PoseStack();
        Merged.call(cloneRenderer, "mechamaruRevivalCompat$scaleIdlePuppet", clone, clonePose, 1.0F, ci());
        assertEquals(0.9375F, matrix(clonePose).m00());
        // In the swim pose the injector zeroes m11, flattening the clone's vertical axis.
        clone.m_20124_(Pose.SWIMMING);
        Merged.call(cloneRenderer, "mechamaruAdditions$swimLikePlayer", clone, clonePose, 0.0F, 0.0F, 1.0F, ci());
        assertEquals(0.0F, matrix(clonePose).m11(), 1.0E-6F);
    }

    @Test
    void aPlayerInFormIsScaledToItsVariant() {
        // Two injectors scale a player: one on the vanilla player renderer, and one given a plain
        // Object as its target. Out of form both leave the scale at 1.0 and push nothing.
        Object vanilla = Merged.of(VanillaPlayerRenderScaleMixin.class, client.mc.m_91290_().m_114382_(client.mc.f_91074_));
        Object animated = Merged.of(ControlledMechamaruRenderScaleMixin.class, new Object());
        PoseStack pose = new PoseStack();
        Merged.call(vanilla, "mechamaruAdditions$scaleControlledPlayer", client.mc.f_91074_, pose, 1.0F, ci());
        Merged.call(animated, "mechamaruRevivalCompat$scaleControlledMechamaru", client.mc.f_91074_, 0.0F, 1.0F, pose, null, 0, ci());
        assertEquals(1.0F, matrix(pose).m00());
        assertEquals(0, pose.standinDepth());

        inForm(client.dev);
        client.send(new ControlledPuppetStatePacket("u", "Mech", "reinforced", true));
        Merged.call(vanilla, "mechamaruAdditions$scaleControlledPlayer", client.mc.f_91074_, pose, 1.0F, ci());
        // In reinforced form, the vanilla injector alone scales to 1.328125.
        assertEquals(1.328125F, matrix(pose).m00());
        Merged.call(animated, "mechamaruRevivalCompat$scaleControlledMechamaru", client.mc.f_91074_, 0.0F, 1.0F, pose, null, 0, ci());
        // The second injector multiplies by 1.328125 / 0.9375 ≈ 1.4167 on top, giving about 1.8815
        // in all.
        assertEquals(1.328125F * 1.328125F / 0.9375F, matrix(pose).m00(), 1.0E-5F);
        // The unscale injector pops what the scale injector pushed, so the two must run as a pair.
        // Afterwards only the vanilla 1.328125 remains and the depth is back to 0.
        Merged.call(animated, "mechamaruRevivalCompat$unscaleControlledMechamaru", client.mc.f_91074_, 0.0F, 1.0F, pose, null, 0, ci());
        assertEquals(0, pose.standinDepth(), "the animated renderer's scale is pushed and popped once");
        assertEquals(1.328125F, matrix(pose).m00());
    }

    @Test
    void modelMixinsPoseTheParts() {
        UltimateMechamaruEntity puppet = spawn(CursedfateModEntities.ULTIMATE_MECHAMARU.get());
        @SuppressWarnings("unchecked")
        Modelmechamaru<Entity> model = Merged.of(ModelMechamaruCrouchMixin.class,
                (Modelmechamaru<Entity>) model(puppet));
        // Head height at rest, taken before any pose, to show the standing pass returns to it.
        float restY = model.Head.f_104201_;
        for (Pose pose : new Pose[] {Pose.CROUCHING, Pose.SWIMMING, Pose.STANDING}) {
            puppet.m_20124_(pose);
            // The order within each pass is the reset injector, then the model's own call, then
            // the crouch injector. The reset is what brings the standing pass back to rest after
            // crouching and swimming.
            Merged.call(model, "mechamaruAdditions$resetPose", puppet, 0.0F, 0.0F, 10.0F, 0.0F, 0.0F, ci());
            model.m_6973_(puppet, 0.0F, 0.0F, 10.0F, 0.0F, 0.0F);
            Merged.call(model, "mechamaruAdditions$crouchPose", puppet, 0.0F, 0.0F, 10.0F, 0.0F, 0.0F, ci());
            // Crouching tilts the body by 0.5 and lowers the head to 4.2. Swimming leaves the body
            // untilted and moves the right arm and leg.
            if (pose == Pose.CROUCHING) {
                assertEquals(0.5F, model.Body.f_104203_);
                assertEquals(4.0F, model.RightLeg.f_104202_);
                assertEquals(12.2F, model.LeftLeg.f_104201_);
                assertEquals(4.2F, model.Head.f_104201_);
            } else if (pose == Pose.SWIMMING) {
                assertEquals(0.0F, model.Body.f_104203_);
                assertEquals(-5.0F, model.RightArm.f_104200_);
                assertEquals(12.0F, model.RightLeg.f_104201_);
            } else {
                assertEquals(restY, model.Head.f_104201_, "each frame starts from the rest pose");
            }
        }

        // A carried clone hangs limp and never swims.
        PlayerCloneEntity clone = spawn(CursedfateModEntities.PLAYER_CLONE.get());
        // Marks the clone as carried.
        client.send(new CarriedBodyStatePacket(clone.m_19879_(), clone.m_20148_(), true));
        HumanoidModel<?> humanoid = (HumanoidModel<?>) model(clone);
        HumanoidModel<?> arms = Merged.of(PlayerCloneArmVisualPoseMixin.class, humanoid);
        HumanoidModel<?> swim = Merged.of(PlayerCloneSwimAmountMixin.class, humanoid);
        clone.m_20124_(Pose.SWIMMING);
        swim.f_102818_ = 1.0F;
        // A carried clone gets swim amount 0 even in the swim pose, where a modeled dummy got 1.
        Merged.call(swim, "mechamaruAdditions$forceModeledSwimAmount", clone, 0.0F, 0.0F, 1.0F, ci());
        assertEquals(0.0F, swim.f_102818_);
        // A value of 0.7 is set first to show the injector overwrites it with 0. The injector also
        // sets fixed small angles on three other parts.
        humanoid.f_102808_.f_104203_ = 0.7F;
        Merged.call(arms, "mechamaruAdditions$applyBaseArmVisualPose", clone, 0.0F, 0.0F, 10.0F, 0.0F, 0.0F, ci());
        assertEquals(0.0F, humanoid.f_102808_.f_104203_);
        assertEquals(0.06F, humanoid.f_102811_.f_104203_);
        assertEquals(-0.05F, humanoid.f_102812_.f_104205_);
        assertEquals(0.02F, humanoid.f_102813_.f_104203_);
    }

    @Test
    void aCloneWearsItsOwnersSkin() {
        PlayerCloneEntity clone = spawn(CursedfateModEntities.PLAYER_CLONE.get());
        Object renderer = Merged.of(PlayerCloneRendererMixin.class, client.mc.m_91290_().m_114382_(clone));
        CallbackInfoReturnable<ResourceLocation> cir = new CallbackInfoReturnable<>("getTextureLocation", true);
        Merged.call(renderer, "mechamaruAdditions$useTrackedOwnerSkin", clone, cir);
        // The expected skin is the one the client's player info holds for Dev's UUID, the owner
        // set by spawn.
        assertEquals(client.mc.m_91403_().m_104949_(client.dev.m_20148_()).m_105337_(), cir.getReturnValue());
        // A clone standing free: the render runs whole and leaves the pose as it found it.
        PoseStack pose = new PoseStack();
        // The begin, parked-console and end injectors run in that order on one pose stack. For a
        // clone that is not carried, the depth returns to 0, so begin and end balance.
        Merged.call(renderer, "mechamaruAdditions$beginCarriedRender", clone, 0.0F, 1.0F, pose, client.mc.m_91269_().m_110104_(), 0, ci());
        Merged.call(renderer, "mechamaruAdditions$renderParkedConsole", clone, 0.0F, 1.0F, pose, client.mc.m_91269_().m_110104_(), 0, ci());
        Merged.call(renderer, "mechamaruAdditions$endCarriedRender", clone, 0.0F, 1.0F, pose, client.mc.m_91269_().m_110104_(), 0, ci());
        assertEquals(0, pose.standinDepth());
    }
}
