/*
 * Client render hooks for players who control a mechamaru. At highest priority, the living-render
 * event is cancelled for controlled players whose variant is not MODELED, except for the local
 * player while a screen is open. At lowest priority, with cancelled events received, a name tag is
 * drawn for every controlled player whose render was cancelled, whether this class or another
 * handler cancelled it. A player counts as controlled when ClientPuppetVariantVisuals says so or
 * the capability flag InMechamaruForm is set.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import cursedfate.network.CursedfateModVariables;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ControlledMechamaruClientHooks {
    /**
     * Squared so it can be compared with the m_20280_ result without a square root: 64 blocks.
     */
    private static final double NAME_TAG_MAX_DISTANCE_SQR = 64.0D * 64.0D;
    private static final float CONTROLLED_NAME_TAG_EXTRA_HEIGHT = 0.35F;
    private static final float NAME_TAG_MODEL_HEIGHT = 1.8F;
    /**
     * Adds 0.48 and the height gained beyond a 1.0625 scale, times the model height, to the normal
     * offset. At a scale of exactly 1.0625 the total is 0.35 + 0 + 0.48 = 0.83.
     */
    private static final float REINFORCED_NAME_TAG_EXTRA_HEIGHT = CONTROLLED_NAME_TAG_EXTRA_HEIGHT
            + (PuppetVariant.REINFORCED.renderScaleToPlayer() - 1.0625F) * NAME_TAG_MODEL_HEIGHT
            + 0.48F;

    private ControlledMechamaruClientHooks() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPreSuppressBase(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }

        if (isControlledMechamaru(player)
                && ClientPuppetVariantVisuals.variantFor(player) != PuppetVariant.MODELED
                && !isLocalScreenPreview(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Running last with receiveCanceled lets this see a cancellation made by any handler. It acts
     * only on cancelled events, since otherwise the normal render runs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (!event.isCanceled() || !(event.getEntity() instanceof AbstractClientPlayer player) || !isControlledMechamaru(player)) {
            return;
        }

        renderControlledNameTag(event, player);
    }

    private static void renderControlledNameTag(RenderLivingEvent.Pre<?, ?> event, AbstractClientPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        Entity cameraEntity = mc.m_91288_();
        // No tag is drawn when viewing from the player itself.
        if (mc.f_91074_ == null || cameraEntity == null || cameraEntity == player) {
            return;
        }

        if (player.m_20177_(mc.f_91074_) || player.m_20280_(cameraEntity) > NAME_TAG_MAX_DISTANCE_SQR) {
            return;
        }

        Component displayName = player.m_5446_();
        PuppetVariant variant = ClientPuppetVariantVisuals.variantFor(player);
        float extraHeight = variant == PuppetVariant.REINFORCED
                ? REINFORCED_NAME_TAG_EXTRA_HEIGHT
                : CONTROLLED_NAME_TAG_EXTRA_HEIGHT;
        PoseStack poseStack = event.getPoseStack();
        // Pushed here and popped at the end; every path past this point must reach the pop to keep
        // the stack balanced.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, player.m_278726_() + extraHeight, 0.0D);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // The negative x and y factors flip the text the right way round for the view.
        poseStack.m_85841_(-0.025F, -0.025F, 0.025F);

        Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
        Font font = mc.f_91062_;
        // Half the text width, negated, centres the text on the tag's origin.
        float x = (float) (-font.m_92852_(displayName)) / 2.0F;
        // The background opacity goes into the top byte; with a result of 0.25 it is (int)(63.75)
        // = 63, shifted left by 24.
        int backgroundColor = (int) (mc.f_91066_.m_92141_(0.25F) * 255.0F) << 24;
        font.m_272077_(
                displayName,
                x,
                0.0F,
                553648127,
                false,
                matrix4f,
                event.getMultiBufferSource(),
                Font.DisplayMode.SEE_THROUGH,
                backgroundColor,
                event.getPackedLight());

        // The second, opaque pass is skipped when m_20163_ is true, leaving only the see-through
        // pass.
        if (!player.m_20163_()) {
            font.m_272077_(
                    displayName,
                    x,
                    0.0F,
                    -1,
                    false,
                    matrix4f,
                    event.getMultiBufferSource(),
                    Font.DisplayMode.NORMAL,
                    0,
                    event.getPackedLight());
        }

        poseStack.m_85849_();
    }

    /**
     * The lambda cannot assign a local, so an AtomicBoolean holds the result. When the capability
     * is absent, the isControlled value stands alone.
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

    /**
     * Both must hold: the player is the local player, and f_91080_ is non-null.
     */
    private static boolean isLocalScreenPreview(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ == player && minecraft.f_91080_ != null;
    }
}
