/*
 * Shows a deployment request from another player and lets the local player pick one puppet to
 * send, abort, or close the screen. Each draw pass centers a panel sized from the window, with a
 * paged grid of puppet cards on the left and a drop-zone window on the right that shows the
 * requester's face, dimension, coordinates and a LAUNCH button. The mouse handler recomputes the
 * same geometry on its own to hit-test the close box, ABORT, LAUNCH, paging buttons and cards, so
 * layout changes must be made in both places. Every way out goes through sendResponse, which sends
 * at most one DeploymentResponsePacket per screen instance, and the last clicked card is
 * remembered per request in a static map.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.network.DeploymentResponsePacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.puppet.DeploymentChoice;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public final class DeploymentRequestScreen extends Screen {

    private static final int MIN_PANEL_W = 278;
    private static final int MAX_PANEL_W = 438;
    private static final int MIN_PANEL_H = 244;
    private static final int MAX_PANEL_H = 286;
    /**
     * Puppet id sent with denied=true when the screen goes away without an explicit answer; ABORT
     * sends an empty id instead, so the two cases stay distinguishable in the packet.
     */
    private static final String SILENT_CANCEL = "__cancel";
    /**
     * One title is picked per request from the request id's hash, so reopening the same request
     * shows the same title.
     */
    private static final String[] HEADERS = {
            "MECHXT-DAY SHIPPING",
            "CLANKER EXPRESS",
            "DROIDDASH",
            "BOT DROP DOT COM",
            "NO-REFUND ROBOTS",
            "ABSOLUTE-LY AMAZING AUTOMATONS"
    };
    /**
     * Static, so it outlives single screen instances: a new screen built for the same requestId
     * starts with the card last clicked for it.
     */
    private static final Map<UUID, String> LAST_SELECTIONS = new ConcurrentHashMap<>();

    private final UUID requestId;
    private final UUID requesterId;
    private final String requesterName;
    private final String dimension;
    private final int x;
    private final int y;
    private final int z;
    private final List<DeploymentChoice> choices;
    private final String header;
    /**
     * Zero-based page of choices; only the PREV/NEXT clicks change it, and their guards keep it
     * within 0 to pages - 1.
     */
    private int page;
    /**
     * Empty means nothing chosen. It may also hold an id that is not among choices, in which case
     * selectedChoice returns null and LAUNCH stays disabled.
     */
    private String selectedPuppetUuid = "";
    /**
     * Set by the first sendResponse call, before the connection check, so no later close can send
     * a second packet even if the first was never sent.
     */
    private boolean responded;

    /**
     * Null inputs are replaced so drawing never meets null text or ids; requestId is used without
     * a check because its hashCode picks the header. List.copyOf freezes the choices, keeping page
     * slices and card numbers stable while the screen is open.
     */
    public DeploymentRequestScreen(UUID requestId, UUID requesterId, String requesterName, String dimension,
            int x, int y, int z, List<DeploymentChoice> choices) {
        super(Component.m_237113_("deployment"));
        this.requestId = requestId;
        this.requesterId = requesterId == null ? new UUID(0L, 0L) : requesterId;
        this.requesterName = requesterName == null || requesterName.isBlank() ? "UNKNOWN" : requesterName;
        this.dimension = dimension == null ? "" : dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.choices = choices == null ? List.of() : List.copyOf(choices);
        this.header = HEADERS[Math.floorMod(requestId.hashCode(), HEADERS.length)];
        this.selectedPuppetUuid = LAST_SELECTIONS.getOrDefault(this.requestId, "");
    }

    /**
     * Layers are drawn back to front, so each later call paints over the earlier ones. Both
     * windows start 42 px below the panel top and are panelH - 82 tall; the right one ends 14 px
     * before the panel's right edge, and the mouse handler repeats these numbers.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int panelW = panelW();
        int panelH = panelH();
        int left = (this.f_96543_ - panelW) / 2;
        int top = (this.f_96544_ - panelH) / 2;
        int tick = currentTick();

        drawBackdrop(graphics, tick);
        drawDesktop(graphics, left, top, panelW, panelH, tick);
        drawHeader(graphics, left, top, panelW);
        drawTargetWindow(graphics, left + panelW - targetW(panelW) - 14, top + 42, targetW(panelW), panelH - 82, tick, mouseX, mouseY);
        drawChoices(graphics, left + 14, top + 42, choiceAreaW(panelW), panelH - 82, mouseX, mouseY, tick);
        drawFooter(graphics, left, top, panelW, panelH, mouseX, mouseY);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawBackdrop(GuiGraphics graphics, int tick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xF2040709);
        // The offset cycles 0..9, stepping once every 4 ticks, so the horizontal lines drift up 1
        // px per step and the pattern repeats every 10 px; starting at -offset keeps the top edge
        // covered.
        int offset = Math.floorMod(tick / 4, 10);
        for (int yy = -offset; yy < this.f_96544_; yy += 10) {
            graphics.m_280509_(0, yy, this.f_96543_, yy + 1, 0x1310FFE6);
        }
        for (int xx = 0; xx < this.f_96543_; xx += 42) {
            graphics.m_280509_(xx, 0, xx + 1, this.f_96544_, 0x0EFFFFFF);
        }
        int glowX = this.f_96543_ / 2;
        graphics.m_280509_(glowX - 1, 0, glowX + 1, this.f_96544_, 0x2210FFE6);
    }

    private void drawDesktop(GuiGraphics graphics, int left, int top, int panelW, int panelH, int tick) {
        graphics.m_280509_(left, top, left + panelW, top + panelH, 0xFF03070A);
        graphics.m_280509_(left + 2, top + 2, left + panelW - 2, top + panelH - 2, 0xFF10181C);
        frame(graphics, left, top, panelW, panelH, 0xFFE4E4E4);

        // Title band from y+3 to y+23, which holds the header text drawn at y+9 and the close box
        // at y+7.
        graphics.m_280509_(left + 3, top + 3, left + panelW - 3, top + 23, 0xFF123D43);
        graphics.m_280509_(left + 4, top + 24, left + panelW - 4, top + panelH - 22, 0xFF071012);
        frame(graphics, left + 6, top + 31, panelW - 12, panelH - 59, 0xFF395C63);
    }

    private void drawHeader(GuiGraphics graphics, int left, int top, int panelW) {
        // The header is cut to panelW - 110 so it ends before the mode text at panelW - 94 and the
        // close box at panelW - 18.
        graphics.m_280056_(this.f_96547_, fit(header, panelW - 110), left + 10, top + 9, 0xFFE8FFFB, false);
        String mode = choices.isEmpty() ? "NO IDLE RIGS" : "SELECT RIG";
        int color = choices.isEmpty() ? 0xFFFF7373 : 0xFF7AFFDB;
        graphics.m_280056_(this.f_96547_, mode, left + panelW - 94, top + 9, color, false);
        drawWindowButton(graphics, left + panelW - 18, top + 7, "X", 0xFFFF7373);
    }

    private void drawTargetWindow(GuiGraphics graphics, int x0, int y0, int w, int h, int tick, int mouseX, int mouseY) {
        drawWindow(graphics, x0, y0, w, h, "DROP ZONE", 0xFF7AFFF0);
        // The icon size is w - 76 bounded to 28..38: a 112-wide window gives 36, a 138-wide one
        // gives 38.
        int iconSize = Math.min(38, Math.max(28, w - 76));
        int iconX = x0 + w / 2 - iconSize / 2;
        int iconY = y0 + 19;
        drawRequesterFace(graphics, iconX, iconY, iconSize, tick);

        // The offsets 67, +25 and +21 are repeated in launchButtonY; changing one without the
        // other moves the drawn LAUNCH button away from its click area.
        int textY = y0 + 67;
        drawLabel(graphics, "REQUESTER", requesterName.toUpperCase(Locale.ROOT), x0 + 8, textY, w - 16, 0xFFD6FFF4);
        textY += 25;
        drawDimensionLine(graphics, x0 + 8, textY, w - 16);
        textY += 21;
        drawCoordinateLine(graphics, x0 + 8, textY, w - 16);

        drawLaunchButton(graphics, x0 + 8, launchButtonY(y0, w, h), w - 16, mouseX, mouseY);
    }

    private void drawRequesterFace(GuiGraphics graphics, int x0, int y0, int size, int tick) {
        graphics.m_280509_(x0 - 2, y0 - 2, x0 + size + 2, y0 + size + 2, 0xFF03070A);
        frame(graphics, x0 - 2, y0 - 2, size + 4, size + 4, 0xFF7AFFF0);
        ResourceLocation skin = requesterSkin();
        // Two passes over a 64x64 skin: the 8,8 region is the face and the 40,8 region is the
        // outer layer drawn on top of it.
        graphics.m_280411_(skin, x0, y0, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        graphics.m_280411_(skin, x0, y0, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
        // The outer glow frame sits 2 to 5 px out from the icon, growing by one every 5 ticks and
        // wrapping.
        int pulse = 2 + Math.floorMod(tick / 5, 4);
        frame(graphics, x0 - pulse, y0 - pulse, size + pulse * 2, size + pulse * 2, 0x337AFFF0);
    }

    private void drawDimensionLine(GuiGraphics graphics, int x0, int y0, int w) {
        String dim = dimensionName(dimension).toUpperCase(Locale.ROOT);
        int color = dimensionColor(dimension);
        int valueX = x0 + 33;
        // Text that fits in the space after the 33 px label column is drawn at full size; wider
        // text is shrunk proportionally, but not below 0.58, so very long names can still
        // overflow.
        float scale = this.f_96547_.m_92895_(dim) <= w - 33
                ? 1.0F
                : Mth.m_14036_((float) (w - 33) / this.f_96547_.m_92895_(dim), 0.58F, 1.0F);
        graphics.m_280056_(this.f_96547_, "DIM", x0, y0, 0xFF86AFA7, false);
        graphics.m_280056_(this.f_96547_, "::", x0 + 20, y0, 0xFFFFD27A, false);
        drawScaledLeft(graphics, dim, valueX, y0, scale, color);
    }

    private int drawCoordinateLine(GuiGraphics graphics, int x0, int y0, int w) {
        graphics.m_280056_(this.f_96547_, "XYZ", x0, y0, 0xFF86AFA7, false);
        graphics.m_280056_(this.f_96547_, "::", x0 + 20, y0, 0xFFFFD27A, false);

        int startX = x0 + 33;
        int maxX = x0 + w;
        int lineX = startX;
        int lineY = y0;
        int lines = 1;
        String[] labels = {"X", "Y", "Z"};
        String[] values = {Integer.toString(x), Integer.toString(y), Integer.toString(z)};
        int[] colors = {0xFF7AFFF0, 0xFFFFD27A, 0xFFB9A8FF};
        boolean first = true;
        for (int i = 0; i < labels.length; i++) {
            int width = segmentWidth(labels[i], values[i]);
            int nextWidth = width + (first ? 0 : 7);
            if (!first && lineX + nextWidth > maxX) {
                lineX = startX;
                lineY += 10;
                lines++;
                first = true;
            }
            if (!first) {
                lineX = drawSep(graphics, lineX, lineY);
            }
            lineX = drawSegment(graphics, labels[i], values[i], lineX, lineY, colors[i]);
            first = false;
        }
        return lines * 10;
    }

    /**
     * Computes the same line count as drawCoordinateLine without drawing, for the layout of
     * LAUNCH. Example with w = 96: maxWidth is 63; if each segment is 30 wide, Y needs 30 + 7 = 37
     * and 30 + 37 = 67 > 63 wraps, then Z wraps the same way, giving 3 lines and a height of 30.
     */
    private int coordinateLineHeight(int w) {
        int maxWidth = Math.max(1, w - 33);
        int lineWidth = 0;
        int lines = 1;
        String[] labels = {"X", "Y", "Z"};
        String[] values = {Integer.toString(x), Integer.toString(y), Integer.toString(z)};
        boolean first = true;
        for (int i = 0; i < labels.length; i++) {
            int width = segmentWidth(labels[i], values[i]);
            int nextWidth = width + (first ? 0 : 7);
            if (!first && lineWidth + nextWidth > maxWidth) {
                lineWidth = 0;
                lines++;
                first = true;
                nextWidth = width;
            }
            lineWidth += nextWidth;
            first = false;
        }
        return lines * 10;
    }

    /**
     * LAUNCH sits 18 px below the coordinate block but never lower than 25 px above the window
     * bottom. Example: with one coordinate line it lands at targetTop + 141; a 162-tall window
     * (panelH 244) caps it at targetTop + 137, while a 204-tall window (panelH 286) leaves it at
     * 141.
     */
    private int launchButtonY(int targetTop, int targetWidth, int targetHeight) {
        int textY = targetTop + 67;
        textY += 25;
        textY += 21;
        return Math.min(targetTop + targetHeight - 25, textY + coordinateLineHeight(targetWidth - 16) + 18);
    }

    private int drawSegment(GuiGraphics graphics, String label, String value, int x0, int y0, int color) {
        graphics.m_280056_(this.f_96547_, label, x0, y0, 0xFF86AFA7, false);
        graphics.m_280056_(this.f_96547_, value, x0 + 8, y0, color, false);
        // The next x is the value's start (x0 + 8) plus its width plus 2 px padding.
        return x0 + 10 + this.f_96547_.m_92895_(value);
    }

    private int drawSep(GuiGraphics graphics, int x0, int y0) {
        graphics.m_280056_(this.f_96547_, "/", x0, y0, 0xFF395C63, false);
        return x0 + 7;
    }

    private void drawChoices(GuiGraphics graphics, int x0, int y0, int w, int h, int mouseX, int mouseY, int tick) {
        drawWindow(graphics, x0, y0, w, h, "PUPPET QUEUE", 0xFFFFD27A);
        int columns = columns(w);
        int pageSize = pageSize(w);
        // Indices stay global, so card numbers continue across pages: the first card on page 2
        // with 4 per page is #5.
        int start = page * pageSize;
        int end = Math.min(choices.size(), start + pageSize);
        int gap = 8;
        // One column is the area width minus 9 px padding on each side; two columns also take the
        // 8 px gap, so 26 px in all: a 264-wide area gives cards 119 wide.
        int cardW = columns == 1 ? w - 18 : (w - 26) / 2;
        // Half the space below the 22 px title, bounded to 50..58; the one-column case takes 6 px
        // more off before halving.
        int cardH = Math.max(50, Math.min(58, (h - 34 - (columns == 1 ? 6 : 0)) / 2));
        int gridX = x0 + 9;
        int gridY = y0 + 22;

        for (int i = start; i < end; i++) {
            int local = i - start;
            int cx = gridX + (local % columns) * (cardW + gap);
            int cy = gridY + (local / columns) * (cardH + gap);
            DeploymentChoice choice = choices.get(i);
            drawChoice(graphics, choice, i, cx, cy, cardW, cardH, selectedPuppetUuid.equals(choice.uuid()), inside(mouseX, mouseY, cx, cy, cardW, cardH), tick);
        }

        if (choices.isEmpty()) {
            graphics.m_280137_(this.f_96547_, "NO DEPLOYABLE PUPPETS", x0 + w / 2, y0 + h / 2 - 4, 0xFFFF7373);
        }
    }

    private void drawChoice(GuiGraphics graphics, DeploymentChoice choice, int index, int x0, int y0, int w, int h, boolean selected, boolean hovered, int tick) {
        int accent = variantColor(choice.variant());
        // Selected wins over hovered for both fill and border; an idle card's border uses its
        // variant color.
        graphics.m_280509_(x0, y0, x0 + w, y0 + h, selected ? 0xFF153037 : hovered ? 0xFF17383F : 0xEE091418);
        frame(graphics, x0, y0, w, h, selected ? 0xFFFFD27A : hovered ? 0xFFE8FFFB : accent);
        graphics.m_280509_(x0 + 3, y0 + 3, x0 + 12, y0 + h - 3, accent);
        graphics.m_280509_(x0 + 16, y0 + 5, x0 + w - 6, y0 + 6, 0xFF395C63);

        graphics.m_280056_(this.f_96547_, fit("#" + (index + 1) + " " + choice.name().toUpperCase(Locale.ROOT), w - 27), x0 + 17, y0 + 10, 0xFFE8FFFB, false);
        String variant = variantName(choice.variant());
        // The pill is the variant text width plus 12, at least 42 and at most w - 72, unless that
        // upper bound is itself under 42.
        int variantW = Math.min(Math.max(42, this.f_96547_.m_92895_(variant) + 12), Math.max(42, w - 72));
        drawPill(graphics, x0 + 17, y0 + 22, variantW, 13, variant, accent);

        String route = routeText(choice);
        drawScaledLeft(graphics, route, x0 + 17, y0 + h - 17, routeScale(route, w - 27), 0xFFFFD27A);

        // A maxHealth of zero or less gives 0% without dividing by it. Example: 15 of 20 health
        // gives 75%, and the bar fill is round(38 * 0.75) = 29 px; the fill is at least 1 px, so
        // 0% still shows a sliver.
        int hp = choice.maxHealth() <= 0.0F ? 0 : Math.round(Mth.m_14036_(choice.health() / choice.maxHealth(), 0.0F, 1.0F) * 100.0F);
        int barX = x0 + w - 48;
        int barY = y0 + 23;
        graphics.m_280509_(barX, barY, barX + 38, barY + 4, 0x77400B10);
        graphics.m_280509_(barX, barY, barX + Math.max(1, Math.round(38 * hp / 100.0F)), barY + 4, 0xFFFF5555);
        String hpText = hp + "% HP";
        drawScaledLeft(graphics, hpText, barX + 2, barY + 6, routeScale(hpText, 43), 0xFFFFB0B0);

        // The animated border trace marks both the card under the mouse and the chosen one.
        if (hovered || selected) {
            drawHoverTrace(graphics, x0, y0, w, h, tick, 0xFFFFD27A);
        }
    }

    private void drawLaunchButton(GuiGraphics graphics, int x0, int y0, int w, int mouseX, int mouseY) {
        // Disabled LAUNCH ignores hover and is drawn dimmed; the click handler checks
        // selectedChoice the same way.
        boolean enabled = selectedChoice() != null;
        boolean hovered = enabled && inside(mouseX, mouseY, x0, y0, w, 18);
        int border = !enabled ? 0x66445F5D : hovered ? 0xFFFFFFFF : 0xFF7AFFF0;
        int fill = !enabled ? 0xAA081013 : hovered ? 0xFF17444A : 0xFF102F35;
        graphics.m_280509_(x0, y0, x0 + w, y0 + 18, fill);
        frame(graphics, x0, y0, w, 18, border);
        graphics.m_280137_(this.f_96547_, "LAUNCH", x0 + w / 2, y0 + 5, enabled ? 0xFFD6FFF4 : 0x6686AFA7);
    }

    private void drawHoverTrace(GuiGraphics graphics, int x0, int y0, int w, int h, int tick, int color) {
        // The perimeter counts each border pixel once, corners included: w 119, h 58 gives 350
        // positions. A run of 34 consecutive positions is drawn, moving 4 positions per tick and
        // wrapping around the perimeter.
        int perimeter = Math.max(1, 2 * (w + h - 2));
        int start = Math.floorMod(tick * 4, perimeter);
        for (int i = 0; i < 34; i++) {
            drawBorderPoint(graphics, x0, y0, w, h, Math.floorMod(start + i, perimeter), color);
        }
    }

    private void drawBorderPoint(GuiGraphics graphics, int x0, int y0, int w, int h, int p, int color) {
        // Positions map clockwise: 0..w-1 along the top, then h-1 down the right, w-1 back along
        // the bottom, and the remaining h-2 up the left. With w 119, h 58 the boundaries are 119,
        // 176 and 294, and the left side takes the last 56.
        int top = w;
        int right = top + h - 1;
        int bottom = right + w - 1;
        if (p < top) {
            graphics.m_280509_(x0 + p, y0, x0 + p + 1, y0 + 2, color);
        } else if (p < right) {
            int yy = y0 + p - top;
            graphics.m_280509_(x0 + w - 2, yy, x0 + w, yy + 1, color);
        } else if (p < bottom) {
            int xx = x0 + w - 1 - (p - right);
            graphics.m_280509_(xx, y0 + h - 2, xx + 1, y0 + h, color);
        } else {
            int yy = y0 + h - 1 - (p - bottom);
            graphics.m_280509_(x0, yy, x0 + 2, yy + 1, color);
        }
    }

    private void drawFooter(GuiGraphics graphics, int left, int top, int panelW, int panelH, int mouseX, int mouseY) {
        int y0 = top + panelH - 18;
        // At least one page even with no choices; PREV, NEXT and the page counter appear only when
        // there is more than one.
        int pages = Math.max(1, Mth.m_14167_((float) choices.size() / pageSize(choiceAreaW(panelW))));
        if (pages > 1) {
            drawPage(graphics, left + 10, y0, "PREV", page > 0, inside(mouseX, mouseY, left + 10, y0, 42, 13));
            drawPage(graphics, left + 56, y0, "NEXT", page < pages - 1, inside(mouseX, mouseY, left + 56, y0, 42, 13));
            graphics.m_280056_(this.f_96547_, "PAGE " + (page + 1) + "/" + pages, left + 106, y0 + 3, 0xFF86AFA7, false);
        }

        // ABORT geometry (58 wide, 10 px from the right edge, 13 tall) is repeated in the click
        // handler.
        int abortW = 58;
        int abortX = left + panelW - abortW - 10;
        boolean abortHover = inside(mouseX, mouseY, abortX, y0, abortW, 13);
        graphics.m_280509_(abortX, y0, abortX + abortW, y0 + 13, abortHover ? 0xFF172B31 : 0xFF081013);
        frame(graphics, abortX, y0, abortW, 13, abortHover ? 0xFFFF7373 : 0xFF8A2A31);
        graphics.m_280137_(this.f_96547_, "ABORT", abortX + abortW / 2, y0 + 3, 0xFFFFD0D0);
    }

    private void drawPage(GuiGraphics graphics, int x0, int y0, String label, boolean enabled, boolean hovered) {
        graphics.m_280509_(x0, y0, x0 + 42, y0 + 13, enabled && hovered ? 0xFF17383F : 0xDD071216);
        frame(graphics, x0, y0, 42, 13, enabled ? 0xFF4ADBD0 : 0x66445F5D);
        graphics.m_280137_(this.f_96547_, label, x0 + 21, y0 + 3, enabled ? 0xFFD6FFF4 : 0x6686AFA7);
    }

    private void drawWindow(GuiGraphics graphics, int x0, int y0, int w, int h, String title, int accent) {
        graphics.m_280509_(x0, y0, x0 + w, y0 + h, 0xFF03070A);
        frame(graphics, x0, y0, w, h, 0xFFE4E4E4);
        graphics.m_280509_(x0 + 2, y0 + 2, x0 + w - 2, y0 + 15, accent);
        graphics.m_280509_(x0 + 3, y0 + 16, x0 + w - 3, y0 + h - 3, 0xFF081013);
        graphics.m_280056_(this.f_96547_, fit(title, w - 16), x0 + 6, y0 + 5, 0xFF03070A, false);
    }

    private void drawLabel(GuiGraphics graphics, String label, String value, int x0, int y0, int w, int color) {
        graphics.m_280056_(this.f_96547_, label, x0, y0, 0xFF86AFA7, false);
        graphics.m_280056_(this.f_96547_, fit(value, w), x0, y0 + 10, color, false);
    }

    private void drawWindowButton(GuiGraphics graphics, int x0, int y0, String text, int color) {
        graphics.m_280509_(x0, y0, x0 + 11, y0 + 11, 0xFF03070A);
        frame(graphics, x0, y0, 11, 11, color);
        graphics.m_280137_(this.f_96547_, text, x0 + 6, y0 + 2, color);
    }

    /**
     * Only button 0 is handled here; others go straight to super. Targets are tested in a fixed
     * order: close box, ABORT, LAUNCH, paging, then cards, and the first match consumes the click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        int panelW = panelW();
        int panelH = panelH();
        int left = (this.f_96543_ - panelW) / 2;
        int top = (this.f_96544_ - panelH) / 2;

        // Same box as drawWindowButton in drawHeader; closing goes through m_7379_, which sends
        // the silent cancel.
        if (inside(mouseX, mouseY, left + panelW - 18, top + 7, 11, 11)) {
            play(0.7F);
            this.m_7379_();
            return true;
        }
        int footerY = top + panelH - 18;
        int abortW = 58;
        int abortX = left + panelW - abortW - 10;
        if (inside(mouseX, mouseY, abortX, footerY, abortW, 13)) {
            play(0.7F);
            // ABORT sends an empty puppet id with denied=true; responded is then set, so any later
            // sendCancelIfNeeded does nothing.
            sendResponse("", true);
            Minecraft.m_91087_().m_91152_(null);
            return true;
        }
        int choiceW = choiceAreaW(panelW);
        int targetWidth = targetW(panelW);
        int targetHeight = panelH - 82;
        int targetX = left + panelW - targetWidth - 14;
        int launchX = targetX + 8;
        // top + 42 and the right window's x and size must match the values drawChoices and
        // drawTargetWindow get from the draw pass.
        int launchY = launchButtonY(top + 42, targetWidth, targetHeight);
        DeploymentChoice selected = selectedChoice();
        // Clicks on a disabled LAUNCH fall through to the later checks instead of being consumed.
        if (selected != null && inside(mouseX, mouseY, launchX, launchY, targetWidth - 16, 18)) {
            play(1.25F);
            sendResponse(selected.uuid(), false);
            Minecraft.m_91087_().m_91152_(null);
            return true;
        }

        int pages = Math.max(1, Mth.m_14167_((float) choices.size() / pageSize(choiceW)));
        if (pages > 1) {
            if (inside(mouseX, mouseY, left + 10, footerY, 42, 13) && page > 0) {
                page--;
                play(0.95F);
                return true;
            }
            if (inside(mouseX, mouseY, left + 56, footerY, 42, 13) && page < pages - 1) {
                page++;
                play(1.15F);
                return true;
            }
        }

        int columns = columns(choiceW);
        int pageSize = pageSize(choiceW);
        int start = page * pageSize;
        int end = Math.min(choices.size(), start + pageSize);
        int gap = 8;
        // These mirror drawChoices: gridX is (left + 14) + 9, gridY is (top + 42) + 22, and panelH
        // - 116 equals the window height panelH - 82 minus the 34 px used in the draw pass.
        int cardW = columns == 1 ? choiceW - 18 : (choiceW - 26) / 2;
        int cardH = Math.max(50, Math.min(58, (panelH - 116 - (columns == 1 ? 6 : 0)) / 2));
        int gridX = left + 23;
        int gridY = top + 64;
        for (int i = start; i < end; i++) {
            int local = i - start;
            int cardX = gridX + (local % columns) * (cardW + gap);
            int cardY = gridY + (local / columns) * (cardH + gap);
            if (inside(mouseX, mouseY, cardX, cardY, cardW, cardH)) {
                selectedPuppetUuid = choices.get(i).uuid();
                // Stored per request so a reopened screen for the same request restores this card.
                LAST_SELECTIONS.put(requestId, selectedPuppetUuid);
                play(1.08F);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Both m_7379_ and m_7861_ send the silent cancel first; if an answer was already sent the
     * call does nothing.
     */
    @Override
    public void m_7379_() {
        sendCancelIfNeeded();
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        sendCancelIfNeeded();
        super.m_7861_();
    }

    /** Keeps the game running while the request is open. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    private void sendCancelIfNeeded() {
        if (!responded) {
            sendResponse(SILENT_CANCEL, true);
        }
    }

    /**
     * Guarded by responded so only the first call sends. Without a connection the flag is still
     * set and nothing is sent.
     */
    private void sendResponse(String puppetUuid, boolean denied) {
        if (responded) {
            return;
        }
        responded = true;
        if (Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        NetworkHandler.getChannel().sendToServer(new DeploymentResponsePacket(requestId, puppetUuid, denied));
    }

    private int panelW() {
        return Mth.m_14045_(this.f_96543_ - 18, MIN_PANEL_W, MAX_PANEL_W);
    }

    private int panelH() {
        return Mth.m_14045_(this.f_96544_ - 18, MIN_PANEL_H, MAX_PANEL_H);
    }

    /**
     * Right-window width steps from 112 to 138 once the panel is at least 360 wide.
     */
    private static int targetW(int panelW) {
        return panelW < 360 ? 112 : 138;
    }

    /**
     * The 36 px are the 14 px margins on both sides plus the 8 px gap between the two windows.
     * Example: panelW 278 gives 130, panelW 438 gives 264.
     */
    private static int choiceAreaW(int panelW) {
        return panelW - targetW(panelW) - 36;
    }

    /**
     * Two columns from 176 px up; with the 112 px right window that needs a panel at least 324
     * wide.
     */
    private static int columns(int areaW) {
        return areaW < 176 ? 1 : 2;
    }

    /**
     * Always two rows, so a page holds 2 or 4 cards.
     */
    private static int pageSize(int areaW) {
        return columns(areaW) * 2;
    }

    /**
     * Falls back to 0 when there is no client player, which freezes every animation driven by the
     * tick.
     */
    private int currentTick() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
    }

    /**
     * Draws a 1 px border inside the given box, top, bottom, left and right.
     */
    private static void frame(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Half-open test: the right and bottom edges x + w and y + h fall outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Null becomes empty; text wider than maxWidth is cut by m_92834_.
     */
    private String fit(String text, int maxWidth) {
        String safe = text == null ? "" : text;
        return this.f_96547_.m_92895_(safe) <= maxWidth ? safe : this.f_96547_.m_92834_(safe, maxWidth);
    }

    /**
     * Uses the client's f_91062_ rather than this screen's f_96547_; the label column is 8 px and
     * 2 px pad the value.
     */
    private static int segmentWidth(String label, String value) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91062_.m_92895_(label) + 8 + minecraft.f_91062_.m_92895_(value) + 2;
    }

    /**
     * Same rule as the dimension line but with a 0.62 floor: 120 px of text in 92 px scales to
     * about 0.77.
     */
    private float routeScale(String text, int maxWidth) {
        int width = this.f_96547_.m_92895_(text);
        return width <= maxWidth ? 1.0F : Mth.m_14036_((float) maxWidth / width, 0.62F, 1.0F);
    }

    /**
     * The position is divided by the scale so that, once m_85841_ applies that scale, the text
     * starts at x, y on screen; the calls around it limit the scale to this text.
     */
    private void drawScaledLeft(GuiGraphics graphics, String text, int x, int y, float scale, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(this.f_96547_, text, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.m_280168_().m_85849_();
    }

    private void drawPill(GuiGraphics graphics, int x, int y, int w, int h, String text, int color) {
        graphics.m_280509_(x, y, x + w, y + h, 0xAA020506);
        frame(graphics, x, y, w, h, color);
        drawScaledCentered(graphics, text, x + w / 2, y + 3, w - 8, color);
    }

    /**
     * Like drawScaledLeft, but centered on centerX and with a 0.56 floor.
     */
    private void drawScaledCentered(GuiGraphics graphics, String text, int centerX, int y, int maxWidth, int color) {
        int width = this.f_96547_.m_92895_(text);
        float scale = width <= maxWidth ? 1.0F : Mth.m_14036_((float) maxWidth / width, 0.56F, 1.0F);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280137_(this.f_96547_, text, Math.round(centerX / scale), Math.round(y / scale), color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Uses the tab-list entry's skin while connected and known; otherwise a default skin derived
     * from the requester id.
     */
    private ResourceLocation requesterSkin() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() != null) {
            PlayerInfo info = minecraft.m_91403_().m_104949_(requesterId);
            if (info != null) {
                return info.m_105337_();
            }
        }
        return DefaultPlayerSkin.m_118627_(requesterId);
    }

    /**
     * Looks the stored id up in the current choices each time instead of caching the choice.
     */
    private DeploymentChoice selectedChoice() {
        if (selectedPuppetUuid.isBlank()) {
            return null;
        }
        for (DeploymentChoice choice : choices) {
            if (selectedPuppetUuid.equals(choice.uuid())) {
                return choice;
            }
        }
        return null;
    }

    /**
     * A negative distance shows the puppet's dimension name instead of a block count; the ETA is
     * at least 1s. Example: distance 42, delay 0 gives "42 BLOCKS  /  ETA 1s".
     */
    private static String routeText(DeploymentChoice choice) {
        String distance = choice.distanceBlocks() < 0
                ? dimensionName(choice.dimension()).toUpperCase(Locale.ROOT)
                : choice.distanceBlocks() + " BLOCKS";
        return distance + "  /  ETA " + Math.max(1, choice.delaySeconds()) + "s";
    }

    /**
     * Null, blank and "standard" all read as DEFAULT; anything else is shown in capitals.
     */
    private static String variantName(String variant) {
        if (variant == null || variant.isBlank() || "standard".equals(variant)) {
            return "DEFAULT";
        }
        return variant.toUpperCase(Locale.ROOT);
    }

    /**
     * Matching ignores case; unknown variants use the default cyan.
     */
    private static int variantColor(String variant) {
        String clean = variant == null ? "" : variant.toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "modeled" -> 0xFFE7F4FF;
            case "scout" -> 0xFF6ACBFF;
            case "reinforced" -> 0xFFFF7373;
            case "drill" -> 0xFF75FF9B;
            default -> 0xFF7AFFF0;
        };
    }

    /**
     * Only the Nether and End get their own colors; other ids, including empty, use cyan.
     */
    private static int dimensionColor(String dimension) {
        if ("minecraft:the_nether".equals(dimension)) return 0xFFFF7373;
        if ("minecraft:the_end".equals(dimension)) return 0xFFB9A8FF;
        return 0xFF7AFFF0;
    }

    /**
     * The three vanilla ids get fixed names; others drop everything up to the first colon and turn
     * underscores into spaces, so "mymod:deep_caves" becomes "deep caves". Text without a colon is
     * used whole.
     */
    private static String dimensionName(String dimension) {
        if ("minecraft:the_nether".equals(dimension)) return "The Nether";
        if ("minecraft:the_end".equals(dimension)) return "The End";
        if ("minecraft:overworld".equals(dimension)) return "Overworld";
        int idx = dimension == null ? -1 : dimension.indexOf(':');
        String clean = idx >= 0 ? dimension.substring(idx + 1) : dimension == null ? "" : dimension;
        return clean.replace('_', ' ');
    }

    /**
     * Every UI sound here is the same event at volume 0.65; callers tell actions apart only by
     * pitch.
     */
    private static void play(float pitch) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), pitch, 0.65F));
    }
}
