/*
 * Draws a timed, colour-tinted HUD banner on the client, plus a fixed red frame and health plates
 * whenever the local variant reads as PuppetVariant.REINFORCED. show() stores style, text, colour,
 * duration and a critical flag in static fields. onClientTick counts remainingTicks down once per
 * client tick. onRenderGui reads those fields each frame to derive elapsed time, progress, fade
 * and pulse, then dispatches on the style string to one draw routine; clear() zeroes the countdown
 * so only the passive layer remains. All state is static and shared, so the latest show() call
 * replaces any banner still running.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class VariantHudOverlay {
    /**
     * Style key that drawStyleModule reads after lower-casing it; the empty default falls through
     * to drawDrill. show and clear never store null here, so later string calls need no null
     * check.
     */
    private static String style = "";
    private static String title = "";
    private static String subtitle = "";
    /**
     * Only the low 24 bits are kept; onRenderGui swaps a stored 0 for this same default 0x00FFE1,
     * so an rgb of 0 is never drawn.
     */
    private static int color = 0x00FFE1;
    /**
     * Length of the current banner in ticks, at least 8 after show(); it is the denominator for
     * progress.
     */
    private static int totalTicks;
    /**
     * Counts down from totalTicks to 0; any value above 0 means a banner is visible.
     */
    private static int remainingTicks;
    /**
     * Adds the heavier layout (edge frame, side ticks and centre reticle) and the faster pulse
     * rate in onRenderGui.
     */
    private static boolean critical;

    private VariantHudOverlay() {
    }

    /**
     * Replaces the whole banner at once and restarts its countdown. Null strings become empty, the
     * colour's top byte is masked off, and short durations are raised: duration 3 gives totalTicks
     * 8, and newColor 0xAB00FFE1 is stored as 0x00FFE1. Zero or negative durations also become 8,
     * so every show() call yields a visible banner.
     */
    public static void show(String newStyle, String newTitle, String newSubtitle, int duration, int newColor, boolean newCritical) {
        String safeStyle = newStyle == null ? "" : newStyle;
        style = safeStyle;
        title = newTitle == null ? "" : newTitle;
        subtitle = newSubtitle == null ? "" : newSubtitle;
        color = newColor & 0xFFFFFF;
        totalTicks = Math.max(8, duration);
        remainingTicks = totalTicks;
        critical = newCritical;
    }

    /**
     * Stops any banner at once by zeroing both counters; color keeps its value, and the next
     * show() overwrites it.
     */
    public static void clear() {
        style = "";
        title = "";
        subtitle = "";
        totalTicks = 0;
        remainingTicks = 0;
        critical = false;
    }

    /**
     * Decrements only in the END phase, so each client tick counts once rather than twice. It
     * stops at 0, so remainingTicks never goes negative and banner length is measured in client
     * ticks, not frames.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && remainingTicks > 0) {
            remainingTicks--;
        }
    }

    /**
     * Runs at EventPriority.HIGHEST, ahead of default-priority listeners for the same overlay
     * event. It returns early unless minecraft.f_91074_ is set and isLocalReinforced passes, so
     * other variants keep the crosshair.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderGuiOverlayPre(RenderGuiOverlayEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !isLocalReinforced(minecraft)) return;
        // The reinforced HUD draws its own reticle in first person, so the vanilla crosshair is hidden.
        if (minecraft.f_91066_.m_92176_().m_90612_() && event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type()) {
            // Only the CROSSHAIR overlay is cancelled; every other overlay still renders.
            event.setCanceled(true);
        }
    }

    /**
     * Nothing is drawn while ClientCameraViewController reports an active camera view, while
     * minecraft.f_91074_ or minecraft.f_91062_ is unset, or when the m_92176_().m_90612_() test
     * fails. The passive reinforced layer comes first so the banner lies on top of it.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91062_ == null || ClientCameraViewController.hasActiveCameraView()) return;
        if (!minecraft.f_91066_.m_92176_().m_90612_()) return;
        GuiGraphics g = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        if (isLocalReinforced(minecraft)) {
            drawPassiveReinforced(g, minecraft, width, height);
        }
        // Past this point only the timed banner is drawn, so an expired or cleared banner still
        // leaves the passive layer.
        if (remainingTicks <= 0) return;
        // With totalTicks 40 and remainingTicks 30, elapsed is 10 and progress is 1 - 30/40 =
        // 0.25. Math.max(1, ...) in the divisor guards a totalTicks of 0.
        int elapsed = totalTicks - remainingTicks;
        float progress = 1.0F - (remainingTicks / (float) Math.max(1, totalTicks));
        // Fade ramps in over the first 18% of the banner and out over the last 10 ticks, taking
        // the smaller before Mth.m_14036_ with bounds 0 and 1. With totalTicks 40: at remaining 40
        // it is 0. At remaining 30 it is min(0.25/0.18 ≈ 1.39, 3.0) before the bound. At remaining
        // 5 it is 0.5.
        float fade = Mth.m_14036_(Math.min(progress / 0.18F, remainingTicks / 10.0F), 0.0F, 1.0F);
        // Critical banners use a rate of 0.42 per tick against 0.24, so their pulse cycles faster.
        float pulse = 0.5F + 0.5F * Mth.m_14031_(elapsed * (critical ? 0.42F : 0.24F));
        int rgb = color == 0 ? 0x00FFE1 : color;
        // full is the colour at opaque alpha. soft has alpha 74 + (int)(60 * pulse * fade); for
        // example, pulse 0.5 and fade 1 give 104.
        int full = 0xFF000000 | rgb;
        int soft = alpha(74 + (int) (60.0F * pulse * fade), rgb);
        // The critical extras go before the style module so its panels and text land on top.
        if (critical) {
            drawEdgeTelemetry(g, width, height, elapsed, rgb, fade);
            drawAmbientDiagnostics(g, width, height, elapsed, rgb, fade, true);
            drawCenterReticle(g, width / 2, height / 2, elapsed, rgb, pulse, true);
        }
        drawStyleModule(g, minecraft, width, height, elapsed, progress, fade, rgb, full, soft);
    }

    /**
     * Callers check minecraft.f_91074_ for null before calling this.
     */
    private static boolean isLocalReinforced(Minecraft minecraft) {
        return ClientPuppetVariantVisuals.variantFor(minecraft.f_91074_) == PuppetVariant.REINFORCED;
    }

    /**
     * Fixed red layer that ignores the banner colour and timers: corner brackets, two side bars
     * that shift outward, a small centre box and health-linked plates at the lower left. Motion is
     * keyed to minecraft.f_91074_.f_19797_ rather than banner time, so it runs whether or not a
     * banner is shown.
     */
    private static void drawPassiveReinforced(GuiGraphics g, Minecraft minecraft, int width, int height) {
        int tick = minecraft.f_91074_.f_19797_;
        int red = 0xFF4A33;
        int softRed = alpha(58, red);
        int faintRed = alpha(24, red);
        // A non-positive denominator yields 0 instead of dividing by it, which leaves every plate
        // dim.
        float healthScale = minecraft.f_91074_.m_21233_() <= 0.0F
            ? 0.0F
            : Mth.m_14036_(minecraft.f_91074_.m_21223_() / minecraft.f_91074_.m_21233_(), 0.0F, 1.0F);
        int cx = width / 2;
        int cy = height / 2;
        // breathe steps every 8 ticks through 4..8, then jumps back. Tick 24 gives 24/8 = 3, so
        // breathe is 7; tick 40 gives 5 mod 5 = 0, so breathe is 4.
        int breathe = 4 + Math.floorMod(tick / 8, 5);

        g.m_280509_(cx - 52, cy - 34, cx - 22, cy - 33, faintRed);
        g.m_280509_(cx + 22, cy - 34, cx + 52, cy - 33, faintRed);
        g.m_280509_(cx - 52, cy + 33, cx - 22, cy + 34, faintRed);
        g.m_280509_(cx + 22, cy + 33, cx + 52, cy + 34, faintRed);
        g.m_280509_(cx - 60 - breathe, cy - 10, cx - 56 - breathe, cy + 11, softRed);
        g.m_280509_(cx + 56 + breathe, cy - 10, cx + 60 + breathe, cy + 11, softRed);
        // These four calls outline a 7-pixel box around the centre with 1-pixel edges.
        g.m_280509_(cx - 3, cy - 3, cx + 4, cy - 2, alpha(126, red));
        g.m_280509_(cx - 3, cy + 3, cx + 4, cy + 4, alpha(126, red));
        g.m_280509_(cx - 3, cy - 3, cx - 2, cy + 4, alpha(126, red));
        g.m_280509_(cx + 3, cy - 3, cx + 4, cy + 4, alpha(126, red));

        // Armour plates lit in proportion to the player's remaining health.
        int leftX = 12;
        // Rows sit 9 pixels apart, starting 72 above the bottom.
        int leftY = height - 72;
        for (int i = 0; i < 4; i++) {
            // Widths grow 36, 47, 58 and 69 down the stack.
            int plateW = 36 + i * 11;
            // Plate i is lit while i < ceil(healthScale * 4). For example, healthScale 0.6 gives
            // ceil(2.4) = 3 lit plates, and any positive scale lights at least one.
            int plateColor = i < Math.ceil(healthScale * 4.0F) ? softRed : alpha(25, red);
            g.m_280509_(leftX, leftY + i * 9, leftX + plateW, leftY + i * 9 + 3, plateColor);
            // A short tail 4 pixels past each plate keeps a fixed faint alpha whatever the health.
            g.m_280509_(leftX + plateW + 4, leftY + i * 9 + 1, leftX + plateW + 15, leftY + i * 9 + 2, alpha(34, red));
        }
    }

    /**
     * Picks exactly one layout per frame by exact match on the lower-cased style. "scout" and
     * "scout_flight" share a layout, and anything unmatched, the empty style included, gets
     * drawDrill. The four reinforced_* layouts receive no progress or fade, so they neither fade
     * nor show progress.
     */
    private static void drawStyleModule(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed,
                                        float progress, float fade, int rgb, int full, int soft) {
        String cleanStyle = style.toLowerCase();
        if ("scout".equals(cleanStyle) || "scout_flight".equals(cleanStyle)) {
            drawScout(g, minecraft, width, height, elapsed, progress, fade, rgb, full, soft);
        } else if ("grapple".equals(cleanStyle)) {
            drawGrapple(g, minecraft, width, height, elapsed, progress, fade, rgb, full, soft);
        } else if ("reinforced_breach".equals(cleanStyle)) {
            drawReinforcedBreach(g, minecraft, width, height, elapsed, rgb, full, soft);
        } else if ("reinforced_bunker".equals(cleanStyle)) {
            drawReinforcedBunker(g, minecraft, width, height, elapsed, rgb, full, soft);
        } else if ("reinforced_arm".equals(cleanStyle)) {
            drawReinforcedArm(g, minecraft, width, height, elapsed, rgb, full, soft);
        } else if ("reinforced_siege".equals(cleanStyle)) {
            drawReinforcedSiege(g, minecraft, width, height, elapsed, rgb, full, soft);
        } else if ("reinforced".equals(cleanStyle)) {
            drawReinforced(g, minecraft, width, height, elapsed, progress, fade, rgb, full, soft);
        } else if ("ore".equals(cleanStyle)) {
            drawOre(g, minecraft, width, height, elapsed, progress, fade, rgb, full, soft);
        } else {
            drawDrill(g, minecraft, width, height, elapsed, progress, fade, rgb, full, soft);
        }
    }

    /**
     * Top-left panel with title, smaller subtitle and a progress bar. With width 200, panelW is
     * 182 and barW is 164, so progress 0.5 fills 82 pixels. Math.max(1, ...) leaves a 1-pixel
     * sliver at progress 0.
     */
    private static void drawDrill(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed,
                                  float progress, float fade, int rgb, int full, int soft) {
        int panelW = Math.min(236, width - 18);
        int x = 8;
        int y = 8;
        panel(g, x, y, panelW, 42, soft, alpha(204, 2, 8, 9));
        g.m_280509_(x + 5, y + 5, x + panelW - 5, y + 6, alpha(80, rgb));
        drawLabel(g, minecraft, title, x + 9, y + 10, full);
        drawSmall(g, minecraft, subtitle, x + 9, y + 23, 0xFFD6FFF4);
        int barX = x + 9;
        int barY = y + 34;
        int barW = panelW - 18;
        g.m_280509_(barX, barY, barX + barW, barY + 4, alpha(82, rgb));
        g.m_280509_(barX, barY, barX + Math.max(1, Math.round(barW * progress)), barY + 4, full);
    }

    /**
     * Centre crosshair whose horizontal arms slide inward, plus a bottom-centre panel. pull takes
     * 0, 6, …, 36 and repeats every 7 ticks, so the left arm's start moves from cx-74 to cx-38,
     * and the right arm mirrors it.
     */
    private static void drawGrapple(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed,
                                    float progress, float fade, int rgb, int full, int soft) {
        int cx = width / 2;
        int cy = height / 2;
        int pull = Math.floorMod(elapsed * 6, 42);
        int left = cx - 74 + pull;
        int right = cx + 74 - pull;
        g.m_280509_(left, cy, cx - 14, cy + 1, alpha(115, rgb));
        g.m_280509_(cx + 14, cy, right, cy + 1, alpha(115, rgb));
        g.m_280509_(cx - 1, cy - 38, cx + 2, cy - 14, alpha(105, rgb));
        g.m_280509_(cx - 1, cy + 14, cx + 2, cy + 38, alpha(105, rgb));
        stroke(g, cx - 44, cy - 24, 88, 48, alpha(92, rgb));
        stroke(g, cx - 22, cy - 12, 44, 24, alpha(62, rgb));
        int panelW = Math.min(210, width - 24);
        int x = width / 2 - panelW / 2;
        // The panel sits 124 above the bottom, but never above y 34 on short screens.
        int y = Math.max(34, height - 124);
        panel(g, x, y, panelW, 38, soft, alpha(190, 2, 8, 9));
        drawCentered(g, minecraft, title, x + panelW / 2, y + 7, full);
        drawCentered(g, minecraft, subtitle, x + panelW / 2, y + 20, 0xFFD6FFF4);
        g.m_280509_(x + 12, y + 31, x + panelW - 12, y + 34, alpha(70, rgb));
        // Unlike drawDrill, this bar has no 1-pixel minimum, so it is empty at progress 0.
        g.m_280509_(x + 12, y + 31, x + 12 + Math.round((panelW - 24) * progress), y + 34, full);
    }

    /**
     * Flight layout: seven horizon lines that drift vertically, side scales, a framed title box
     * near the bottom and three exhaust marks beneath it.
     */
    private static void drawScout(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed,
                                  float progress, float fade, int rgb, int full, int soft) {
        int cx = width / 2;
        int cy = height / 2;
        // The Mth.m_14031_ result at elapsed * 0.07 is scaled by 12, truncated, then passed to
        // Mth.m_14045_ with bounds -12 and 12.
        int horizonDrift = Mth.m_14045_((int) (Mth.m_14031_(elapsed * 0.07F) * 12.0F), -12, 12);

        for (int i = -3; i <= 3; i++) {
            int lineY = cy + horizonDrift + i * 16;
            // Lines shorten away from the centre row, from span 74 at i 0 to 47 at i ±3. The
            // centre row is drawn brighter.
            int span = 74 - Math.abs(i) * 9;
            int color = i == 0 ? alpha(118, rgb) : alpha(54, rgb);
            g.m_280509_(cx - span, lineY, cx - 18, lineY + 1, color);
            g.m_280509_(cx + 18, lineY, cx + span, lineY + 1, color);
            g.m_280509_(cx - span, lineY, cx - span + 5, lineY + 4, color);
            g.m_280509_(cx + span - 5, lineY, cx + span, lineY + 4, color);
        }

        int vectorW = Math.min(118, width / 3);
        stroke(g, cx - vectorW / 2, cy - 8, vectorW, 16, alpha(105, rgb));
        g.m_280509_(cx - 4, cy - 4, cx + 5, cy + 5, alpha(62, rgb));
        g.m_280509_(18, cy - 54, 22, cy + 54, alpha(70, rgb));
        g.m_280509_(width - 22, cy - 54, width - 18, cy + 54, alpha(70, rgb));

        for (int i = 0; i < 7; i++) {
            int y = cy - 48 + i * 16;
            g.m_280509_(22, y, 40 + (i % 2) * 8, y + 1, alpha(70, rgb));
            g.m_280509_(width - 40 - (i % 2) * 8, y, width - 22, y + 1, alpha(70, rgb));
        }

        // Every bottom element is an offset from baseY, which is 94 above the bottom but never
        // above y 34.
        int baseY = Math.max(34, height - 94);
        int wing = Math.min(146, width / 4);
        g.m_280509_(cx - wing - 58, baseY + 8, cx - 62, baseY + 11, soft);
        g.m_280509_(cx + 62, baseY + 8, cx + wing + 58, baseY + 11, soft);
        g.m_280509_(cx - wing - 14, baseY + 22, cx - 72, baseY + 24, alpha(88, rgb));
        g.m_280509_(cx + 72, baseY + 22, cx + wing + 14, baseY + 24, alpha(88, rgb));

        g.m_280509_(cx - 70, baseY, cx + 70, baseY + 30, alpha(175, 2, 10, 14));
        stroke(g, cx - 70, baseY, 140, 30, full);
        // flame advances 7 pixels per tick and stays below 62, so the marker stays inside the
        // 140-wide box, between cx-58 and cx+3.
        int flame = Math.floorMod(elapsed * 7, 62);
        g.m_280509_(cx - 58 + flame, baseY + 3, cx - 54 + flame, baseY + 27, alpha(135, rgb));
        g.m_280509_(cx - 43, baseY + 34, cx + 43, baseY + 37, alpha(78, rgb));
        g.m_280509_(cx - 43, baseY + 34, cx - 43 + Math.round(86.0F * progress), baseY + 37, full);

        drawCentered(g, minecraft, title, cx, baseY + 5, full);
        drawCentered(g, minecraft, subtitle, cx, baseY + 18, 0xFFD6FFF4);

        for (int i = 0; i < 3; i++) {
            // Thrusters sit at cx-88, cx and cx+88. Each flame's length adds floorMod(elapsed +
            // i*5, 8), which staggers their flicker by 5 ticks.
            int thrustX = cx - 88 + i * 88;
            g.m_280509_(thrustX - 13, baseY + 45, thrustX + 13, baseY + 47, alpha(92, rgb));
            g.m_280509_(thrustX - 5, baseY + 38, thrustX + 5, baseY + 54 + Math.floorMod(elapsed + i * 5, 8), alpha(82, 255, 118, 38));
            g.m_280509_(thrustX - 9, baseY + 54, thrustX + 9, baseY + 56, alpha(52, 255, 218, 108));
        }
    }

    /**
     * Breach layout: five staggered bars reaching in from both sides toward a centre frame, with
     * the title above. bite stays in 26..57, and each lower row reaches 10 pixels further.
     */
    private static void drawReinforcedBreach(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed, int rgb, int full, int soft) {
        int cx = width / 2;
        int cy = height / 2;
        int bite = 26 + Math.floorMod(elapsed * 5, 32);
        for (int i = 0; i < 5; i++) {
            int y = cy - 42 + i * 21;
            int reach = bite + i * 10;
            g.m_280509_(cx - reach - 58, y, cx - 26, y + 3, alpha(88, rgb));
            g.m_280509_(cx + 26, y + 6, cx + reach + 58, y + 9, alpha(88, rgb));
        }
        stroke(g, cx - 66, cy - 36, 132, 72, alpha(86, rgb));
        g.m_280509_(cx - 5, cy - 5, cx + 6, cy + 6, alpha(54, rgb));
        // Math.max(18, ...) keeps the title at least 18 pixels from the top on short screens; the
        // other reinforced layouts do the same.
        drawCentered(g, minecraft, title, cx, Math.max(18, cy - 72), full);
    }

    /**
     * Bunker layout: two nested frames and a gate bar on each side. The bars' half-height gate
     * takes even values 38..54, and the inner bars are trimmed 12 pixels at each end.
     */
    private static void drawReinforcedBunker(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed, int rgb, int full, int soft) {
        int cx = width / 2;
        int cy = height / 2;
        int gate = 38 + Math.floorMod(elapsed * 2, 18);
        stroke(g, cx - 94, cy - 60, 188, 120, alpha(116, rgb));
        stroke(g, cx - 70, cy - 43, 140, 86, alpha(66, rgb));
        g.m_280509_(cx - 106, cy - gate, cx - 100, cy + gate, soft);
        g.m_280509_(cx + 100, cy - gate, cx + 106, cy + gate, soft);
        g.m_280509_(cx - 82, cy - gate + 12, cx - 78, cy + gate - 12, alpha(116, rgb));
        g.m_280509_(cx + 78, cy - gate + 12, cx + 82, cy + gate - 12, alpha(116, rgb));
        drawCentered(g, minecraft, title, cx, Math.max(18, cy - 82), full);
    }

    /**
     * Arm layout: travel stays below 128 and moves 10 per tick. The upper marker slides left from
     * the centre and the lower one mirrors it to the right.
     */
    private static void drawReinforcedArm(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed, int rgb, int full, int soft) {
        int cx = width / 2;
        int cy = height / 2;
        int travel = Math.floorMod(elapsed * 10, 128);
        g.m_280509_(cx - 136, cy - 2, cx - 34, cy + 1, alpha(76, rgb));
        g.m_280509_(cx + 34, cy - 2, cx + 136, cy + 1, alpha(76, rgb));
        g.m_280509_(cx - travel, cy - 16, cx - travel + 26, cy - 13, full);
        g.m_280509_(cx + travel - 26, cy + 13, cx + travel, cy + 16, full);
        stroke(g, cx - 42, cy - 24, 84, 48, alpha(92, rgb));
        stroke(g, cx - 18, cy - 10, 36, 20, alpha(58, rgb));
        drawCentered(g, minecraft, title, cx, Math.max(18, cy + 42), full);
    }

    /**
     * Siege layout: the outer square's half-size radius takes even values 44..58 around a fixed
     * inner square and four soft spokes. spark stays below 90, so the upper mark moves right while
     * the lower one moves left.
     */
    private static void drawReinforcedSiege(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed, int rgb, int full, int soft) {
        int cx = width / 2;
        int cy = height / 2;
        int radius = 44 + Math.floorMod(elapsed * 2, 16);
        stroke(g, cx - radius, cy - radius, radius * 2, radius * 2, alpha(96, rgb));
        stroke(g, cx - 24, cy - 24, 48, 48, alpha(64, rgb));
        g.m_280509_(cx - 3, cy - 72, cx + 4, cy - 44, soft);
        g.m_280509_(cx - 3, cy + 44, cx + 4, cy + 72, soft);
        g.m_280509_(cx - 72, cy - 3, cx - 44, cy + 4, soft);
        g.m_280509_(cx + 44, cy - 3, cx + 72, cy + 4, soft);
        int spark = Math.floorMod(elapsed * 7, 90);
        g.m_280509_(cx - 45 + spark, cy - 58, cx - 39 + spark, cy - 55, full);
        g.m_280509_(cx + 39 - spark, cy + 55, cx + 45 - spark, cy + 58, full);
        drawCentered(g, minecraft, title, cx, Math.max(18, cy - 86), full);
    }

    /**
     * Generic reinforced layout whose extras depend on words in the upper-cased title. BUNKER wins
     * over CANNON or SIEGE because it is checked first; with none of them, only the panel, side
     * clamps, frames and shards are drawn.
     */
    private static void drawReinforced(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed,
                                       float progress, float fade, int rgb, int full, int soft) {
        String upperTitle = title == null ? "" : title.toUpperCase();
        boolean bunker = upperTitle.contains("BUNKER");
        boolean siege = upperTitle.contains("SIEGE");
        boolean cannon = upperTitle.contains("CANNON");
        // x and w both use Math.min(216, width - 28), so the panel stays centred; width 300 gives
        // w 216 and x 42.
        int x = width / 2 - Math.min(216, width - 28) / 2;
        int y = 28;
        int w = Math.min(216, width - 28);
        panel(g, x, y, w, 54, alpha(225, 255, 74, 51), alpha(204, 9, 3, 4));
        int clampW = Math.min(92, width / 5);
        int cy = height / 2;
        for (int i = 0; i < 4; i++) {
            int yy = cy - 54 + i * 32;
            // Clamp bars start at clampW (at most 92 or a fifth of the width) and narrow by 8 per
            // row; the red accents below them are half as wide.
            g.m_280509_(0, yy, clampW - i * 8, yy + 7, alpha(76, rgb));
            g.m_280509_(width - clampW + i * 8, yy, width, yy + 7, alpha(76, rgb));
            g.m_280509_(0, yy + 9, clampW / 2 - i * 4, yy + 11, alpha(110, 255, 74, 51));
            g.m_280509_(width - clampW / 2 + i * 4, yy + 9, width, yy + 11, alpha(110, 255, 74, 51));
        }
        stroke(g, width / 2 - 72, cy - 45, 144, 90, alpha(78, rgb));
        stroke(g, width / 2 - 46, cy - 28, 92, 56, alpha(48, rgb));
        if (bunker) {
            int gate = 30 + Math.floorMod(elapsed * 2, 22);
            stroke(g, width / 2 - 86, cy - 58, 172, 116, alpha(122, rgb));
            g.m_280509_(width / 2 - 96, cy - gate, width / 2 - 91, cy + gate, alpha(136, rgb));
            g.m_280509_(width / 2 + 91, cy - gate, width / 2 + 96, cy + gate, alpha(136, rgb));
        } else if (cannon || siege) {
            // SIEGE moves rail 5 pixels per tick and CANNON alone 8, within a 42-pixel cycle, so
            // rail stays in 38..79.
            int rail = 38 + Math.floorMod(elapsed * (siege ? 5 : 8), 42);
            g.m_280509_(width / 2 - 118, cy - 3, width / 2 - 24, cy + 1, alpha(90, rgb));
            g.m_280509_(width / 2 + 24, cy - 3, width / 2 + 118, cy + 1, alpha(90, rgb));
            g.m_280509_(width / 2 - rail, cy - 15, width / 2 - rail + 20, cy - 12, full);
            g.m_280509_(width / 2 + rail - 20, cy + 12, width / 2 + rail, cy + 15, full);
            for (int i = 0; i < 6; i++) {
                int node = width / 2 - 75 + i * 30;
                // Node alpha cycles within 72..127, with each node 9 ticks apart.
                stroke(g, node - 4, cy + 29 + (i % 2) * 6, 8, 8, alpha(72 + Math.floorMod(elapsed + i * 9, 56), rgb));
            }
        }
        // sweep runs from -20 to w+19, so the 18-wide highlight enters before the panel's left
        // edge and leaves past its right. It is not clipped to the panel.
        int sweep = Math.floorMod(elapsed * 9, w + 40) - 20;
        g.m_280509_(x + sweep, y, x + sweep + 18, y + 54, alpha(88, rgb));
        g.m_280509_(x + 8, y + 8, x + 12, y + 46, full);
        g.m_280509_(x + w - 12, y + 8, x + w - 8, y + 46, full);
        drawCentered(g, minecraft, title, x + w / 2, y + 7, full);
        drawCentered(g, minecraft, subtitle, x + w / 2, y + 20, 0xFFFFE4E4);
        int shardY = height / 2 - 30;
        // Both shards grow 6 pixels per tick from 35, held within the screen by Math.min and
        // Math.max.
        g.m_280509_(0, shardY, Math.min(width, 35 + elapsed * 6), shardY + 3, alpha(88, rgb));
        g.m_280509_(Math.max(0, width - 35 - elapsed * 6), shardY + 50, width, shardY + 53, alpha(88, rgb));
    }

    /**
     * Ore layout: a full-screen 18-pixel grid that scrolls with elapsed, eight orbiting markers
     * and a panel below the centre.
     */
    private static void drawOre(GuiGraphics g, Minecraft minecraft, int width, int height, int elapsed,
                                float progress, float fade, int rgb, int full, int soft) {
        int grid = 18;
        // As offset grows, vertical lines start further left and horizontal lines further down, so
        // the grid drifts diagonally and repeats every 18 ticks.
        int offset = Math.floorMod(elapsed, grid);
        for (int x = -offset; x < width; x += grid) {
            g.m_280509_(x, 0, x + 1, height, alpha(25, rgb));
        }
        for (int y = offset; y < height; y += grid) {
            g.m_280509_(0, y, width, y + 1, alpha(25, rgb));
        }
        int x = width / 2 - Math.min(210, width - 28) / 2;
        int y = height / 2 + 34;
        int w = Math.min(210, width - 28);
        panel(g, x, y, w, 34, soft, alpha(176, 2, 8, 9));
        int cx = width / 2;
        int cy = height / 2;
        for (int i = 0; i < 8; i++) {
            // Marker i traces its own ellipse, ±(40+i*10) wide and ±(24+i*6) tall, with different
            // phase steps and rates, so the markers never move in step.
            int px = cx + (int) (Math.sin((elapsed + i * 23) * 0.06) * (40 + i * 10));
            int py = cy + (int) (Math.cos((elapsed + i * 17) * 0.05) * (24 + i * 6));
            stroke(g, px - 4, py - 4, 8, 8, alpha(76 + i * 5, rgb));
        }
        drawCentered(g, minecraft, title, x + w / 2, y + 7, full);
        drawCentered(g, minecraft, subtitle, x + w / 2, y + 20, 0xFFD6FFF4);
    }

    /**
     * Critical-only frame: a 1-pixel screen border, corner L marks whose arm length notch takes
     * even values 34..54, and scanlines every 9 pixels. Border alpha is 72 * fade, so fade 0.5
     * gives 36; the scanlines keep alpha 10 and do not fade.
     */
    private static void drawEdgeTelemetry(GuiGraphics g, int width, int height, int elapsed, int rgb, float fade) {
        int alpha = (int) (72.0F * fade);
        int color = alpha(alpha, rgb);
        int notch = 34 + Math.floorMod(elapsed * 2, 22);
        g.m_280509_(0, 0, width, 1, color);
        g.m_280509_(0, height - 1, width, height, color);
        g.m_280509_(0, 0, 1, height, color);
        g.m_280509_(width - 1, 0, width, height, color);
        g.m_280509_(8, 8, 8 + notch, 10, color);
        g.m_280509_(8, 8, 10, 8 + notch, color);
        g.m_280509_(width - 8 - notch, 8, width - 8, 10, color);
        g.m_280509_(width - 10, 8, width - 8, 8 + notch, color);
        g.m_280509_(8, height - 10, 8 + notch, height - 8, color);
        g.m_280509_(8, height - 8 - notch, 10, height - 8, color);
        g.m_280509_(width - 8 - notch, height - 10, width - 8, height - 8, color);
        g.m_280509_(width - 10, height - 8 - notch, width - 8, height - 8, color);
        // Starting at floorMod(elapsed, 9) scrolls the scanlines down one pixel per tick.
        for (int y = Math.floorMod(elapsed, 9); y < height; y += 9) {
            g.m_280509_(0, y, width, y + 1, alpha(10, rgb));
        }
    }

    /**
     * Ticks along the top and bottom edges and dashes on both sides. The one call in this class
     * passes strong as true, giving alpha 44*fade, spacing 32 and a drift of 2 per tick; false
     * would use 26, 42 and 1.
     */
    private static void drawAmbientDiagnostics(GuiGraphics g, int width, int height, int elapsed, int rgb, float fade, boolean strong) {
        int color = alpha((int) ((strong ? 44.0F : 26.0F) * fade), rgb);
        int step = strong ? 32 : 42;
        int drift = Math.floorMod(elapsed * (strong ? 2 : 1), step);
        for (int x = -drift; x < width; x += step) {
            g.m_280509_(x, 0, x + 1, 12, color);
            // The bottom ticks sit half a step from the top ones, so the two rows interleave.
            g.m_280509_(x + step / 2, height - 12, x + step / 2 + 1, height, color);
        }
        // Side dashes repeat every 48 pixels, start 18..37 from the top and stop 18 from the
        // bottom. The right dash sits 13 pixels lower than the left.
        for (int y = 18 + Math.floorMod(elapsed, 20); y < height - 18; y += 48) {
            g.m_280509_(6, y, 27, y + 1, color);
            g.m_280509_(width - 27, y + 13, width - 6, y + 14, color);
        }
    }

    /**
     * Crosshair with a 7-pixel gap whose arm length grows with pulse, 30 + (int)(10 * pulse) when
     * strong. Two short marks move diagonally outward as tick cycles 0..27, one to the upper left
     * and one to the lower right.
     */
    private static void drawCenterReticle(GuiGraphics g, int cx, int cy, int elapsed, int rgb, float pulse, boolean strong) {
        int span = strong ? 30 + (int) (10.0F * pulse) : 22 + (int) (5.0F * pulse);
        int gap = 7;
        int c = alpha(strong ? 170 : 120, rgb);
        g.m_280509_(cx - span, cy, cx - gap, cy + 1, c);
        g.m_280509_(cx + gap, cy, cx + span, cy + 1, c);
        g.m_280509_(cx, cy - span, cx + 1, cy - gap, c);
        g.m_280509_(cx, cy + gap, cx + 1, cy + span, c);
        int tick = Math.floorMod(elapsed, 28);
        g.m_280509_(cx - tick, cy - tick, cx - tick + 4, cy - tick + 1, c);
        g.m_280509_(cx + tick - 3, cy + tick, cx + tick + 1, cy + tick + 1, c);
    }

    private static void panel(GuiGraphics g, int x, int y, int w, int h, int border, int fill) {
        g.m_280509_(x, y, x + w, y + h, fill);
        stroke(g, x, y, w, h, border);
        g.m_280509_(x + 3, y + 3, x + w - 3, y + 4, border);
    }

    /**
     * Outlines a w by h box with four 1-pixel edges inside its bounds; if w or h is below 2, the
     * edges overlap.
     */
    private static void stroke(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Full-size, left-aligned counterpart of drawCentered; drawDrill is the only caller.
     */
    private static void drawLabel(GuiGraphics g, Minecraft minecraft, String text, int x, int y, int color) {
        g.m_280614_(minecraft.f_91062_, Component.m_237113_(text), x, y, color, false);
    }

    /**
     * x and y go to m_252880_ before the 0.78 factor given to m_85841_, so the text itself is
     * drawn at 0,0. The m_85836_ and m_85849_ calls bracket these steps and must stay paired.
     */
    private static void drawSmall(GuiGraphics g, Minecraft minecraft, String text, int x, int y, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(0.78F, 0.78F, 1.0F);
        g.m_280614_(minecraft.f_91062_, Component.m_237113_(text), 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * x is the centre point, which is why callers pass panel middles or cx.
     */
    private static void drawCentered(GuiGraphics g, Minecraft minecraft, String text, int x, int y, int color) {
        g.m_280653_(minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    /**
     * Puts the alpha, after Mth.m_14045_ with bounds 0 and 255, in the top byte over the low 24
     * bits of rgb; for example, alpha(104, 0x00FFE1) gives 0x6800FFE1.
     */
    private static int alpha(int a, int rgb) {
        return (Mth.m_14045_(a, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Same layout from separate channels, each masked to its low 8 bits; for example, alpha(204,
     * 2, 8, 9) gives 0xCC020809.
     */
    private static int alpha(int a, int r, int g, int b) {
        return (Mth.m_14045_(a, 0, 255) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
}
