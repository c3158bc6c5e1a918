/*
 * Changes how the cursedfate clone renderer draws a player clone: when CarriedBodyState reports
 * the clone as carried, the model is moved, turned and shrunk to a spot behind its owner and a
 * line harness is added; otherwise a status panel may float in front of the clone. The HEAD hook
 * on render saves the clone's rotations, opens a PoseStack level with m_85836_ and sets
 * mechamaruAdditions$carriedPose. The RETURN hook then draws the harness, closes that level and
 * writes the rotations back, so the two must stay paired. The @Unique fields belong to the
 * renderer instance and are shared by every clone it draws; this includes the saved shadow radius,
 * which is zeroed while carried clones render and restored by the next uncarried one. The panel
 * reads the owner's capability data and PuppetSnapshotStore, and is built from flat quads and text
 * at fixed z layers.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evtenor.mechamarurevivalcompat.CarriedBodyState;
import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.client.PuppetSnapshotStore;

import cursedfate.client.renderer.PlayerCloneRenderer;
import cursedfate.entity.PlayerCloneEntity;
import cursedfate.network.CursedfateModVariables;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerCloneRenderer.class, remap = false)
public abstract class PlayerCloneRendererMixin {
    /**
     * Clones whose persistent data has this boolean set get no panel.
     */
    private static final String MODELED_DUMMY_TAG = "MechamaruAdditionsModeledDummy";
    private static final int SNAPSHOT_WIDTH = 426;
    private static final int SNAPSHOT_HEIGHT = 240;
    /**
     * Panel units become world units through this factor, so the 186-unit-wide shell spans about
     * 1.71 blocks and its 108-unit height about 0.99.
     */
    private static final float PANEL_SCALE = 0.0092F;
    /**
     * The panel centre sits 1.58 along the clone's horizontal forward vector and 1.66 above its
     * render origin, before the panel scale applies.
     */
    private static final float PANEL_DISTANCE = 1.58F;
    private static final float PANEL_HEIGHT = 1.66F;
    /**
     * Z layers in panel units, from back to front; later layers sit further forward so overlapping
     * quads keep a fixed order. The inner frame at 0.52 and the bar fills at 0.56 sit between
     * Z_DETAIL and Z_TEXT.
     */
    private static final float Z_BACK = -1.25F;
    private static final float Z_BASE = 0.0F;
    private static final float Z_PANEL = 0.12F;
    private static final float Z_WIDGET = 0.24F;
    private static final float Z_IMAGE = 0.36F;
    private static final float Z_DETAIL = 0.48F;
    private static final float Z_TEXT = 0.72F;
    /**
     * Every solid quad uses this texture and gets its colour from the vertex tint.
     */
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    /**
     * Set by the HEAD hook only once it has opened the carried pose level; the RETURN hook acts
     * only while this is true, and then clears it.
     */
    @Unique private boolean mechamaruAdditions$carriedPose;
    /**
     * True while the eight old* fields hold angles that still have to be written back onto the
     * clone.
     */
    @Unique private boolean mechamaruAdditions$restoreCarriedRotations;
    @Unique private float mechamaruAdditions$oldYRot;
    @Unique private float mechamaruAdditions$oldXRot;
    @Unique private float mechamaruAdditions$oldYRotO;
    @Unique private float mechamaruAdditions$oldXRotO;
    @Unique private float mechamaruAdditions$oldHeadRot;
    @Unique private float mechamaruAdditions$oldHeadRotO;
    @Unique private float mechamaruAdditions$oldBodyRot;
    @Unique private float mechamaruAdditions$oldBodyRotO;
    /**
     * A value of -1 means no radius is saved; the value is meaningful only while shadowSuppressed
     * is true.
     */
    @Unique private float mechamaruAdditions$normalShadowRadius = -1.0F;
    @Unique private boolean mechamaruAdditions$shadowSuppressed;
    /**
     * Yaw the harness is turned by. It is the owner's view yaw when the owner is loaded, else the
     * clone's own blended yaw.
     */
    @Unique private float mechamaruAdditions$carriedYaw;

    @Inject(
            method = "render(Lcursedfate/entity/PlayerCloneEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void mechamaruAdditions$beginCarriedRender(PlayerCloneEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // This runs on every uncarried render, so a radius zeroed for a carried clone comes back
        // the next time this renderer draws any uncarried clone.
        if (!CarriedBodyState.isCarried(entity)) {
            // Not carried: give the shadow its normal radius back.
            mechamaruAdditions$restoreShadowRadius();
            return;
        }
        // Done before the first-person check, so the radius is also zeroed on the path that
        // cancels the render.
        mechamaruAdditions$suppressShadowRadius();

        Minecraft minecraft = Minecraft.m_91087_();
        // Null when the clone has no owner UUID or that player is not in the client level; the
        // model then stays at the clone's own position.
        Player owner = ownerPlayer(minecraft, entity);
        // The local carrier in first person does not see the carried body.
        if (owner != null && owner == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON
                && minecraft.m_91288_() == minecraft.f_91074_) {
            // Cancelling at HEAD returns before the original body, so neither RETURN hook runs.
            // Nothing has been pushed or overwritten yet, which keeps the stack and the rotations
            // balanced.
            ci.cancel();
            return;
        }

        // Must be set together with the push below, because endCarriedRender pops exactly when
        // this flag is true.
        mechamaruAdditions$carriedPose = true;
        poseStack.m_85836_();
        if (owner != null) {
            // Temporarily align the clone with the owner's view yaw.
            float yaw = mechamaruAdditions$ownerViewYaw(owner, partialTicks);
            // Kept for endCarriedRender, which turns the harness by 180 minus this value.
            mechamaruAdditions$carriedYaw = yaw;
            mechamaruAdditions$forceCarriedRotation(entity, yaw);

            // Move the model from the clone's own position to the anchor behind the owner.
            Vec3 anchor = mechamaruAdditions$carriedVisualAnchor(owner, partialTicks, yaw);
            Vec3 clonePos = mechamaruAdditions$interpolatedPosition(entity, partialTicks);
            // The shift is anchor minus clone position on each axis; for example, anchor x 10.5
            // and clone x 7.0 move the pose by 3.5.
            poseStack.m_85837_(anchor.f_82479_ - clonePos.f_82479_, anchor.f_82480_ - clonePos.f_82480_, anchor.f_82481_ - clonePos.f_82481_);
        } else {
            // Without an owner there is no anchor. The harness uses the clone's yaw, blended by
            // partialTicks between f_19859_ and the current yaw, and the rotations are not forced.
            mechamaruAdditions$carriedYaw = Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_());
        }
        // Both paths apply this after any anchor shift: a 0.04 lift and a 74% scale, which the
        // later harness inherits as well.
        poseStack.m_85837_(0.0D, 0.04D, 0.0D);
        poseStack.m_85841_(0.74F, 0.74F, 0.74F);
    }

    @Inject(
            method = "render(Lcursedfate/entity/PlayerCloneEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"),
            remap = false
    )
    private void mechamaruAdditions$renderParkedConsole(PlayerCloneEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // Runs on every render that reaches RETURN; the carried check inside keeps the panel off
        // carried clones.
        mechamaruAdditions$renderParkedBodyInterface(entity, partialTicks, poseStack, buffer);
    }

    @Inject(
            method = "render(Lcursedfate/entity/PlayerCloneEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"),
            remap = false
    )
    private void mechamaruAdditions$endCarriedRender(PlayerCloneEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // Nothing to undo when HEAD returned early for an uncarried clone.
        if (!mechamaruAdditions$carriedPose) return;

        // Draw the harness in the carrier's yaw frame.
        poseStack.m_85836_();
        // Nested inside the carried level, so the harness shares the model's offset, lift and 0.74
        // scale.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - mechamaruAdditions$carriedYaw));
        mechamaruAdditions$drawCarryHarness(poseStack, buffer);
        poseStack.m_85849_();

        // Closes the level opened in beginCarriedRender; it must come after the harness pop so the
        // levels unwind in order.
        poseStack.m_85849_();
        // Does nothing when no owner was found, because the restore flag was never set on that
        // path.
        mechamaruAdditions$restoreCarriedRotation(entity);
        mechamaruAdditions$carriedPose = false;
    }

    /**
     * Coordinates are in the scaled carried frame: the frame spans x -0.42 to 0.42 and y 0.26 to
     * 1.82, and the braces sit at z -0.39 and -0.42 so they are offset from the frame plane.
     */
    private static void mechamaruAdditions$drawCarryHarness(PoseStack poseStack, MultiBufferSource buffer) {
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110504_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // argb(210, 90, 255, 226) packs to 0xD25AFFE2.
        int cyan = argb(210, 90, 255, 226);
        int amber = argb(190, 255, 205, 112);

        // Rectangular frame, two crossed braces and a middle bar.
        mechamaruAdditions$line(consumer, matrix, normal, -0.42F, 0.26F, -0.36F, -0.42F, 1.82F, -0.36F, cyan);
        mechamaruAdditions$line(consumer, matrix, normal, 0.42F, 0.26F, -0.36F, 0.42F, 1.82F, -0.36F, cyan);
        mechamaruAdditions$line(consumer, matrix, normal, -0.42F, 1.82F, -0.36F, 0.42F, 1.82F, -0.36F, amber);
        mechamaruAdditions$line(consumer, matrix, normal, -0.42F, 0.26F, -0.36F, 0.42F, 0.26F, -0.36F, amber);
        mechamaruAdditions$line(consumer, matrix, normal, -0.36F, 1.62F, -0.39F, 0.36F, 0.62F, -0.39F, cyan);
        mechamaruAdditions$line(consumer, matrix, normal, 0.36F, 1.62F, -0.39F, -0.36F, 0.62F, -0.39F, cyan);
        mechamaruAdditions$line(consumer, matrix, normal, -0.30F, 1.18F, -0.42F, 0.30F, 1.18F, -0.42F, amber);
    }

    private static void mechamaruAdditions$line(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        // Unpacks the argb layout made by argb back into 0 to 255 channels.
        int a = (color >>> 24) & 255;
        int r = (color >>> 16) & 255;
        int g = (color >>> 8) & 255;
        int b = color & 255;
        // Each call emits one two-vertex segment. The normal is the normalized segment
        // direction.
        Vector3f direction = new Vector3f(x1 - x0, y1 - y0, z1 - z0).normalize();
        // Each vertex carries position, colour and normal only, with no texture or light values,
        // on the RenderType.m_110504_ buffer.
        consumer.m_252986_(matrix, x0, y0, z0).m_6122_(r, g, b, a).m_252939_(normal, direction.x, direction.y, direction.z).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z1).m_6122_(r, g, b, a).m_252939_(normal, direction.x, direction.y, direction.z).m_5752_();
    }

    /**
     * Uses the owner's skin from the client's player list when it is known.
     */
    @Inject(
            method = "getTextureLocation",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void mechamaruAdditions$useTrackedOwnerSkin(PlayerCloneEntity entity, CallbackInfoReturnable<ResourceLocation> cir) {
        // A clone with no owner UUID leaves the original texture lookup untouched.
        UUID owner = entity.m_21805_();
        if (owner == null) return;

        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = minecraft.m_91403_();
        // A missing connection or a null PlayerInfo falls through to the original lookup.
        PlayerInfo info = connection == null ? null : connection.m_104949_(owner);
        if (info != null && info.m_105337_() != null) {
            // Setting a return value on this cancellable callback ends the method here, so the
            // original lookup is skipped only when a skin was found.
            cir.setReturnValue(info.m_105337_());
        }
    }

    private static void mechamaruAdditions$renderParkedBodyInterface(PlayerCloneEntity clone, float partialTicks, PoseStack poseStack, MultiBufferSource buffer) {
        // Clones tagged as modeled dummies never get a panel, and neither do carried clones.
        if (clone.getPersistentData().m_128471_(MODELED_DUMMY_TAG)) return;
        if (CarriedBodyState.isCarried(clone)) return;

        Minecraft minecraft = Minecraft.m_91087_();
        Player owner = ownerPlayer(minecraft, clone);
        boolean ownerControlling = owner != null && isControllingPuppet(owner);
        // With the owner in control, the full console is drawn. Otherwise the panel appears only
        // if isLikelyParkedBody holds, so an owner not loaded on this client can still get the
        // fallback.
        if (!ownerControlling && !isLikelyParkedBody(clone)) return;

        // The capability and the puppet UUID are looked up only on the controlling path; the
        // fallback shows placeholders instead.
        CursedfateModVariables.PlayerVariables cap = ownerControlling ? cursedFateCap(owner) : null;
        String activePuppetUuid = ownerControlling ? activePuppetUuid(minecraft, owner, cap) : "";
        Font font = minecraft.f_91062_;
        // Uses the clone's current yaw without partialTicks blending, so the panel follows the
        // clone's stored facing.
        float yaw = clone.m_146908_();
        Vec3 look = yawForward(yaw);

        poseStack.m_85836_();
        // Offsets are relative to the clone's render origin: x and z follow the forward vector
        // times 1.58, and y is a flat 1.66.
        poseStack.m_85837_(look.f_82479_ * PANEL_DISTANCE, PANEL_HEIGHT, look.f_82481_ * PANEL_DISTANCE);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        // The negative y scale makes panel y grow downward like screen coordinates, so negative y
        // values in the draw calls are at the top of the panel.
        poseStack.m_85841_(PANEL_SCALE, -PANEL_SCALE, PANEL_SCALE);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // The fallback's animated bars read this tick; it comes from the owner when the owner is
        // controlling, else from the clone.
        int tick = ownerControlling ? owner.f_19797_ : clone.f_19797_;

        if (ownerControlling) {
            drawRemoteConsole(poseStack, buffer, font, matrix, owner, clone, cap, activePuppetUuid, tick);
        } else {
            drawRemoteConsoleFallback(poseStack, buffer, font, matrix, clone, tick);
        }

        // Balances the push above; every path after that push reaches this pop.
        poseStack.m_85849_();
    }

    /**
     * Layout in panel units: the header text sits at y -38 and -28, the left box at x -72 to -8
     * holds the HP and CE gauges, the right box at x -6 to 74 holds the feed, and the footer at y
     * 34 shows the owner's block position.
     */
    private static void drawRemoteConsole(PoseStack poseStack, MultiBufferSource buffer, Font font, Matrix4f matrix,
            Player owner, PlayerCloneEntity clone, CursedfateModVariables.PlayerVariables cap, String activePuppetUuid, int tick) {
        drawConsoleShell(poseStack, buffer, argb(246, 37, 255, 214));
        draw(font, "PARKED HOST", -72, -38, 0x578F87, matrix, buffer);
        drawRight(font, "REMOTE RIG", 72, -38, 0x578F87, matrix, buffer);
        // fit trims the names to 112 and 74 units so the left and right header texts don't run
        // into each other.
        draw(font, fit(font, owner.m_7755_().getString().toUpperCase(), 112), -72, -28, 0xD8FFF8, matrix, buffer);
        drawRight(font, fit(font, puppetName(owner, activePuppetUuid).toUpperCase(), 74), 72, -28, 0x76FFEA, matrix, buffer);

        fillAtZ(poseStack, buffer, -6, -16, 80, 44, Z_WIDGET, argb(215, 2, 18, 20));
        frameAtZ(poseStack, buffer, -6, -16, 80, 44, 1, Z_DETAIL, argb(235, 32, 188, 174));
        // A null texture shows a dim placeholder with AWAITING FEED instead of the image.
        ResourceLocation snapshot = PuppetSnapshotStore.texture(activePuppetUuid);
        if (snapshot != null) {
            // The image is inset 2 units inside the 80 by 44 frame.
            drawTexture(poseStack, buffer, snapshot, -4, -14, 76, 40, Z_IMAGE);
        } else {
            fillAtZ(poseStack, buffer, -4, -14, 76, 40, Z_IMAGE, argb(135, 4, 18, 20));
            drawCentered(font, "AWAITING FEED", 34, 4, 0xFFFFD27A, matrix, buffer);
        }
        // Two thin fills form a crosshair near the centre of the feed; x 34 is the middle of the
        // 76-wide image that starts at -4.
        fillAtZ(poseStack, buffer, 28, 2, 12, 1, Z_DETAIL, argb(220, 180, 255, 244));
        fillAtZ(poseStack, buffer, 33, -3, 1, 12, Z_DETAIL, argb(220, 180, 255, 244));
        drawCentered(font, rangeAndBearing(clone, owner), 34, 18, 0xCFFFF8, matrix, buffer);

        // The ratio is clamped to 0..1 and rounded to a percent, and a max of 0 or less gives 0
        // instead of dividing by it. For example, 15 of 20 gives round(0.75 * 100) = 75.
        int hp = owner.m_21233_() <= 0.0F ? 0 : Math.round(Mth.m_14036_(owner.m_21223_() / owner.m_21233_(), 0.0F, 1.0F) * 100.0F);
        int ce = cePercent(cap);
        fillAtZ(poseStack, buffer, -72, -16, 64, 44, Z_WIDGET, argb(125, 1, 22, 24));
        frameAtZ(poseStack, buffer, -72, -16, 64, 44, 1, Z_DETAIL, argb(110, 22, 136, 125));
        draw(font, fit(font, "HP " + hp + "%", 58), -70, -11, 0xE5FFFA, matrix, buffer);
        fillAtZ(poseStack, buffer, -70, -1, 58, 4, Z_DETAIL, argb(145, 16, 58, 61));
        // Bar width is 56 scaled by the percent, with a floor of 1: 75% gives round(42.0) = 42,
        // and 0% still draws a 1-unit sliver.
        fillAtZ(poseStack, buffer, -69, 0, Math.max(1, Math.round(56 * hp / 100.0F)), 2, 0.56F, argb(225, 64, 255, 214));
        draw(font, fit(font, "CE " + ce + "%", 58), -70, 8, 0xB8FFF4, matrix, buffer);
        fillAtZ(poseStack, buffer, -70, 18, 58, 4, Z_DETAIL, argb(145, 16, 58, 61));
        fillAtZ(poseStack, buffer, -69, 19, Math.max(1, Math.round(56 * ce / 100.0F)), 2, 0.56F, argb(205, 122, 255, 219));
        // Right-aligned to x 72 and capped at 136 units wide.
        drawRight(font, fit(font, locationText(owner.m_20183_()), 136), 72, 34, 0xE1FFF8, matrix, buffer);
    }

    private static void drawRemoteConsoleFallback(PoseStack poseStack, MultiBufferSource buffer, Font font, Matrix4f matrix, PlayerCloneEntity clone, int tick) {
        drawConsoleShell(poseStack, buffer, argb(215, 37, 255, 214));
        // Uses the clone's display name when one is present, else the PARKED HOST label.
        String host = clone.m_7770_() == null ? "PARKED HOST" : clone.m_7770_().getString();
        draw(font, "PARKED HOST", -72, -38, 0x578F87, matrix, buffer);
        drawRight(font, "REMOTE RIG", 72, -38, 0x578F87, matrix, buffer);
        draw(font, fit(font, host.toUpperCase(), 112), -72, -28, 0xD8FFF8, matrix, buffer);
        drawRight(font, "REMOTE PUPPET", 72, -28, 0x76FFEA, matrix, buffer);

        fillAtZ(poseStack, buffer, -6, -16, 80, 44, Z_WIDGET, argb(185, 2, 18, 20));
        frameAtZ(poseStack, buffer, -6, -16, 80, 44, 1, Z_DETAIL, argb(190, 32, 188, 174));
        fillAtZ(poseStack, buffer, -4, -14, 76, 40, Z_IMAGE, argb(120, 4, 18, 20));
        drawCentered(font, "REMOTE FEED", 34, -1, 0xFFFFD27A, matrix, buffer);
        drawCentered(font, "OUT OF RANGE", 34, 11, 0xFF7AFFDB, matrix, buffer);
        drawCentered(font, "NO DISTANCE", 34, 18, 0xCFFFF8, matrix, buffer);

        fillAtZ(poseStack, buffer, -72, -16, 64, 44, Z_WIDGET, argb(115, 1, 22, 24));
        frameAtZ(poseStack, buffer, -72, -16, 64, 44, 1, Z_DETAIL, argb(95, 22, 136, 125));
        draw(font, "HP ?", -70, -11, 0xE5FFFA, matrix, buffer);
        fillAtZ(poseStack, buffer, -70, -1, 58, 4, Z_DETAIL, argb(145, 16, 58, 61));
        // Placeholder bars cycle: the width is 18 plus the tick mod 36, so 18 to 53, which stays
        // inside the 56-unit track; floorMod keeps the width in that range for negative ticks too.
        fillAtZ(poseStack, buffer, -69, 0, 18 + Math.floorMod(tick, 36), 2, 0.56F, argb(190, 64, 255, 214));
        draw(font, "CE ?", -70, 8, 0xB8FFF4, matrix, buffer);
        fillAtZ(poseStack, buffer, -70, 18, 58, 4, Z_DETAIL, argb(145, 16, 58, 61));
        fillAtZ(poseStack, buffer, -69, 19, 18 + Math.floorMod(tick, 36), 2, 0.56F, argb(205, 122, 255, 219));
        // Shows the clone's own position, since owner data is not available on this path.
        drawRight(font, fit(font, locationText(clone.m_20183_()), 136), 72, 34, 0xE1FFF8, matrix, buffer);
    }

    /**
     * Quads are drawn back to front. The opaque black quad at -1.27 sits just behind Z_BACK and
     * faces the other way, so the panel shows a solid back.
     */
    private static void drawConsoleShell(PoseStack poseStack, MultiBufferSource buffer, int outerAccent) {
        fillBackAtZ(poseStack, buffer, -93, -54, 186, 108, -1.27F, argb(255, 0, 0, 0));
        fillAtZ(poseStack, buffer, -93, -54, 186, 108, Z_BACK, argb(238, 1, 4, 5));
        fillAtZ(poseStack, buffer, -91, -52, 182, 104, Z_BASE, argb(238, 3, 8, 10));
        fillAtZ(poseStack, buffer, -84, -43, 168, 88, Z_PANEL, argb(88, 3, 30, 31));
        // The outer 2-unit frame takes the caller's accent colour; the two consoles pass the same
        // colour with different alpha.
        frameAtZ(poseStack, buffer, -86, -48, 172, 96, 2, Z_DETAIL, outerAccent);
        frameAtZ(poseStack, buffer, -80, -40, 160, 84, 1, 0.52F, argb(180, 104, 255, 234));
        fillAtZ(poseStack, buffer, -77, -40, 154, 21, Z_WIDGET, argb(190, 5, 39, 43));
        fillAtZ(poseStack, buffer, -77, 34, 154, 8, Z_WIDGET, argb(160, 6, 28, 30));
    }

    private static void drawCentered(Font font, String text, int x, int y, int color, Matrix4f matrix, MultiBufferSource buffer) {
        // The string is shifted left by half the width m_92895_ reports; for example, a 60-unit
        // string at x 34 starts at 4.
        font.m_272077_(Component.m_237113_(text), x - font.m_92895_(text) / 2.0F, y, textColor(color), false, textMatrix(matrix), buffer, Font.DisplayMode.NORMAL, 0, 15728880);
    }

    private static void draw(Font font, String text, int x, int y, int color, Matrix4f matrix, MultiBufferSource buffer) {
        // Every string goes through textColor and textMatrix, so it is drawn opaque and sits at
        // Z_TEXT in front of the quads.
        font.m_272077_(Component.m_237113_(text), x, y, textColor(color), false, textMatrix(matrix), buffer, Font.DisplayMode.NORMAL, 0, 15728880);
    }

    private static void drawRight(Font font, String text, int rightX, int y, int color, Matrix4f matrix, MultiBufferSource buffer) {
        // The width is subtracted first so the right edge lands at rightX; for example, 40 units
        // at 72 starts at 32.
        draw(font, text, rightX - font.m_92895_(text), y, color, matrix, buffer);
    }

    private static String ceText(CursedfateModVariables.PlayerVariables cap) {
        // A null capability reads 0/0. Both values are rounded separately, so 249.6 of 1000 reads
        // 250/1000.
        if (cap == null) return "0/0";
        return Math.round(cap.CursedEnegry) + "/" + Math.round(cap.CursedEnegryMax);
    }

    private static int cePercent(CursedfateModVariables.PlayerVariables cap) {
        // A max of 0 or less gives 0 instead of dividing. The ratio is clamped, so 1200 of 1000
        // reads 100 and 250 of 1000 reads 25.
        if (cap == null || cap.CursedEnegryMax <= 0.0D) return 0;
        return Math.round(Mth.m_14036_((float) (cap.CursedEnegry / cap.CursedEnegryMax), 0.0F, 1.0F) * 100.0F);
    }

    private static String puppetName(Player owner, String activePuppetUuid) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the local player's name from PuppetSnapshotStore is used, and only when it is not
        // blank; other owners fall through to the generic labels.
        if (minecraft.f_91074_ != null && owner.m_20148_().equals(minecraft.f_91074_.m_20148_())) {
            String buffered = PuppetSnapshotStore.controlledPuppetName();
            if (buffered != null && !buffered.isBlank()) return buffered;
        }
        // No locally known name: fall back to a generic label.
        return activePuppetUuid == null || activePuppetUuid.isBlank() ? "REMOTE RIG" : "PUPPET";
    }

    private static String fit(Font font, String text, int maxWidth) {
        // Strings within maxWidth pass unchanged; longer ones go to m_92834_ with the same limit.
        return font.m_92895_(text) <= maxWidth ? text : font.m_92834_(text, maxWidth);
    }

    private static String coords(BlockPos pos) {
        // Block x, y and z separated by spaces, for example 12 64 -30.
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private static String locationText(BlockPos pos) {
        return "LOCATION: " + coords(pos);
    }

    private static String rangeAndBearing(PlayerCloneEntity clone, Player owner) {
        // The square root of the m_20280_ value is floored and kept non-negative, so 30.25 gives
        // 5.5, shown as 5.
        int distance = Math.max(0, Mth.m_14107_(Math.sqrt(clone.m_20280_(owner))));
        return distance + " BLOCKS " + directionFrom(clone, owner);
    }

    private static String directionFrom(PlayerCloneEntity from, Player to) {
        // The bearing is measured from the clone toward the owner.
        double dx = to.m_20185_() - from.m_20185_();
        double dz = to.m_20189_() - from.m_20189_();
        // Within half a block on both x and z, the text reads HERE and no angle is taken from a
        // near-zero vector.
        if (Math.abs(dx) < 0.5D && Math.abs(dz) < 0.5D) return "HERE";

        // Angle as in Minecraft yaw: 0=south, 90=west, 180=north, 270=east.
        double angle = Math.toDegrees(Math.atan2(-dx, dz));
        // Each sector covers 45 degrees centred on its direction. For example, dx -10, dz 0 gives
        // atan2(10, 0) = 90, sector 2, W. And dx 0, dz -5 gives -180, sector -4, which wraps to 4,
        // N.
        int sector = Math.floorMod(Math.round((float) angle / 45.0F), 8);
        return switch (sector) {
            case 0 -> "S";
            case 1 -> "SW";
            case 2 -> "W";
            case 3 -> "NW";
            case 4 -> "N";
            case 5 -> "NE";
            case 6 -> "E";
            // After floorMod only 7 is left, so the default case covers SE.
            default -> "SE";
        };
    }

    private static void frame(PoseStack poseStack, MultiBufferSource buffer, int x, int y, int w, int h, int thickness, int color) {
        frameAtZ(poseStack, buffer, x, y, w, h, thickness, Z_BASE, color);
    }

    private static void frameAtZ(PoseStack poseStack, MultiBufferSource buffer, int x, int y, int w, int h, int thickness, float z, int color) {
        // Four strips of the given thickness lie along the inside of the w by h box, so the frame
        // never goes beyond it; each corner is filled twice.
        fillAtZ(poseStack, buffer, x, y, w, thickness, z, color);
        fillAtZ(poseStack, buffer, x, y + h - thickness, w, thickness, z, color);
        fillAtZ(poseStack, buffer, x, y, thickness, h, z, color);
        fillAtZ(poseStack, buffer, x + w - thickness, y, thickness, h, z, color);
    }

    private static void fill(PoseStack poseStack, MultiBufferSource buffer, int x, int y, int w, int h, int color) {
        fillAtZ(poseStack, buffer, x, y, w, h, Z_BASE, color);
    }

    private static void fillBackAtZ(PoseStack poseStack, MultiBufferSource buffer, int x, int y, int w, int h, float z, int color) {
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110452_(WHITE_TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        int a = (color >>> 24) & 0xFF;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        float minX = x;
        float minY = y;
        float maxX = x + w;
        float maxY = y + h;

        // The vertex order runs opposite to fillAtZ and the normal points to -z, so this quad
        // faces away from the panel's front quads.
        consumer.m_252986_(pose, minX, minY, z).m_6122_(r, g, b, a).m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, -1.0F).m_5752_();
        consumer.m_252986_(pose, maxX, minY, z).m_6122_(r, g, b, a).m_7421_(1.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, -1.0F).m_5752_();
        consumer.m_252986_(pose, maxX, maxY, z).m_6122_(r, g, b, a).m_7421_(1.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, -1.0F).m_5752_();
        consumer.m_252986_(pose, minX, maxY, z).m_6122_(r, g, b, a).m_7421_(0.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, -1.0F).m_5752_();
    }

    private static void fillAtZ(PoseStack poseStack, MultiBufferSource buffer, int x, int y, int w, int h, float z, int color) {
        // Each fill is a quad on WHITE_TEXTURE tinted by the vertex colour, with texture
        // coordinates covering the whole texture.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110452_(WHITE_TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        int a = (color >>> 24) & 0xFF;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        float minX = x;
        float minY = y;
        float maxX = x + w;
        float maxY = y + h;

        consumer.m_252986_(pose, minX, minY, z).m_6122_(r, g, b, a).m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose, minX, maxY, z).m_6122_(r, g, b, a).m_7421_(0.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose, maxX, maxY, z).m_6122_(r, g, b, a).m_7421_(1.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose, maxX, minY, z).m_6122_(r, g, b, a).m_7421_(1.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    private static void drawTexture(PoseStack poseStack, MultiBufferSource buffer, ResourceLocation texture, int x, int y, int w, int h, float z) {
        // Same quad layout as fillAtZ, but on the given texture with an opaque white tint so the
        // image keeps its colours. u and v run 0 to 1, stretching the texture to the rectangle.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110452_(texture));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        float minX = x;
        float minY = y;
        float maxX = x + w;
        float maxY = y + h;

        consumer.m_252986_(pose, minX, minY, z).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose, minX, maxY, z).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose, maxX, maxY, z).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose, maxX, minY, z).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    private static int argb(int a, int r, int g, int b) {
        // Each channel is masked to 8 bits before shifting, so an out-of-range input cannot spill
        // into the next channel; argb(255, 0, 0, 0) is 0xFF000000.
        return ((a & 255) << 24) | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
    }

    /**
     * Colours given without an alpha byte are drawn fully opaque, so call sites
     * can use the 0x00RRGGBB form.
     */
    private static int textColor(int color) {
        // For example, 0x578F87 becomes 0xFF578F87, while 0xFFFFD27A already has alpha and passes
        // through unchanged.
        return (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
    }

    /**
     * Moves text slightly in front of the panel quads.
     */
    private static Matrix4f textMatrix(Matrix4f matrix) {
        // The matrix is copied first, so the shared panel matrix is not moved for later quads.
        return new Matrix4f(matrix).translate(0.0F, 0.0F, Z_TEXT);
    }

    private static Vec3 yawForward(float yaw) {
        float radians = yaw * ((float) Math.PI / 180.0F);
        // y is always 0, so the vector is horizontal; it positions both the panel and the carried
        // anchor.
        return new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
    }

    private static Vec3 mechamaruAdditions$carriedVisualAnchor(Player owner, float partialTicks, float yaw) {
        Vec3 ownerPos = mechamaruAdditions$interpolatedPosition(owner, partialTicks);
        Vec3 forward = yawForward(yaw);

        // Behind and above the owner.
        return ownerPos.m_82549_(forward.m_82490_(-0.58D)).m_82520_(0.0D, 0.36D, 0.0D);
    }

    private static float mechamaruAdditions$ownerViewYaw(Player owner, float partialTicks) {
        // Interpolated view yaw of the owner.
        return owner.m_5675_(partialTicks);
    }

    @Unique
    private void mechamaruAdditions$forceCarriedRotation(PlayerCloneEntity entity, float yaw) {
        // All eight angles are saved before any is overwritten; restoreCarriedRotation writes back
        // exactly these.
        mechamaruAdditions$oldYRot = entity.m_146908_();
        mechamaruAdditions$oldXRot = entity.m_146909_();
        mechamaruAdditions$oldYRotO = entity.f_19859_;
        mechamaruAdditions$oldXRotO = entity.f_19860_;
        mechamaruAdditions$oldHeadRot = entity.f_20885_;
        mechamaruAdditions$oldHeadRotO = entity.f_20886_;
        mechamaruAdditions$oldBodyRot = entity.f_20883_;
        mechamaruAdditions$oldBodyRotO = entity.f_20884_;

        // The carried body faces opposite to the owner's view.
        yaw = Mth.m_14177_(yaw + 180.0F);
        // Current and previous values get the same angle, so any blend between them by
        // partialTicks returns it; pitch is set to 0.
        entity.m_146922_(yaw);
        entity.m_146926_(0.0F);
        entity.f_19859_ = yaw;
        entity.f_19860_ = 0.0F;
        entity.f_20885_ = yaw;
        entity.f_20886_ = yaw;
        entity.f_20883_ = yaw;
        entity.f_20884_ = yaw;
        mechamaruAdditions$restoreCarriedRotations = true;
    }

    @Unique
    private void mechamaruAdditions$restoreCarriedRotation(PlayerCloneEntity entity) {
        // Restores only after a matching force, so saved values from an earlier clone are never
        // written onto one that wasn't forced.
        if (!mechamaruAdditions$restoreCarriedRotations) return;
        entity.m_146922_(mechamaruAdditions$oldYRot);
        entity.m_146926_(mechamaruAdditions$oldXRot);
        entity.f_19859_ = mechamaruAdditions$oldYRotO;
        entity.f_19860_ = mechamaruAdditions$oldXRotO;
        entity.f_20885_ = mechamaruAdditions$oldHeadRot;
        entity.f_20886_ = mechamaruAdditions$oldHeadRotO;
        entity.f_20883_ = mechamaruAdditions$oldBodyRot;
        entity.f_20884_ = mechamaruAdditions$oldBodyRotO;
        mechamaruAdditions$restoreCarriedRotations = false;
    }

    @Unique
    private void mechamaruAdditions$suppressShadowRadius() {
        EntityRendererAccessor accessor = (EntityRendererAccessor) (Object) this;
        // The normal radius is read only on the first suppression; a later carried render would
        // otherwise save the 0 set below.
        if (!mechamaruAdditions$shadowSuppressed) {
            mechamaruAdditions$normalShadowRadius = accessor.mechamaruAdditions$shadowRadius();
            mechamaruAdditions$shadowSuppressed = true;
        }
        accessor.mechamaruAdditions$shadowRadius(0.0F);
    }

    @Unique
    private void mechamaruAdditions$restoreShadowRadius() {
        if (!mechamaruAdditions$shadowSuppressed) return;
        ((EntityRendererAccessor) (Object) this)
                .mechamaruAdditions$shadowRadius(mechamaruAdditions$normalShadowRadius);
        // Resets to the -1 marker so the next suppression reads a fresh radius.
        mechamaruAdditions$normalShadowRadius = -1.0F;
        mechamaruAdditions$shadowSuppressed = false;
    }

    private static Vec3 mechamaruAdditions$interpolatedPosition(Entity entity, float partialTicks) {
        // Each axis is blended by partialTicks between f_19790_, f_19791_, f_19792_ and the
        // current coordinates. Owner and clone use the same rule, so their difference is taken at
        // the same moment.
        double x = Mth.m_14139_((double) partialTicks, entity.f_19790_, entity.m_20185_());
        double y = Mth.m_14139_((double) partialTicks, entity.f_19791_, entity.m_20186_());
        double z = Mth.m_14139_((double) partialTicks, entity.f_19792_, entity.m_20189_());
        return new Vec3(x, y, z);
    }

    private static Player ownerPlayer(Minecraft minecraft, PlayerCloneEntity clone) {
        UUID owner = clone.m_21805_();
        // Null when the clone has no owner UUID or the client has no level loaded.
        if (owner == null || minecraft.f_91073_ == null) return null;
        // Linear scan of the level's players; returns null when the owner is not among them.
        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (owner.equals(player.m_20148_())) return player;
        }
        return null;
    }

    private static boolean isLikelyParkedBody(PlayerCloneEntity clone) {
        // True only when both m_8077_ and m_20151_ are true for the clone.
        return clone.m_8077_() && clone.m_20151_();
    }

    private static boolean isControllingPuppet(Player player) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        // Needs the capability, its InMechamaruForm flag and PuppetTechniqueAccess approval; if
        // any one is missing, no full console is drawn.
        return cap != null && cap.InMechamaruForm && PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cap);
    }

    private static String activePuppetUuid(Minecraft minecraft, Player owner, CursedfateModVariables.PlayerVariables cap) {
        // For the local owner, the snapshot store's UUID wins when it is not blank. Otherwise the
        // capability's MechamaruUUID is used, and a missing capability gives an empty string.
        if (minecraft.f_91074_ != null && owner.m_20148_().equals(minecraft.f_91074_.m_20148_())) {
            String local = cleanUuid(PuppetSnapshotStore.controlledPuppetUuid());
            if (!local.isBlank()) return local;
        }
        return cap == null ? "" : cleanUuid(cap.MechamaruUUID);
    }

    private static String cleanUuid(String uuid) {
        // Null and the two-character string of double quotes both become empty, so callers only
        // need an isBlank test.
        return uuid == null || "\"\"".equals(uuid) ? "" : uuid;
    }

    private static CursedfateModVariables.PlayerVariables cursedFateCap(Player player) {
        // ifPresent calls the setter only when the capability exists, so otherwise the reference
        // stays null and this returns null.
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        return ref.get();
    }
}
