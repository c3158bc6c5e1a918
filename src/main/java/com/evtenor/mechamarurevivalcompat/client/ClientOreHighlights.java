/*
 * Shows a short-lived set of block outlines and a HUD panel for up to 512 positions sent by the
 * server. show stores the positions along with the f_91074_ tick count at that moment, an expiry
 * 160 ticks later and the current f_91073_ object. Both render handlers first call shouldClear and
 * wipe all state once the tick leaves that window, the level object changes, or either field is
 * null. The world pass draws pulsing line boxes with depth testing off, and the GUI pass draws a
 * bordered panel with a moving sweep bar and the node count.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ClientOreHighlights {
    private static final List<BlockPos> HIGHLIGHTS = new ArrayList<>();
    /**
     * With no f_91074_ at show time, this and shownAtTick are both 0, so shouldClear wipes the
     * list on the next render unless the tick is exactly 0.
     */
    private static int visibleUntilTick;
    private static int shownAtTick;
    /**
     * Held as Object and compared by identity only, so a switch to any other f_91073_ instance
     * clears the highlights.
     */
    private static Object highlightedLevel;

    private ClientOreHighlights() {
    }

    public static void show(List<BlockPos> positions) {
        Minecraft minecraft = Minecraft.m_91087_();
        HIGHLIGHTS.clear();
        if (positions != null) {
            // Keeps the first 512 positions in list order and drops the rest.
            HIGHLIGHTS.addAll(positions.stream().limit(512).toList());
        }
        shownAtTick = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_;
        // Example: shown at tick 1000, the highlights stay through tick 1160, because shouldClear
        // fires only when the tick is greater than visibleUntilTick.
        visibleUntilTick = minecraft.f_91074_ == null ? 0 : shownAtTick + 160;
        highlightedLevel = minecraft.f_91073_;
    }

    public static void clear() {
        HIGHLIGHTS.clear();
        visibleUntilTick = 0;
        shownAtTick = 0;
        highlightedLevel = null;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (shouldClear(minecraft)) {
            clear();
            return;
        }
        // When m_92176_().m_90612_() is false, drawing is skipped without clearing, so the boxes
        // reappear if that changes within the window.
        if (HIGHLIGHTS.isEmpty() || !minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        int tick = minecraft.f_91074_.f_19797_;
        // pulse swings between 0.20 and 0.90, with a period of about 26 ticks (2π / 0.24).
        float pulse = 0.55F + 0.35F * (float) Math.sin(tick * 0.24D);
        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();

        // Depth test and depth writes are off so the boxes show through blocks. The changed states
        // are restored after the upload.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172757_);
        RenderSystem.lineWidth(2.0F);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.LINES, DefaultVertexFormat.f_166851_);
        poseStack.m_85836_();
        // Subtracting the camera position turns world block coordinates into camera-relative ones
        // for the line vertices.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (BlockPos pos : HIGHLIGHTS) {
            // As pulse runs from 0.20 to 0.90, the box inflation grows from 0.035 to 0.0525 and
            // the alpha from 0.68 to 0.89.
            AABB box = new AABB(pos).m_82400_(0.03D + 0.025D * pulse);
            LevelRenderer.m_109646_(poseStack, buffer, box, 0.18F, 1.0F, 0.78F, 0.62F + pulse * 0.3F);
        }
        // The pose is popped before the upload because the vertices already carry the translation.
        poseStack.m_85849_();
        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.lineWidth(1.0F);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (shouldClear(minecraft)) {
            clear();
            return;
        }
        if (HIGHLIGHTS.isEmpty()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        // The panel is at most 164 pixels wide and narrows on small windows. y stays at least 20.
        int w = Math.min(164, width - 24);
        int x = 12;
        int y = Math.max(20, height - 94);
        int tick = minecraft.f_91074_.f_19797_;
        // With w = 164, sweep advances 5 pixels per tick through -12..175 and wraps every 188
        // pixels, about 37.6 ticks.
        int sweep = Math.floorMod(tick * 5, w + 24) - 12;

        graphics.m_280509_(x, y, x + w, y + 34, 0xB802080B);
        stroke(graphics, x, y, w, 34, 0xCC72FFE8);
        graphics.m_280509_(x + sweep, y + 1, x + sweep + 10, y + 33, 0x3372FFE8);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("ORE LATTICE"), x + 7, y + 6, 0xFF72FFE8, false);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_(HIGHLIGHTS.size() + " HIGHLIGHTED NODES"), x + 7,
                y + 19, 0xFFD6FFF4, false);
    }

    /**
     * Draws a one-pixel border just inside the given rectangle as four fills.
     */
    private static void stroke(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * && binds tighter than ||, so the level comparison applies only once show has recorded a
     * level.
     */
    private static boolean shouldClear(Minecraft minecraft) {
        return minecraft.f_91073_ == null
                || minecraft.f_91074_ == null
                || highlightedLevel != null && highlightedLevel != minecraft.f_91073_
                || minecraft.f_91074_.f_19797_ < shownAtTick
                || minecraft.f_91074_.f_19797_ > visibleUntilTick;
    }
}
