/*
 * Scales the player model drawn by the external animated player renderer while the player is a
 * controlled puppet or in Mechamaru form. The class is marked Pseudo, so the mixin is skipped if
 * that renderer class is not present. At HEAD it pushes a pose, scales all three axes by the
 * variant's controlled render multiplier and records that it did so. At RETURN it pops that pose
 * only if the flag says one was pushed, so every push is matched by exactly one pop and later
 * rendering keeps the original transform.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenor.mechamarurevivalcompat.client.ClientPuppetVariantVisuals;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import cursedfate.network.CursedfateModVariables;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.kleiders.kleidersplayerrenderer.KleidersPlayerAnimatedRenderer", remap = false)
public abstract class ControlledMechamaruRenderScaleMixin {
    /**
     * Carries the "pose pushed" state from the HEAD callback to the RETURN callback of the same
     * render call. It is kept per thread.
     */
    private static final ThreadLocal<Boolean> PUSHED_SCALE = ThreadLocal.withInitial(() -> false);

    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), remap = false)
    private void mechamaruRevivalCompat$scaleControlledMechamaru(AbstractClientPlayer player, float entityYaw,
                                                                 float partialTicks, PoseStack poseStack,
                                                                 MultiBufferSource buffer, int packedLight,
                                                                 CallbackInfo ci) {
        if (!isControlledMechamaru(player)) {
            // Clearing the flag keeps a stale true from an earlier call from popping a pose that
            // this call never pushed.
            PUSHED_SCALE.set(false);
            return;
        }

        PuppetVariant variant = ClientPuppetVariantVisuals.variantFor(player);
        float scale = variant.controlledRenderScaleMultiplier();
        // Pushes a new pose entry first, so the scale below applies only inside this render and is
        // undone by the pop at RETURN.
        poseStack.m_85836_();
        poseStack.m_85841_(scale, scale, scale);
        PUSHED_SCALE.set(true);
    }

    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"), remap = false)
    private void mechamaruRevivalCompat$unscaleControlledMechamaru(AbstractClientPlayer player, float entityYaw,
                                                                   float partialTicks, PoseStack poseStack,
                                                                   MultiBufferSource buffer, int packedLight,
                                                                   CallbackInfo ci) {
        // Pops only when HEAD pushed, so the pose stack depth stays balanced for unscaled players.
        if (PUSHED_SCALE.get()) {
            poseStack.m_85849_();
            PUSHED_SCALE.set(false);
        }
    }

    /**
     * True when the client-side visuals mark the player as controlled, or when the capability says
     * InMechamaruForm. If the capability is absent, only the first check counts.
     */
    private static boolean isControlledMechamaru(AbstractClientPlayer player) {
        AtomicBoolean result = new AtomicBoolean(ClientPuppetVariantVisuals.isControlled(player));
        player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            if (cap.InMechamaruForm) {
                result.set(true);
            }
        });
        return result.get();
    }
}
