/*
 * Drives the client-side scout energy HUD from state pushed in through update, which clamps the
 * values, stores them in shared static fields and sets a deadline after which rendering stops.
 * onRenderGui reads those fields after the GUI is drawn and paints a bottom energy bar. In first
 * person it also adds a top status panel: a flight frame and altitude readout while flying, or a
 * cloak or stall notice otherwise. Calling clear, or update with active false, resets every field,
 * so isFlightActive and isCloakActive report false until the next active update.
 */
package com.evtenor.mechamarurevivalcompat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ScoutEnergyHud {
    /**
     * Kept within 0..100 by update, so the bar fill in onRenderGui never exceeds the bar width.
     */
    private static int energy;
    private static boolean flight;
    private static boolean cloak;
    /**
     * Never negative; any positive value turns the panel border orange and can show the STALL
     * panel.
     */
    private static int lockout;
    /**
     * Last f_19797_ value at which the HUD may still draw; 0 after clear.
     */
    private static int visibleUntilTick;

    private ScoutEnergyHud() {
    }

    public static void update(int newEnergy, boolean newFlight, boolean newCloak, int newLockout, boolean active) {
        Minecraft minecraft = Minecraft.m_91087_();
        // An inactive update wipes all state instead of storing the given values, so stale flight
        // or cloak flags cannot linger.
        if (!active) {
            clear();
            return;
        }
        // Out-of-range input is pinned to the ends: 130 becomes 100 and -5 becomes 0.
        energy = Math.max(0, Math.min(100, newEnergy));
        flight = newFlight;
        cloak = newCloak;
        lockout = Math.max(0, newLockout);
        // Each update pushes the deadline 140 past the current f_19797_ count, so the HUD hides on
        // its own unless updates keep arriving; with no f_91074_ the deadline is 0.
        visibleUntilTick = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_ + 140;
        // Runs on every update while cloak is set, not only when it first turns on.
        if (cloak) {
            ClientParticleCleaner.keepLocalCloakClean();
        }
    }

    public static void clear() {
        energy = 0;
        flight = false;
        cloak = false;
        lockout = 0;
        visibleUntilTick = 0;
    }

    public static boolean isFlightActive() {
        return flight;
    }

    public static boolean isCloakActive() {
        return cloak;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn without f_91074_, while a camera view is active, or once the count has
        // passed visibleUntilTick.
        if (minecraft.f_91074_ == null || ClientCameraViewController.hasActiveCameraView()
                || minecraft.f_91074_.f_19797_ > visibleUntilTick) {
            return;
        }

        boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();

        // Panel width is the screen width minus 24, kept between 48 and 124: width 320 gives 124,
        // width 60 gives 48.
        int panelW = Math.max(48, Math.min(124, width - 24));
        int panelH = 12;
        int x = width / 2 - panelW / 2;
        int y = height - 76;

        // Flight colour wins over cloak colour, which wins over the default blue.
        int energyColor = flight ? 0xFF49FFE8 : cloak ? 0xFF9F7AFF : 0xFF6EC8FF;
        int borderColor = lockout > 0 ? 0xFFFFAA66 : energyColor;
        int barX = x + 10;
        int barY = y + 4;
        int barW = panelW - 20;
        // The fill spans the bar minus its 1-pixel inset on each side: panelW 124 gives barW 104,
        // and energy 50 gives round(102 * 0.5) = 51 pixels.
        int barFillW = Math.round((barW - 2) * energy / 100.0F);

        graphics.m_280509_(x, y, x + panelW, y + panelH, 0xD802080B);
        graphics.m_280509_(x + 1, y + 1, x + panelW - 1, y + panelH - 1, 0xB8061316);
        stroke(graphics, x, y, panelW, panelH, borderColor);

        graphics.m_280509_(barX, barY, barX + barW, barY + 4, 0xFF061316);
        graphics.m_280509_(barX + 1, barY + 1, barX + 1 + barFillW, barY + 3, energyColor);

        // The flight view takes precedence; the cloak or stall panel shows only when not flying,
        // and cloak text is chosen over stall when both apply.
        if (flight && firstPerson) {
            drawFlightFrame(graphics, minecraft, width, height, energyColor);
            drawFlightStatus(graphics, minecraft, width, energyColor);
        } else if (firstPerson && (lockout > 0 || cloak)) {
            drawTopStatus(graphics, minecraft, width,
                    cloak ? "CLOAK" : "STALL",
                    cloak ? "signature folded" : "floor contact required",
                    cloak ? 0xFFD7B7FF : 0xFFFFAA66);
        }
    }

    private static void drawFlightFrame(GuiGraphics graphics, Minecraft minecraft, int width, int height, int energyColor) {
        Vec3 motion = minecraft.f_91074_.m_20184_();
        // Multiplying by pi/180 turns the angle from degrees into radians for sin and cos.
        float yaw = minecraft.f_91074_.m_146908_() * 0.017453292F;
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        // right is forward turned a quarter turn in the horizontal plane, giving a sideways axis
        // to measure motion against.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        double side = motion.m_82526_(right);
        double forwardSpeed = motion.m_82526_(forward);
        int cx = width / 2;
        int cy = height / 2;
        // Sideways motion shifts the upper bars by up to 18 pixels; side 0.5 gives 12 before the
        // -18 and 18 bounds.
        int roll = Mth.m_14045_((int) Math.round(side * 24.0D), -18, 18);
        int lift = Mth.m_14045_((int) Math.round((-motion.f_82480_ + forwardSpeed * 0.18D) * 20.0D), -16, 16);
        // Keeps the energy colour's RGB but sets alpha to 0x44, so the frame is faint.
        int color = 0x44000000 | (energyColor & 0x00FFFFFF);

        // Only the two upper bars move with roll and lift; the lower ticks and centre dot below
        // stay fixed.
        graphics.m_280509_(cx - 58 + roll, cy - 17 + lift, cx - 22 + roll, cy - 16 + lift, color);
        graphics.m_280509_(cx + 22 + roll, cy - 17 + lift, cx + 58 + roll, cy - 16 + lift, color);
        graphics.m_280509_(cx - 18, cy + 18, cx - 7, cy + 19, color);
        graphics.m_280509_(cx + 7, cy + 18, cx + 18, cy + 19, color);
        graphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, 0x4436FFF1);
    }

    private static void drawFlightStatus(GuiGraphics graphics, Minecraft minecraft, int width, int color) {
        String altitude = altitudeText(minecraft);
        drawTopStatus(graphics, minecraft, width, "FLIGHT", "THRUSTERS ACTIVATED", altitude, color);
    }

    private static void drawTopStatus(
            GuiGraphics graphics, Minecraft minecraft, int width, String title, String subtitle, int color) {
        drawTopStatus(graphics, minecraft, width, title, subtitle, "", color);
    }

    /**
     * The five-argument overload passes an empty third line, which isBlank treats as absent,
     * giving the shorter 25-pixel panel.
     */
    private static void drawTopStatus(
            GuiGraphics graphics, Minecraft minecraft, int width, String title, String subtitle, String thirdLine,
            int color) {
        // Panel width is the screen width minus 16, kept between 72 and 178.
        int panelW = Math.max(72, Math.min(178, width - 16));
        int panelH = thirdLine.isBlank() ? 25 : 34;
        int x = width / 2 - panelW / 2;
        int y = 8;
        graphics.m_280509_(x, y, x + panelW, y + panelH, 0xD802080B);
        graphics.m_280509_(x + 1, y + 1, x + panelW - 1, y + panelH - 1, 0xAA061316);
        stroke(graphics, x, y, panelW, panelH, color);

        drawCenteredScaled(graphics, minecraft.f_91062_, title, x + panelW / 2.0F, y + 4, 0xFF000000 | color, panelW - 16);
        drawCenteredScaled(graphics, minecraft.f_91062_, subtitle, x + panelW / 2.0F, y + 15, 0xFFD6FFF4, panelW - 16);
        if (!thirdLine.isBlank()) {
            drawCenteredScaled(graphics, minecraft.f_91062_, thirdLine, x + panelW / 2.0F, y + 24, 0xFFA7EFFF, panelW - 16);
        }
    }

    private static void drawCenteredScaled(
            GuiGraphics graphics, Font font, String text, float centerX, float y, int color,
            int maxWidth) {
        int textWidth = font.m_92895_(text);
        // Empty text is skipped, which also keeps the scale division below from dividing by zero.
        if (textWidth <= 0) {
            return;
        }
        // Text only ever shrinks: maxWidth 100 with textWidth 200 gives scale 0.5, while shorter
        // text stays at 1.
        float scale = Math.min(1.0F, (float) maxWidth / (float) textWidth);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Drawing at -textWidth/2 in the moved and scaled space puts the text's centre on centerX
        // at any scale.
        graphics.m_280614_(font, Component.m_237113_(text), -textWidth / 2, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private static String altitudeText(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return "ALT --";
        }
        Vec3 start = minecraft.f_91074_.m_20182_();
        // The ray goes 96 blocks straight down, so anything deeper reports as a miss.
        Vec3 end = start.m_82520_(0.0D, -96.0D, 0.0D);
        BlockHitResult hit = minecraft.f_91073_.m_45547_(
                new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return "ALT >96m";
        }
        // Rounds the vertical gap and floors it at 0: start 80.4 over a hit at 64 gives 16.
        long altitude = Math.max(0L, Math.round(start.f_82480_ - hit.m_82450_().f_82480_));
        return "ALT " + altitude + "m";
    }

    /**
     * Draws four 1-pixel edges inside the given rectangle, so the border overlaps the panel's
     * outer pixels rather than growing it.
     */
    private static void stroke(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }
}
