/*
 * Plays a client-side overlay in two stages: a countdown windup split into phases, then a fake
 * crash screen of fixed length. start sets the shared static tick counters, onClientTick moves
 * them on once per client tick, and onRenderGui reads them every frame to draw the windup layers,
 * the crash screen, or nothing. Windup progress runs from 0 to 1 and picks one of six phases,
 * which set the text, colours and how many effects are drawn. The crash counter is set only by the
 * tick handler when the windup counter reaches zero, so the crash screen can only follow a windup.
 */
package com.evtenor.mechamarurevivalcompat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All state is static, so only one cinematic exists at a time, and calling start again replaces
 * whatever is running.
 */
@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ClientDetonationCinematic {

    private static final ResourceLocation MECH_FACE_TEXTURE =
            new ResourceLocation("mechamaru_additions", "textures/gui/minimechface.png");

    /**
     * Indexed by the phase from phaseFor. Rows 0 to 3 give a title and two status lines for the
     * windup text block. Phases 4 and 5 go to drawFinalDirective instead, which draws its own
     * text.
     */
    private static final String[][] PHASE_LINES = {
        {"PHASE 01 // ARMING", "manual chant accepted", "safety seals disengaging"},
        {"PHASE 02 // DIAGNOSTIC FAILURE", "puppet core rejecting shutdown", "operator link isolated"},
        {"PHASE 03 // CURSED ENERGY FLOOD", "reserve gates forced open", "reactor pressure climbing"},
        {"PHASE 04 // LIMITER FAILURE", "containment shell fracturing", "return route preloaded"},
        {"", "Find your happiness.", ""},
        {"", "Find your happiness.", ""}
    };

    /**
     * At the usual 20 client ticks per second (the same rate the countdown divides by), 150 ticks
     * keep the crash screen up for 7.5 seconds.
     */
    private static final int CRASH_TICKS = 150;

    /**
     * Windup length, at least 1 whenever a windup runs, so the progress divisions in onRenderGui
     * never divide by zero.
     */
    private static int totalTicks;
    private static int remainingTicks;
    /**
     * crashTicks counts down while crashAge counts up from the same start, so during the crash
     * their sum stays at CRASH_TICKS.
     */
    private static int crashTicks;
    private static int crashAge;

    private ClientDetonationCinematic() {
    }

    /**
     * A non-positive argument clears all four counters, which cancels any windup or crash in
     * progress, and nothing is drawn.
     */
    public static void start(int windupTicks) {
        if (windupTicks <= 0) {
            totalTicks = 0;
            remainingTicks = 0;
            crashTicks = 0;
            crashAge = 0;
            return;
        }
        totalTicks = Math.max(1, windupTicks);
        remainingTicks = totalTicks;
        crashTicks = 0;
        crashAge = 0;

        // Any open PuppetSelectionScreen is closed so it does not cover the overlay.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof PuppetSelectionScreen) {
            minecraft.m_91152_(null);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires twice per tick, once per phase, so filtering to END gives one step per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The windup and the crash run one after the other, never together. The tick that takes
        // remainingTicks from 1 to 0 arms the crash. For example, after start(100) the crash
        // begins on the 100th tick and ends 150 ticks later.
        if (remainingTicks > 0) {
            remainingTicks--;
            if (remainingTicks <= 0) {
                crashTicks = CRASH_TICKS;
                crashAge = 0;
            }
        } else if (crashTicks > 0) {
            crashTicks--;
            crashAge++;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Both counters are zero when idle or after the crash has finished, so the overlay costs
        // nothing then.
        if (remainingTicks <= 0 && crashTicks <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = event.getWindow().m_85445_();
        int height = event.getWindow().m_85446_();
        // The crash screen fills the whole view itself, so the windup layers are skipped.
        if (crashTicks > 0) {
            drawFakeCrash(graphics, minecraft, width, height);
            return;
        }
        // Example: with totalTicks 100 and remainingTicks 60, elapsed is 40 and progress is 0.4,
        // which phaseFor maps to phase 2.
        int elapsed = totalTicks - remainingTicks;
        float progress = 1.0F - ((float) remainingTicks / (float) totalTicks);
        int phase = phaseFor(progress);
        // The pulse speed grows with the phase, from a factor of 0.24 in phase 0 to 0.465 in phase
        // 5, so later phases throb faster.
        float pulse = 0.5F + 0.5F * Mth.m_14031_(elapsed * (0.24F + (phase * 0.045F)));
        int blackAlpha = Mth.m_14045_((int) (86 + 42 * pulse + 22 * progress), 0, 176);
        int redAlpha = Mth.m_14045_((int) (10 + 78 * progress * pulse), 0, 112);
        int cyanAlpha = Mth.m_14045_((int) (8 + 34 * progress), 0, 56);

        // The layers are drawn in this order, each over the previous one: dark tint, red and cyan
        // washes, wipes, top and bottom bars, interference, and geometry. Text comes last so it
        // sits on top.
        graphics.m_280509_(0, 0, width, height, 0x60000000);
        graphics.m_280509_(0, 0, width, height, (redAlpha << 24) | 0x660009);
        graphics.m_280509_(0, 0, width, height, (cyanAlpha << 24) | 0x001E24);
        drawPhaseWipes(graphics, width, height, elapsed, progress);
        // The top and bottom bars are each at least 22 pixels tall, or a seventh of the height on
        // taller screens.
        graphics.m_280509_(0, 0, width, Math.max(22, height / 7), blackAlpha << 24);
        graphics.m_280509_(0, height - Math.max(22, height / 7), width, height, blackAlpha << 24);
        drawInterference(graphics, width, height, elapsed, phase);
        drawOverloadGeometry(graphics, width, height, elapsed, progress, phase);

        // Everything after this point needs the font. Without it, only the shapes drawn so far
        // appear.
        if (minecraft.f_91062_ == null) {
            return;
        }

        drawDiagnosticScatter(graphics, minecraft, width, height, elapsed, progress, phase);

        String[] lines = PHASE_LINES[phase];
        int centerY = height / 2;
        if (phase >= 4) {
            drawFinalDirective(graphics, minecraft, width, centerY, pulse, elapsed);
        } else {
            graphics.m_280653_(minecraft.f_91062_, Component.m_237113_(lines[0]), width / 2, centerY - 44, phaseColor(phase, pulse));
            graphics.m_280653_(minecraft.f_91062_, Component.m_237113_(lines[1]), width / 2, centerY - 20, 0xFFD6FFF4);
            graphics.m_280653_(minecraft.f_91062_, Component.m_237113_(lines[2]), width / 2, centerY - 6, 0xFF8DFBEF);

            // Whole seconds left, rounded up: 45 remaining ticks give ceil(2.25) = 3, shown as
            // "T-03".
            String countdown = String.format("T-%02d", Math.max(0, (int) Math.ceil(remainingTicks / 20.0)));
            graphics.m_280653_(minecraft.f_91062_, Component.m_237113_(countdown), width / 2, centerY + 16, 0xFFD6FFF4);

            int barWidth = Math.min(210, width - 38);
            int barX = width / 2 - barWidth / 2;
            int barY = centerY + 34;
            drawBar(graphics, barX, barY, barWidth, 8, progress, 0xFF00FFE1);

            int panelX = Math.max(8, width / 2 - barWidth / 2);
            int panelY = Math.max(8, height / 7 - 11);
            drawStatusText(graphics, minecraft, panelX, panelY, elapsed, progress, phase);
        }
        // From phase 3 on, a red flash fires every 6 ticks, then every 5 in phase 4 and every 4 in
        // phase 5. The minimum of 2 keeps the modulus above 1.
        if (phase >= 3 && elapsed % Math.max(2, 9 - phase) == 0) {
            int alpha = Mth.m_14045_(26 + phase * 13, 0, 130);
            graphics.m_280509_(0, 0, width, height, (alpha << 24) | 0xFF2A2A);
        }
        // This can only run while 1 to 5 ticks remain, because the crash branch returns earlier.
        // The dark red darkening grows as the end nears, for example to alpha 72 at 2 ticks left.
        if (remainingTicks < 6) {
            int alpha = Mth.m_14045_((6 - remainingTicks) * 18, 0, 110);
            graphics.m_280509_(0, 0, width, height, (alpha << 24) | 0x300000);
        }
    }

    private static void drawFakeCrash(GuiGraphics graphics, Minecraft minecraft, int width, int height) {
        int elapsed = crashAge;
        // crashTicks starts at CRASH_TICKS on the first crash frame, so progress runs from 0 up
        // towards 1 over the crash.
        float progress = 1.0F - ((float) crashTicks / (float) CRASH_TICKS);
        // For the first 10 crash ticks only the black tear effect shows. After that comes the blue
        // crash screen.
        boolean bootTear = elapsed < 10;
        int background = bootTear ? 0xFF030305 : 0xFF075AA8;
        graphics.m_280509_(0, 0, width, height, background);

        if (bootTear) {
            drawCrashTear(graphics, width, height, elapsed);
            return;
        }

        drawCrashNoise(graphics, width, height, elapsed);
        if (minecraft.f_91062_ == null) {
            return;
        }

        int margin = Math.max(12, width / 18);
        int top = Math.max(14, height / 10);
        // The head scales with the width, clamped to 2 to 4: a width of 480 gives a scale of 3 and
        // a 48-pixel icon.
        int headScale = Math.max(2, Math.min(4, width / 150));
        int iconSize = headScale * 16;
        int iconX = margin;
        // The icon is lifted by half its size, but at least 8 pixels, above the text top, while
        // staying at least 2 pixels from the screen edge.
        int iconY = Math.max(2, top - Math.max(8, iconSize / 2));
        drawTinyMechamaruHead(graphics, iconX, iconY, iconSize);

        int textX = iconX + iconSize + 12;
        int textY = top + 1;
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("MECHAMARU_OS"), textX, textY, 0xFFFFFFFF, false);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_("puppet_core.exe stopped responding"), textX, textY + 12, 0xFFD7EEFF, false);

        String face = ":(";
        // A width of 450 gives a scale of 2.5. The clamp keeps the face between 1.8 and 3.3.
        float faceScale = Mth.m_14036_(width / 180.0F, 1.8F, 3.3F);
        drawScaledString(graphics, minecraft, face, margin, top + 44, faceScale, 0xFFFFFFFF);

        int rowY = top + 86;
        String[] rows = {
            "your puppet ran into a problem and had to return to host.",
            "error: CE_OVERFLOW_AT_FIND_YOUR_HAPPINESS",
            "module: puppet_manipulation_core.dll",
            "operator_link: isolated",
            "core_dump: /memories/kyoto_class/miwa_smile.dat",
            "collecting sensory fragments: " + Mth.m_14045_((int) (progress * 100.0F), 0, 100) + "%"
        };
        for (int i = 0; i < rows.length; i++) {
            // Only the error line, row 1, gets the pink tint.
            graphics.m_280614_(minecraft.f_91062_, Component.m_237113_(rows[i]), margin, rowY + i * 13, i == 1 ? 0xFFFFDCDC : 0xFFEAF7FF, false);
        }

        int meterW = Math.min(width - margin * 2, 260);
        int meterY = rowY + rows.length * 13 + 12;
        graphics.m_280509_(margin, meterY, margin + meterW, meterY + 5, 0x66000000);
        // The meter fills from left to right with crash progress and is clamped so it never passes
        // meterW.
        graphics.m_280509_(margin, meterY, margin + Mth.m_14045_((int) (meterW * progress), 0, meterW), meterY + 5, 0xFFFFFFFF);

        // The code block is width/6 pixels, held between 38 and 70, and sits in the bottom-right
        // corner.
        int qrSize = Math.max(38, Math.min(70, width / 6));
        int qrX = width - margin - qrSize;
        String report = "crash report saved nowhere";
        // 9 is the font's line height
        int qrY = height - margin - qrSize - (9 + 6);
        drawFakeQr(graphics, qrX, qrY, qrSize, elapsed);
        // Right-aligns the caption with the code block's right edge, 2 pixels past it. If the
        // caption is wider than the space, it is pushed right to at least x = 4.
        int reportX = qrX + qrSize + 2 - minecraft.f_91062_.m_92895_(report);
        // Keeps the caption's line inside the bottom of the screen even when the code block is
        // placed low.
        int reportY = Math.min(height - 9 - 2, qrY + qrSize + 6);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_(report), Math.max(4, reportX), reportY, 0xCCEAF7FF, false);
    }

    private static void drawCrashTear(GuiGraphics graphics, int width, int height, int elapsed) {
        graphics.m_280509_(0, 0, width, height, 0xFF000000);
        for (int i = 0; i < 10; i++) {
            // Each of the 10 streaks moves at its own rate and wraps around the screen.
            // Math.max(1, ...) stops floorMod from dividing by zero when a dimension is 0.
            int y = Math.floorMod(elapsed * 17 + i * 29, Math.max(1, height));
            int x = Math.floorMod(elapsed * 23 + i * 53, Math.max(1, width));
            int w = 18 + Math.floorMod(i * 31 + elapsed * 5, 140);
            // The streak colours cycle white, red, cyan by index.
            int color = i % 3 == 0 ? 0xB8FFFFFF : (i % 3 == 1 ? 0xA8FF2222 : 0xA800FFE1);
            graphics.m_280509_(Math.max(0, x - w / 2), y, Math.min(width, x + w), Math.min(height, y + 3), color);
        }
    }

    private static void drawCrashNoise(GuiGraphics graphics, int width, int height, int elapsed) {
        // Line alpha varies from 30 to 51 as elapsed changes, and the scanlines scroll down one
        // pixel per tick, repeating every 5 pixels.
        int lineAlpha = 30 + Math.floorMod(elapsed * 7, 22);
        for (int y = Math.floorMod(elapsed, 5); y < height; y += 5) {
            graphics.m_280509_(0, y, width, y + 1, (lineAlpha << 24) | 0xD8F7FF);
        }
        for (int i = 0; i < 18; i++) {
            int w = 4 + Math.floorMod(i * 13 + elapsed * 3, 42);
            int h = 2 + Math.floorMod(i * 5 + elapsed, 11);
            // Each noise block's speed depends on its index, so the 18 blocks drift apart rather
            // than move as one.
            int x = Math.floorMod(elapsed * (i + 2) + i * 71, Math.max(1, width));
            int y = Math.floorMod(elapsed * (i % 4 + 1) + i * 37, Math.max(1, height));
            int color = i % 2 == 0 ? 0x1DFFFFFF : 0x16002350;
            graphics.m_280509_(x, y, Math.min(width, x + w), Math.min(height, y + h), color);
        }
    }

    private static void drawTinyMechamaruHead(GuiGraphics graphics, int x, int y, int size) {
        graphics.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, 0x88EAF7FF);
        graphics.m_280411_(MECH_FACE_TEXTURE, x, y, size, size, 0.0F, 0.0F, 256, 256, 256, 256);

        // mix goes from 0 on the first row to 1 on the last, and each channel call takes it along
        // with a start and an end value. The guard for size 1 or less avoids dividing by zero.
        for (int row = 0; row < size; row++) {
            float mix = size <= 1 ? 0.0F : row / (float) (size - 1);
            int red = Mth.m_269140_(mix, 7, 0);
            int green = Mth.m_269140_(mix, 90, 216);
            int blue = Mth.m_269140_(mix, 168, 247);
            // 0x3A is the alpha, so the gradient only tints the face texture drawn underneath.
            graphics.m_280509_(x, y + row, x + size, y + row + 1, 0x3A000000 | (red << 16) | (green << 8) | blue);
        }
        graphics.m_280509_(x, y, x + size, y + Math.max(1, size / 5), 0x1EFFFFFF);
        graphics.m_280509_(x, y + size - Math.max(1, size / 4), x + size, y + size, 0x22002350);
        graphics.m_280509_(x, y, x + size, y + 1, 0xCCF6FDFF);
        graphics.m_280509_(x, y + size - 1, x + size, y + size, 0x99002350);
    }

    private static void drawFakeQr(GuiGraphics graphics, int x, int y, int size, int elapsed) {
        graphics.m_280509_(x - 2, y - 2, x + size + 2, y + size + 2, 0xBBFFFFFF);
        graphics.m_280509_(x, y, x + size, y + size, 0xFF075AA8);
        int cells = 9;
        // The cell size is at least 2. With size 38 the cells are 4 pixels, so the 9-by-9 grid
        // takes 36 pixels and fits inside the frame.
        int cell = Math.max(2, size / cells);
        for (int row = 0; row < cells; row++) {
            for (int col = 0; col < cells; col++) {
                // Three corners, top-left, bottom-left and top-right, get fixed 2-by-2 solid
                // blocks. With 9 cells, "row > cells - 3" means rows 7 and 8.
                boolean finder = (row < 2 && col < 2) || (row > cells - 3 && col < 2) || (row < 2 && col > cells - 3);
                // Other cells light when the hash mod 5 is 0 or 1, about two in five. elapsed / 3
                // makes the pattern change every third tick.
                boolean mark = finder || Math.floorMod(row * 17 + col * 31 + elapsed / 3, 5) <= 1;
                if (mark) {
                    // Each cell stops one pixel short on each side, which leaves a visible grid
                    // gap.
                    graphics.m_280509_(x + col * cell, y + row * cell, x + col * cell + cell - 1, y + row * cell + cell - 1, 0xFFFFFFFF);
                }
            }
        }
    }

    private static void drawScaledString(GuiGraphics graphics, Minecraft minecraft, String text, float x, float y, float scale, int color) {
        // The first and last calls on m_280168_() stay paired, so the placement at (x, y) and the
        // scaling by scale do not carry into later drawing. That is why the text itself is drawn
        // at 0, 0.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_(text), 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private static int phaseFor(float progress) {
        // The thresholds split the phases unevenly. For example, progress 0.5 gives phase 3, and
        // phase 5 covers only the last 3.5 percent, which is about the final 3 ticks of a 100-tick
        // windup.
        if (progress < 0.15F) {
            return 0;
        }
        if (progress < 0.31F) {
            return 1;
        }
        if (progress < 0.47F) {
            return 2;
        }
        if (progress < 0.76F) {
            return 3;
        }
        if (progress < 0.965F) {
            return 4;
        }
        return 5;
    }

    private static int phaseColor(int phase, float pulse) {
        // Phases 4 and 5 switch between red and white with the pulse, phases 2 and 3 between amber
        // and pink, and phases 0 and 1 stay cyan.
        if (phase >= 4) {
            return pulse > 0.5F ? 0xFFFF3838 : 0xFFFFFFFF;
        }
        if (phase >= 2) {
            return pulse > 0.55F ? 0xFFFFD15D : 0xFFFF7777;
        }
        return 0xFF8DFFF4;
    }

    private static void drawPhaseWipes(GuiGraphics graphics, int width, int height, int elapsed, float progress) {
        // The 1.18 factor makes the edge wipes reach full width at about 85 percent progress (1 /
        // 1.18) and then hold there.
        int wipe = (int) (width * Mth.m_14036_(progress * 1.18F, 0.0F, 1.0F));
        graphics.m_280509_(0, 0, wipe, 2, 0xFF00FFE1);
        graphics.m_280509_(width - wipe, height - 2, width, height, 0xFFFF2F2F);

        int warningWidth = Math.max(18, width / 14);
        // The band starts just off the left edge and slides right 7 pixels per tick, wrapping
        // after width + warningWidth. The red band mirrors it and moves the other way.
        int sweepX = Math.floorMod(elapsed * 7, width + warningWidth) - warningWidth;
        graphics.m_280509_(sweepX, 0, sweepX + warningWidth, height, 0x06FFFFFF);
        graphics.m_280509_(width - sweepX - warningWidth, 0, width - sweepX, height, 0x10FF1A1A);
    }

    private static void drawInterference(GuiGraphics graphics, int width, int height, int elapsed, int phase) {
        int scanOffset = Math.floorMod(elapsed, 7);
        // Scanline alpha rises by 2 per phase, from 14 to 24. The shift operator binds tighter
        // than OR, so only the alpha part is shifted.
        int scanAlpha = (14 + phase * 2) << 24 | 0xFFE1;
        for (int y = scanOffset; y < height; y += 7) {
            graphics.m_280509_(0, y, width, y + 1, scanAlpha);
        }

        // The number of glitch blocks grows with the phase, from 2 up to 7.
        int blockCount = 2 + phase;
        for (int i = 0; i < blockCount; i++) {
            int blockW = 10 + Math.floorMod(elapsed * 3 + i * 19, 46);
            int blockH = 2 + Math.floorMod(elapsed + i * 7, 9);
            int x = Math.floorMod(elapsed * (5 + i) + i * 73, Math.max(1, width));
            int y = Math.floorMod(elapsed * (2 + i) + i * 31, Math.max(1, height));
            int color = i % 2 == 0 ? 0x24FF3939 : 0x2000FFE1;
            graphics.m_280509_(x, y, Math.min(width, x + blockW), Math.min(height, y + blockH), color);
        }
    }

    private static void drawFinalDirective(GuiGraphics graphics, Minecraft minecraft, int width, int centerY, float pulse, int elapsed) {
        String text = "Find your happiness.";
        // The scale is set so the text spans about width - 18 pixels, then clamped to 2.1 to 4.25.
        // For example, on a 427-wide screen a text 100 pixels wide would get a scale of 4.09.
        float scale = Mth.m_14036_((width - 18.0F) / Math.max(1.0F, minecraft.f_91062_.m_92895_(text)), 2.1F, 4.25F);
        // The red flash lasts 2 of every 37 ticks, plus one extra tick in every 59, so the flashes
        // fall irregularly.
        boolean redFlash = Math.floorMod(elapsed, 37) <= 1 || Math.floorMod(elapsed + 13, 59) == 0;
        int color = redFlash ? 0xFFFF1616 : (pulse > 0.52F ? 0xFFFFFFFF : 0xFFFFD7D7);
        int shadowColor = redFlash ? 0xDD000000 : 0xBB250000;
        if (redFlash) {
            graphics.m_280509_(0, centerY - 40, width, centerY - 37, 0x66FF1111);
            graphics.m_280509_(0, centerY + 36, width, centerY + 39, 0x44FF1111);
        }
        // The three layers are drawn in order, each over the last: a shifted ghost, then an offset
        // shadow, then the main text.
        drawScaledCentered(graphics, minecraft, text, width / 2.0F - 3.0F, centerY - 18.0F, scale,
                redFlash ? 0x9900FFE1 : 0x552A0000);
        drawScaledCentered(graphics, minecraft, text, width / 2.0F + 2.0F, centerY - 18.0F + 2.0F, scale, shadowColor);
        drawScaledCentered(graphics, minecraft, text, width / 2.0F, centerY - 18.0F, scale, color);
    }

    private static void drawScaledCentered(GuiGraphics graphics, Minecraft minecraft, String text, float centerX, float y, float scale, int color) {
        int textWidth = minecraft.f_91062_.m_92895_(text);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // textWidth is measured at scale 1 and applied before scaling, so half of it centres the
        // text on centerX at any scale.
        graphics.m_280614_(minecraft.f_91062_, Component.m_237113_(text), -textWidth / 2, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private static void drawDiagnosticScatter(GuiGraphics graphics, Minecraft minecraft, int width, int height, int elapsed, float progress, int phase) {
        // No diagnostics appear in phase 0. After that, phases 1, 2 to 3, and 4 to 5 show 6, 9 and
        // all 12 rows.
        if (phase < 1) {
            return;
        }
        String[] diagnostics = {
            "SERVO_LOOP: OVERLOAD",
            "LINK_AUTH: ACCEPTED",
            "HOST_ROUTE: PRELOADED",
            "CE_GATE_A: FORCED",
            "CE_GATE_B: FORCED",
            "CORE_TEMP: " + Mth.m_14045_((int) (420 + progress * 1800), 0, 2400) + "C",
            "CONTAINMENT: FAILING",
            "MEMORY_LOCK: SEALED",
            "RETURN_BODY: LOCKED",
            "SIGNAL: " + Mth.m_14045_((int) (100 - progress * 88), 0, 100) + "%",
            "CUTSCENE_FLAG: TRUE",
            "HAPPINESS: SEARCHING"
        };
        int count = phase < 2 ? 6 : (phase < 4 ? 9 : diagnostics.length);
        for (int i = 0; i < count; i++) {
            // Every 34 ticks the set of visible rows shifts by one and wraps through the array.
            String row = diagnostics[Math.floorMod(i + elapsed / 34, diagnostics.length)];
            int rowWidth = minecraft.f_91062_.m_92895_(row);
            // maxX keeps each row's full width at least 8 pixels inside the right edge. The floor
            // of 1 keeps floorMod valid on narrow screens.
            int maxX = Math.max(1, width - rowWidth - 8);
            int maxY = Math.max(1, height - 18);
            int x = 5 + Math.floorMod(elapsed * (i % 3 + 1) + i * 97, maxX);
            int y = 14 + Math.floorMod(elapsed * (i % 4 + 1) + i * 43, maxY);
            // Alpha grows with the phase and varies by index, from 88 in phase 1 up to a cap of
            // 168.
            int alpha = Mth.m_14045_(70 + phase * 18 + ((i % 3) * 10), 0, 168);
            int tint = i % 4 == 0 ? 0xFF4C4C : (i % 3 == 0 ? 0xFFD884 : 0x7DFFEF);
            graphics.m_280056_(minecraft.f_91062_, row, x, y, (alpha << 24) | tint, false);
        }
    }

    private static void drawOverloadGeometry(GuiGraphics graphics, int width, int height, int elapsed, float progress, int phase) {
        int cx = width / 2;
        int cy = height / 2;
        // Each ring is four corner brackets around a box with half-width w and half-height h.
        // There are 2 rings in phases 0 and 1, 4 in phases 2 and 3, and 6 after that.
        int rings = phase < 2 ? 2 : (phase < 4 ? 4 : 6);
        for (int i = 0; i < rings; i++) {
            // For example, ring 0 at elapsed 10 has w = 44 + 20 mod 18 = 46, so h = 15.
            int w = 44 + i * 34 + Math.floorMod(elapsed * (i + 2), 18);
            int h = Math.max(12, w / 3);
            int color = (Mth.m_14045_(70 - i * 7 + phase * 7, 0, 160) << 24) | (i % 2 == 0 ? 0x00FFE1 : 0xFF3434);
            graphics.m_280509_(cx - w, cy - h, cx - w + 14, cy - h + 2, color);
            graphics.m_280509_(cx + w - 14, cy - h, cx + w, cy - h + 2, color);
            graphics.m_280509_(cx - w, cy + h - 2, cx - w + 14, cy + h, color);
            graphics.m_280509_(cx + w - 14, cy + h - 2, cx + w, cy + h, color);
            graphics.m_280509_(cx - w, cy - h, cx - w + 2, cy - h + 14, color);
            graphics.m_280509_(cx + w - 2, cy - h, cx + w, cy - h + 14, color);
            graphics.m_280509_(cx - w, cy + h - 14, cx - w + 2, cy + h, color);
            graphics.m_280509_(cx + w - 2, cy + h - 14, cx + w, cy + h, color);
        }

        // There are at least 4 columns, spaced at least 56 pixels apart. Columns past the right
        // edge are simply not visible.
        int columns = Math.max(4, width / 90);
        for (int i = 0; i < columns; i++) {
            int x = 18 + i * Math.max(56, width / columns);
            int barH = 20 + Math.floorMod(elapsed * (i + 3), Math.max(24, height / 3));
            int color = (Mth.m_14045_(28 + phase * 13, 0, 110) << 24) | (i % 2 == 0 ? 0xFF2424 : 0x00FFE1);
            // Each column has one bar rising from 30 pixels above the bottom and a partner bar
            // hanging from y = 30, at most half the screen height.
            graphics.m_280509_(x, height - 30 - barH, x + 3, height - 30, color);
            graphics.m_280509_(x + 7, 30, x + 10, 30 + Math.min(barH, height / 2), color);
        }

        // The fault band travels from 60 pixels off the left edge to 60 pixels past the right,
        // then wraps. Its alpha rises from 22 to 70 with progress.
        int fault = Math.floorMod(elapsed * 11, Math.max(1, width + 120)) - 60;
        graphics.m_280509_(fault, 0, fault + Math.max(8, width / 28), height, (22 + (int) (progress * 48)) << 24 | 0xFF2525);
    }

    private static void drawBar(GuiGraphics graphics, int x, int y, int width, int height, float progress, int fillColor) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, 0xAA000000);
        graphics.m_280509_(x, y, x + width, y + height, 0x66000A0C);
        // The fill is clamped to 0 to width, so progress outside 0 to 1 cannot overrun the frame.
        int fill = Mth.m_14045_((int) (width * progress), 0, width);
        graphics.m_280509_(x, y, x + fill, y + height, fillColor);
        // Dark tick marks every 18 pixels, starting 10 pixels in, are drawn over the fill.
        for (int px = x + 10; px < x + width; px += 18) {
            graphics.m_280509_(px, y, px + 1, y + height, 0x66000000);
        }
    }

    private static void drawStatusText(GuiGraphics graphics, Minecraft minecraft, int x, int y, int elapsed, float progress, int phase) {
        // Core load rises from about 100 to about 388 with progress, plus a wobble of up to 9, and
        // is capped at 420.
        int coreLoad = Mth.m_14045_((int) (100.0F + progress * 288.0F + Mth.m_14031_(elapsed * 0.32F) * 9.0F), 0, 420);
        int heat = Mth.m_14045_((int) (34.0F + progress * 1380.0F), 0, 1600);
        // Squaring progress keeps the noise value low early and makes it climb steeply near the
        // end: progress 0.5 gives 25 percent.
        int corruption = Mth.m_14045_((int) (progress * progress * 100.0F), 0, 100);
        // The route line switches at phase 3. This block is only drawn below phase 4, so only
        // "QUEUED" in phase 3 is actually shown.
        String lock = phase >= 3 ? "RETURN_ROUTE: QUEUED" : "RETURN_ROUTE: LOCKING";

        String[] rows = {
            "CORE_LOAD: " + coreLoad + "%",
            "CE_TEMP: " + heat + "C",
            "SIGNAL_NOISE: " + corruption + "%",
            lock
        };
        for (int i = 0; i < rows.length; i++) {
            // Only the last row, the route line, uses the paler colour.
            int color = i == rows.length - 1 ? 0xFFD6FFF4 : 0xFF7DFFEF;
            graphics.m_280056_(minecraft.f_91062_, rows[i], x, y + i * 10, color, false);
        }
    }
}
