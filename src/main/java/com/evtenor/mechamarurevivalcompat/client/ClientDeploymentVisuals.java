/*
 * Plays a timed client-side effect at a world point: show stores the point, a label, the phase and
 * a clamped duration in static fields, and starts a countdown. Each client tick lowers the
 * remaining count, and while any remain the level-render handler draws line geometry around the
 * point and the GUI handler draws a top panel with a progress bar. Every radius, alpha and bar
 * width comes from progress, the share of the duration already spent. The impact phase draws
 * expanding shock rings, ground spokes and boxes placed by sampling nearby blocks; the other phase
 * draws widening rings, a clipped grid and approach markers. Calling show again restarts the timer
 * and replaces the current effect.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ClientDeploymentVisuals {
    /**
     * World position of the effect centre; every world vertex is drawn relative to it, and the
     * inbound HUD prints it rounded.
     */
    private static double x;
    private static double y;
    private static double z;
    /**
     * Upper-cased label shown in the impact HUD; show sets it to "PUPPET" when no usable name is
     * given.
     */
    private static String name = "";
    /**
     * Remaining ticks. Zero means idle, and both render handlers return at once.
     */
    private static int ticks;
    /**
     * Clamped duration set by show; elapsed time is totalTicks - ticks.
     */
    private static int totalTicks;
    /**
     * Picks the phase for the world drawing, the HUD text and the sounds.
     */
    private static boolean impact;

    private ClientDeploymentVisuals() {
    }

    /**
     * Resets all state and restarts the countdown. The duration is clamped per phase: impact to
     * 44..92 ticks, inbound to 50..400, so a request of 20 impact ticks becomes 44 and 500 inbound
     * ticks becomes 400. Sounds play only when the sound manager is present, and the inbound phase
     * adds a second sound.
     */
    public static void show(double newX, double newY, double newZ, String puppetName, boolean impactPhase, int durationTicks) {
        x = newX;
        y = newY;
        z = newZ;
        name = puppetName != null && !puppetName.isBlank() ? puppetName.toUpperCase() : "PUPPET";
        impact = impactPhase;
        // The clamp also keeps totalTicks positive after any show call.
        totalTicks = Mth.m_14045_(durationTicks, impact ? 44 : 50, impact ? 92 : 400);
        ticks = totalTicks;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91106_() != null) {
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    impact ? SoundEvents.f_11913_ : SoundEvents.f_11736_,
                    impact ? 0.60F : 1.48F,
                    impact ? 0.46F : 0.32F));
            if (!impact) {
                minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12216_.m_203334_(),
                        0.68F,
                        0.25F));
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the timer drops once per client tick and not twice.
        if (event.phase == TickEvent.Phase.END && ticks > 0) {
            ticks--;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing at this stage places the lines after translucent blocks in the frame.
        if (ticks <= 0 || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Both the player and the level must exist; the impact path reads blocks from the level.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        // The first frame after show gives elapsed 0 and progress 0; the last visible frame has
        // ticks 1, so progress peaks at (T-1)/T, e.g. 43/44 for a 44-tick impact. Math.max guards
        // the division when totalTicks is 0.
        int elapsed = totalTicks - ticks;
        float progress = (float) elapsed / Math.max(1, totalTicks);
        // Smoothstep easing, used only by the inbound drawing.
        float eased = smooth(progress);

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        poseStack.m_85836_();
        // The translation is relative to the camera, so local coordinates are offsets from the
        // stored point, and local y = 0 sits 0.035 above the stored y.
        poseStack.m_85837_(x - camera.f_82479_, y + 0.035 - camera.f_82480_, z - camera.f_82481_);

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110504_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        if (impact) {
            drawImpactWorld(minecraft, consumer, matrix, normal, progress);
        } else {
            drawInboundWorld(consumer, matrix, normal, progress, eased);
        }

        // Flushing this batch draws the queued lines now, while the pose push is still active; the
        // pop follows so later rendering keeps its own transform.
        buffers.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    /**
     * Growth uses eased squared, so the rings widen slowly at first and quickly near the end. With
     * eased at 0.5, grow is 0.25 and the outer radius is 3.4 + 4.05 = 7.45, rising to 19.6 at
     * eased 1. Alphas also rise with eased, e.g. cyan goes from 118 to 250.
     */
    private static void drawInboundWorld(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float progress, float eased) {
        int cyan = rgba(122, 255, 219, 118 + Mth.m_14143_(eased * 132));
        int amber = rgba(255, 210, 122, 76 + Mth.m_14143_(eased * 150));
        int violet = rgba(185, 168, 255, 54 + Mth.m_14143_(eased * 112));
        // Pulse oscillates between 0 and 1 with elapsed ticks, adding a small shimmer to the inner
        // ring and the outer pulse ring.
        float pulse = 0.5F + 0.5F * Mth.m_14031_((totalTicks - ticks) * 0.14F);
        float grow = eased * eased;
        float outerRadius = 3.4F + grow * 16.2F;

        // Rings start tight around the landing point and widen as the approach progresses.
        drawRing(consumer, matrix, normal, 0.45F + grow * 3.45F + pulse * 0.14F, cyan);
        drawRing(consumer, matrix, normal, 1.20F + grow * 8.8F, amber);
        drawRing(consumer, matrix, normal, 2.20F + grow * 13.8F, violet);
        drawRing(consumer, matrix, normal, outerRadius, rgba(122, 255, 219, Mth.m_14143_(76 + eased * 112)));
        float outerPulse = outerRadius + 0.18F + pulse * 0.06F;
        drawRing(consumer, matrix, normal, outerPulse, rgba(255, 210, 122, Mth.m_14143_(52 + eased * 92)));
        // Passes grow as the grid's progress value, and the outer radius becomes the clipping
        // circle for the grid and the rails.
        drawLandingGrid(consumer, matrix, normal, rgba(122, 255, 219, Mth.m_14143_(132 + eased * 123)), grow, outerRadius);
        drawApproachRails(consumer, matrix, normal, cyan, amber, grow, pulse, outerRadius);
    }

    /**
     * Both rings fade linearly to transparent as progress reaches 1. The main ring grows from
     * radius 1.4 to 11.2, and the second stays at 66% of it.
     */
    private static void drawImpactWorld(Minecraft minecraft, VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float progress) {
        float fade = 1.0F - progress;
        float radius = 1.40F + progress * 9.80F;
        drawRing(consumer, matrix, normal, radius, rgba(255, 210, 122, Mth.m_14143_(230 * fade)));
        drawRing(consumer, matrix, normal, radius * 0.66F, rgba(122, 255, 219, Mth.m_14143_(170 * fade)));
        drawGroundBurst(consumer, matrix, normal, progress, fade);
        drawFakeBlockShock(minecraft, consumer, matrix, normal, progress, fade);
    }

    /**
     * Places small wireframe boxes in up to six staggered rings around the block 0.6 below the
     * centre. Ring k starts once progress passes k*0.11/2.35 and reaches full size when progress
     * is (1 + 0.11k)/2.35, e.g. about 0.426 for ring 0 and 0.66 for ring 5. Ring k has 18 + 8k
     * boxes, so ring 5 has 58.
     */
    private static void drawFakeBlockShock(Minecraft minecraft, VertexConsumer consumer, Matrix4f matrix,
                                           Matrix3f normal, float progress, float fade) {
        BlockPos center = BlockPos.m_274561_(x, y - 0.6D, z);
        for (int ring = 0; ring < 6; ring++) {
            float ringProgress = Mth.m_14036_((progress * 2.35F) - (ring * 0.11F), 0.0F, 1.0F);
            // Rings that have not started yet are skipped, which gives the outward ripple.
            if (ringProgress <= 0.0F) {
                continue;
            }
            float radius = 0.80F + ring * 1.28F + ringProgress * 3.10F;
            int count = 18 + ring * 8;
            for (int i = 0; i < count; i++) {
                float angle = (i * 6.2831855F / count) + ring * 0.33F;
                // Floored offsets snap each sample to a whole-block column; neighbouring angles
                // can land on the same column.
                int bx = Mth.m_14143_(Mth.m_14089_(angle) * radius);
                int bz = Mth.m_14143_(Mth.m_14031_(angle) * radius);
                BlockPos sample = center.m_7918_(bx, 0, bz);
                BlockState state = minecraft.f_91073_.m_8055_(sample);
                // The sampled block state picks one of two colours, and both fade with the effect.
                int color = state.m_60795_()
                        ? rgba(255, 210, 122, Mth.m_14143_(105 * fade))
                        : rgba(154, 128, 103, Mth.m_14143_(145 * fade));
                float px = bx + 0.5F;
                float pz = bz + 0.5F;
                // The sine arc raises each box and lowers it again over its ring's progress; ring
                // 0 at ringProgress 0.5 peaks at 0.18 + 0.70 = 0.88, and outer rings lift higher.
                float lift = 0.18F + Mth.m_14031_(ringProgress * 3.1415927F) * (0.70F + ring * 0.13F);
                float scale = 0.28F + ringProgress * 0.24F;
                drawBox(consumer, matrix, normal, px, lift, pz, scale, scale * 0.36F, scale, color);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (ticks <= 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The HUD is skipped while the camera-view controller reports an active view, or when the
        // player or font is missing.
        if (minecraft.f_91074_ == null || minecraft.f_91062_ == null || ClientCameraViewController.hasActiveCameraView()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = event.getWindow().m_85445_();
        int height = event.getWindow().m_85446_();
        int elapsed = totalTicks - ticks;
        float progress = (float) elapsed / Math.max(1, totalTicks);

        if (impact) {
            // Full-screen tint whose alpha falls from 24 to 0 over the impact.
            graphics.m_280509_(0, 0, width, height, alpha(Mth.m_14143_(24 * (1.0F - progress)), 255, 247, 214));
            drawTopHud(graphics, minecraft, width, "LANDING CONFIRMED", name, 0xFFFFD27A, progress);
        } else {
            // The detail line shows the landing point rounded to whole coordinates.
            drawTopHud(graphics, minecraft, width, "REMOTE DEPLOYMENT", "LZ " + Math.round(x) + ", " + Math.round(y) + ", " + Math.round(z), 0xFF7AFFF0, progress);
        }
    }

    private static void drawTopHud(GuiGraphics graphics, Minecraft minecraft, int width, String title, String detail, int accent,
                                   float progress) {
        // Panel width is the screen width less 28, kept within 172..236. A 300-wide screen gives
        // 236 and a 180-wide screen gives 172, and the panel is centred either way.
        int panelW = Math.min(236, Math.max(172, width - 28));
        int panelX = (width - panelW) / 2;
        int panelY = 12;
        panel(graphics, panelX, panelY, panelW, 37, accent, alpha(184, 3, 10, 12));
        graphics.m_280056_(minecraft.f_91062_, title, panelX + 8, panelY + 9, 0xFFE8FFFB, false);
        drawScaledLeft(graphics, minecraft, detail, panelX + 8, panelY + 21, panelW - 16, accent);
        graphics.m_280509_(panelX + 8, panelY + 32, panelX + panelW - 8, panelY + 34, 0x552E5961);
        // Progress bar over a dim track; its filled width is (panelW - 16) * progress, so at 0.5
        // on a 236 panel it is 110 pixels.
        graphics.m_280509_(panelX + 8, panelY + 32, panelX + 8 + Math.round((panelW - 16) * progress), panelY + 34, accent);
    }

    /**
     * Approximates a flat circle at local y = 0 with 112 chords. It starts at (radius, 0), and the
     * last chord ends at angle 2π, which closes the loop.
     */
    private static void drawRing(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float radius, int color) {
        int segments = 112;
        float lastX = radius;
        float lastZ = 0.0F;
        for (int i = 1; i <= segments; i++) {
            float angle = i * 6.2831855F / segments;
            float nextX = Mth.m_14089_(angle) * radius;
            float nextZ = Mth.m_14031_(angle) * radius;
            line(consumer, matrix, normal, lastX, 0.0F, lastZ, nextX, 0.0F, nextZ, color);
            lastX = nextX;
            lastZ = nextZ;
        }
    }

    /**
     * Eleven lines per axis at offsets -10..10 in steps of 2, each spanning 2 past the outer
     * radius on both ends and then clipped to the circle. The line at offset 0 is white and grows
     * more opaque with progress.
     */
    private static void drawLandingGrid(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int color,
                                        float progress, float outerRadius) {
        float span = outerRadius + 2.0F;
        for (int i = -5; i <= 5; i++) {
            float offset = i * 2.0F;
            int lineColor = i == 0 ? rgba(255, 255, 255, 170 + Mth.m_14143_(progress * 85)) : color;
            clippedLine(consumer, matrix, normal, -span, 0.022F, offset, span, 0.022F, offset, outerRadius, lineColor);
            clippedLine(consumer, matrix, normal, offset, 0.022F, -span, offset, 0.022F, span, outerRadius, lineColor);
        }

        // Center crosshair widens as the approach progresses, marking the landing point.
        float centerGlow = 0.08F + progress * 0.12F;
        clippedLine(consumer, matrix, normal, -span, 0.040F, -centerGlow, span, 0.040F, -centerGlow, outerRadius,
                rgba(255, 210, 122, 120 + Mth.m_14143_(progress * 120)));
        clippedLine(consumer, matrix, normal, -span, 0.040F, centerGlow, span, 0.040F, centerGlow, outerRadius,
                rgba(255, 210, 122, 120 + Mth.m_14143_(progress * 120)));
        clippedLine(consumer, matrix, normal, -centerGlow, 0.040F, -span, -centerGlow, 0.040F, span, outerRadius,
                rgba(255, 210, 122, 120 + Mth.m_14143_(progress * 120)));
        clippedLine(consumer, matrix, normal, centerGlow, 0.040F, -span, centerGlow, 0.040F, span, outerRadius,
                rgba(255, 210, 122, 120 + Mth.m_14143_(progress * 120)));
    }

    /**
     * On each side, four cyan rails run from a far point near an axis (±throat, ±reach) inward to
     * (±outer, ±notch), and clipping keeps only the parts inside the outer radius. The amber
     * corner brackets sit at ±bracket on both axes with arms pointing toward the centre. At the
     * start a bracket corner is about 10.6 from the centre while the radius is 3.4, so brackets
     * appear only after the rings have grown.
     */
    private static void drawApproachRails(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int cyan, int amber,
                                          float progress, float pulse, float outerRadius) {
        float reach = outerRadius + 4.0F;
        float throat = 0.46F + pulse * 0.08F;
        float notch = 0.72F + pulse * 0.10F;
        float outer = 4.8F + progress * 4.2F;

        for (int side = -1; side <= 1; side += 2) {
            clippedLine(consumer, matrix, normal, side * throat, 0.055F, -reach, side * outer, 0.055F, -notch, outerRadius, cyan);
            clippedLine(consumer, matrix, normal, side * throat, 0.055F, reach, side * outer, 0.055F, notch, outerRadius, cyan);
            clippedLine(consumer, matrix, normal, -reach, 0.055F, side * throat, -notch, 0.055F, side * outer, outerRadius, cyan);
            clippedLine(consumer, matrix, normal, reach, 0.055F, side * throat, notch, 0.055F, side * outer, outerRadius, cyan);
        }

        float bracket = 7.5F + progress * 5.0F;
        float corner = 2.2F + pulse * 0.55F;
        drawCorner(consumer, matrix, normal, -bracket, -bracket, corner, corner, outerRadius, amber);
        drawCorner(consumer, matrix, normal, bracket, -bracket, -corner, corner, outerRadius, amber);
        drawCorner(consumer, matrix, normal, -bracket, bracket, corner, -corner, outerRadius, amber);
        drawCorner(consumer, matrix, normal, bracket, bracket, -corner, -corner, outerRadius, amber);
    }

    /**
     * Draws an L-shape from (x0, z0) with one arm along x and one along z; the sign of each
     * direction sets which way the arm points.
     */
    private static void drawCorner(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x0, float z0,
                                   float xDirection, float zDirection, float outerRadius, int color) {
        clippedLine(consumer, matrix, normal, x0, 0.070F, z0, x0 + xDirection, 0.070F, z0, outerRadius, color);
        clippedLine(consumer, matrix, normal, x0, 0.070F, z0, x0, 0.070F, z0 + zDirection, outerRadius, color);
    }

    /**
     * Keeps only the part of the segment inside a circle of the given radius in the xz plane. It
     * solves |P0 + t(P1 - P0)|² = r² for t, intersects that interval with [0, 1] and linearly
     * interpolates the end points, y included. Example: (-5, 0) to (5, 0) with r = 3 gives a =
     * 100, b = -100, c = 16, root 60, t = 0.2..0.8, so x runs from -3 to 3.
     */
    private static void clippedLine(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                    float x0, float y0, float z0, float x1, float y1, float z1,
                                    float radius, int color) {
        float dx = x1 - x0;
        float dz = z1 - z0;
        float a = dx * dx + dz * dz;
        // Near-zero-length segments in xz are dropped, which also avoids dividing by 2a.
        if (a <= 0.0001F) {
            return;
        }
        float b = 2.0F * (x0 * dx + z0 * dz);
        float c = x0 * x0 + z0 * z0 - radius * radius;
        float discriminant = b * b - 4.0F * a * c;
        float start = 0.0F;
        float end = 1.0F;
        if (discriminant < 0.0F) {
            // With no intersection, a positive c means the start point lies outside the circle, so
            // the whole segment is outside.
            if (c > 0.0F) {
                return;
            }
        } else {
            float root = Mth.m_14116_(discriminant);
            float t0 = (-b - root) / (2.0F * a);
            float t1 = (-b + root) / (2.0F * a);
            start = Math.max(start, Math.min(t0, t1));
            end = Math.min(end, Math.max(t0, t1));
        }
        // Rejects segments whose clipped interval is empty or lies wholly before or after the
        // segment.
        if (end <= start || end < 0.0F || start > 1.0F) {
            return;
        }
        start = Mth.m_14036_(start, 0.0F, 1.0F);
        end = Mth.m_14036_(end, 0.0F, 1.0F);
        line(consumer, matrix, normal,
                Mth.m_14179_(start, x0, x1), Mth.m_14179_(start, y0, y1), Mth.m_14179_(start, z0, z1),
                Mth.m_14179_(end, x0, x1), Mth.m_14179_(end, y0, y1), Mth.m_14179_(end, z0, z1),
                color);
    }

    /**
     * Draws 28 radial spokes. Each has a centre line and two side lines offset along the
     * perpendicular (-sin, cos), and the offset is three times wider at the outer end, so the
     * spokes flare outward. burst saturates at progress ≈ 0.347, after which the spokes stop
     * growing and only fade. Every even spoke, 14 in all, gets a pulsing tip line in the hot
     * colour.
     */
    private static void drawGroundBurst(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float progress, float fade) {
        float burst = Mth.m_14036_(progress * 3.0F - 0.04F, 0.0F, 1.0F);
        float pulse = 0.5F + 0.5F * Mth.m_14031_((totalTicks - ticks) * 0.52F);
        int color = rgba(255, 115, 115, Mth.m_14143_((220 - burst * 60) * fade));
        int hotColor = rgba(255, 220, 180, Mth.m_14143_((120 + pulse * 70) * fade));
        for (int i = 0; i < 28; i++) {
            float angle = i * 6.2831855F / 28.0F;
            // A per-spoke phase of i * 1.91 keeps neighbouring spokes from rippling together.
            float wave = 0.5F + 0.5F * Mth.m_14031_(i * 1.91F + (totalTicks - ticks) * 0.28F);
            float inner = 1.35F + burst * 3.20F + wave * 0.55F;
            float outer = 7.80F + burst * 18.5F + wave * 2.35F;
            float side = 0.035F + wave * 0.030F;
            float nx = -Mth.m_14031_(angle);
            float nz = Mth.m_14089_(angle);
            float c = Mth.m_14089_(angle);
            float s = Mth.m_14031_(angle);
            float y0 = 0.105F;
            line(consumer, matrix, normal, c * inner, y0, s * inner, c * outer, y0, s * outer, color);
            line(consumer, matrix, normal, c * inner + nx * side, y0 + 0.004F, s * inner + nz * side,
                    c * outer + nx * side * 3.0F, y0 + 0.004F, s * outer + nz * side * 3.0F, color);
            line(consumer, matrix, normal, c * inner - nx * side, y0 + 0.004F, s * inner - nz * side,
                    c * outer - nx * side * 3.0F, y0 + 0.004F, s * outer - nz * side * 3.0F, color);
            if ((i & 1) == 0) {
                float tip = outer + 0.45F + pulse * 0.70F;
                line(consumer, matrix, normal, c * (outer - 1.2F), y0 + 0.012F, s * (outer - 1.2F),
                        c * tip, y0 + 0.012F, s * tip, hotColor);
            }
        }
    }

    /**
     * Draws the twelve edges of an axis-aligned box centred on x0 and z0, with y0 as the bottom
     * face.
     */
    private static void drawBox(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x0, float y0, float z0,
                                float w, float h, float d, int color) {
        float minX = x0 - w / 2.0F;
        float maxX = x0 + w / 2.0F;
        float minY = y0;
        float maxY = y0 + h;
        float minZ = z0 - d / 2.0F;
        float maxZ = z0 + d / 2.0F;
        line(consumer, matrix, normal, minX, minY, minZ, maxX, minY, minZ, color);
        line(consumer, matrix, normal, maxX, minY, minZ, maxX, minY, maxZ, color);
        line(consumer, matrix, normal, maxX, minY, maxZ, minX, minY, maxZ, color);
        line(consumer, matrix, normal, minX, minY, maxZ, minX, minY, minZ, color);
        line(consumer, matrix, normal, minX, maxY, minZ, maxX, maxY, minZ, color);
        line(consumer, matrix, normal, maxX, maxY, minZ, maxX, maxY, maxZ, color);
        line(consumer, matrix, normal, maxX, maxY, maxZ, minX, maxY, maxZ, color);
        line(consumer, matrix, normal, minX, maxY, maxZ, minX, maxY, minZ, color);
        line(consumer, matrix, normal, minX, minY, minZ, minX, maxY, minZ, color);
        line(consumer, matrix, normal, maxX, minY, minZ, maxX, maxY, minZ, color);
        line(consumer, matrix, normal, maxX, minY, maxZ, maxX, maxY, maxZ, color);
        line(consumer, matrix, normal, minX, minY, maxZ, minX, maxY, maxZ, color);
    }

    private static void line(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x0, float y0, float z0,
                             float x1, float y1, float z1, int color) {
        // Colours are packed ARGB, as built by rgba, and are unpacked to channels for the vertex
        // colour.
        int a = (color >>> 24) & 0xFF;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        // Full-bright light (0xF000F0) makes lines ignore world lighting; the normal is the
        // normalized segment direction. Each call emits one two-vertex line.
        Vector3f direction = new Vector3f(x1 - x0, y1 - y0, z1 - z0).normalize();
        consumer.m_252986_(matrix, x0, y0, z0).m_6122_(r, g, b, a).m_85969_(0xF000F0).m_252939_(normal, direction.x, direction.y, direction.z).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z1).m_6122_(r, g, b, a).m_85969_(0xF000F0).m_252939_(normal, direction.x, direction.y, direction.z).m_5752_();
    }

    /**
     * Fills the rectangle, draws a 1-pixel border, and adds two accent lines inset 5 pixels below
     * the top and above the bottom.
     */
    private static void panel(GuiGraphics graphics, int x, int y, int w, int h, int border, int fill) {
        graphics.m_280509_(x, y, x + w, y + h, fill);
        stroke(graphics, x, y, w, h, border);
        graphics.m_280509_(x + 5, y + 5, x + w - 5, y + 6, border);
        graphics.m_280509_(x + 5, y + h - 6, x + w - 5, y + h - 5, border);
    }

    private static void stroke(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Shrinks text that is wider than maxWidth, down to a floor of 0.35. Because the pose is
     * scaled, the position is divided by the scale so the text still starts at (x, y); e.g. a
     * width of 275 in 220 gives scale 0.8 and draws at x / 0.8. Null text draws as empty, and
     * width is at least 1 to keep the division finite.
     */
    private static void drawScaledLeft(GuiGraphics graphics, Minecraft minecraft, String text, int x, int y,
                                       int maxWidth, int color) {
        String safe = text == null ? "" : text;
        int textWidth = Math.max(1, minecraft.f_91062_.m_92895_(safe));
        float scale = textWidth <= maxWidth ? 1.0F : Mth.m_14036_((float) maxWidth / textWidth, 0.35F, 1.0F);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(minecraft.f_91062_, safe, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Smoothstep 3v² - 2v³ on the clamped input; 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    private static float smooth(float value) {
        float v = Mth.m_14036_(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Clamps each channel to 0..255 and packs them as ARGB, so an out-of-range alpha such as 118 +
     * 150 becomes 255.
     */
    private static int rgba(int r, int g, int b, int a) {
        return (Mth.m_14045_(a, 0, 255) << 24)
                | (Mth.m_14045_(r, 0, 255) << 16)
                | (Mth.m_14045_(g, 0, 255) << 8)
                | Mth.m_14045_(b, 0, 255);
    }

    private static int alpha(int alpha, int rgb) {
        return (Mth.m_14045_(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Takes alpha first, then r, g and b, and reorders them for rgba.
     */
    private static int alpha(int alpha, int r, int g, int b) {
        return rgba(r, g, b, alpha);
    }
}
