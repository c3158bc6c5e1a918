/*
 * Draws a client-side monitor screen with one framed feed per puppet entry in a paged grid, and
 * turns clicks and keys into select, rename, remove and camera packets sent to the server. Each
 * feed is drawn from a snapshot texture, generated art or animated static, depending on the
 * entry's flags. The entry list is copied at construction and replaced in place when open is
 * called again, so paging, connection progress and failure markers carry over a refresh. Widget
 * building, drawing and hit testing each recompute monitor positions from page, pageSize, columns,
 * gridX and gridY, which calculateGrid sets. rebuildList re-runs the widget builder, and page
 * changes, renames and removals take effect through it.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.network.MechamaruControlPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.RemovePuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.RenamePuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.SelectPuppetPacket;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetSelectionEntry;

import cursedfate.network.CursedfateModVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Keeps two kinds of state: layout fields refreshed by calculateGrid, and interaction markers
 * keyed by puppet uuid strings, where an empty string means nothing is pending.
 */
public final class PuppetSelectionScreen extends Screen {
    /**
     * A monitor cell is 188 by 132, and with GAP 12 the grid stride is 200 across and 144 down,
     * which are the literals used by the widget builder, the renderer and monitorAt.
     */
    private static final int MONITOR_WIDTH = 188;
    private static final int MONITOR_HEIGHT = 132;
    private static final int GAP = 12;
    /**
     * The top and bottom margins reserve the header and the bottom control bar, and calculateGrid
     * subtracts both from the screen height before fitting rows.
     */
    private static final int TOP_MARGIN = 34;
    private static final int BOTTOM_MARGIN = 36;
    /**
     * The info square sits at 10,9 and is 11 pixels wide; drawInfoButton and isInfoHovered both
     * read these constants, so the drawn square and the hit area move together.
     */
    private static final int INFO_X = 10;
    private static final int INFO_Y = 9;
    private static final int INFO_SIZE = 11;
    /**
     * Caps puppet names at 16 characters, both as the edit box limit and in limitName.
     */
    private static final int MAX_PUPPET_NAME_LENGTH = 16;
    private static final int CLOSE_WIDTH = 66;
    private static final int CLOSE_HEIGHT = 18;
    private static final int CAMERA_BUTTON_WIDTH = 82;
    private static final int CAMERA_BUTTON_HEIGHT = 18;
    /**
     * The remove button is 84 by 13 and sits inside the 88-pixel-wide location panel;
     * isRemoveHovered repeats this placement arithmetic, so both must change together.
     */
    private static final int REMOVE_WIDTH = 84;
    private static final int REMOVE_HEIGHT = 13;
    private static final int PAGE_BUTTON_WIDTH = 32;
    private static final int PAGE_BUTTON_HEIGHT = 18;
    /**
     * The full location panel is 33 tall; for live entries without a bearing line drawFeedReadouts
     * shrinks it to 23.
     */
    private static final int LOCATION_PANEL_WIDTH = 88;
    private static final int LOCATION_PANEL_HEIGHT = 33;
    private static final int HP_PANEL_WIDTH = 52;
    private static final int HP_PANEL_HEIGHT = 16;
    /**
     * Small text is drawn at three quarters size; callers divide their target coordinates by the
     * scale so the text still starts at the requested screen point.
     */
    private static final float SMALL_TEXT_SCALE = 0.75F;
    /**
     * A private mutable copy; MonitorHit indices and the "#n" labels refer to positions in this
     * full list, not to positions within the current page.
     */
    private final List<PuppetSelectionEntry> entries;
    /**
     * Zero-based page index, clamped into range on every calculateGrid run, for example after a
     * resize that makes pages larger.
     */
    private int page;
    /**
     * Grid sizes start at 1 so that the modulo by columns and the division by pageSize stay
     * defined before the first layout pass.
     */
    private int columns = 1;
    private int rows = 1;
    private int pageSize = 1;
    private int gridX;
    private int gridY;
    /**
     * Uuid of the entry whose rename box should exist; the widget builder creates the box only for
     * a visible live entry with this uuid.
     */
    private String renamingUuid = "";
    /**
     * Set when a select packet is sent; replaceEntries clears it on failure, and
     * closeAfterTransfer compares against it.
     */
    private String connectingUuid = "";
    /**
     * Failure markers: the failed overlay shows for failedUuid until the tick count passes
     * failedUntilTick, with the text chosen by failedDestroyed.
     */
    private String failedUuid = "";
    private int connectingStartedTick;
    private int failedUntilTick;
    private boolean failedDestroyed;
    /**
     * The -1 sentinel lets the widget builder record the opening tick only once, so later rebuilds
     * do not restart the early-click guard.
     */
    private int openedTick = -1;
    /**
     * Arms the two-click removal of a capsuled entry; a second click within 160 ticks of
     * pendingRemoveTick confirms it.
     */
    private String pendingRemoveUuid = "";
    private int pendingRemoveTick;
    /**
     * Null whenever no rename is in progress; rebuildList drops it before rebuilding.
     */
    private EditBox renameBox;

    private PuppetSelectionScreen(List<PuppetSelectionEntry> entries) {
        super(Component.m_237113_("MECHAMARU MONITOR"));
        this.entries = new ArrayList<>(entries);
    }

    /**
     * Result of a hit test: the entry's index in the full list plus the top-left corner of its
     * monitor, which the remove-button test needs.
     */
    private record MonitorHit(int index, int x, int y) {
    }

    /**
     * When this screen is already showing, it swaps the entries in place, keeping page and
     * connection state; replaceEntries then requests snapshots itself. Otherwise it opens a new
     * screen and requests snapshots for the given list.
     */
    public static void open(List<PuppetSelectionEntry> entries) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof PuppetSelectionScreen screen) {
            screen.replaceEntries(entries);
            return;
        }
        minecraft.m_91152_(new PuppetSelectionScreen(entries));
        ClientCameraViewController.requestPuppetSnapshots(entries);
    }

    /**
     * Acts only when this screen is showing and is waiting on that same puppet, so a transfer for
     * any other uuid leaves the monitor as it is.
     */
    public static void closeAfterTransfer(String puppetUuid) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof PuppetSelectionScreen screen && screen.connectingUuid.equals(puppetUuid)) {
            minecraft.m_91152_(null);
        }
    }

    /**
     * Builds the widgets for the visible page: it fixes the opening tick, recomputes the grid,
     * then walks only the entries on the current page.
     */
    protected void m_7856_() {
        if (this.openedTick < 0) {
            this.openedTick = currentTick();
        }
        calculateGrid();
        // Visible range in the full list; for example page 1 with pageSize 6 and 8 entries gives
        // indices 6 and 7.
        int start = this.page * this.pageSize;
        int end = Math.min(this.entries.size(), start + this.pageSize);
        for (int i = start; i < end; i++) {
            PuppetSelectionEntry entry = this.entries.get(i);
            int local = i - start;
            // Local slot 4 with 3 columns lands in column 1, row 1, at gridX + 200 and gridY +
            // 144.
            int x = this.gridX + (local % this.columns) * 200;
            int y = this.gridY + (local / this.columns) * 144;
            addEntryWidgets(i, entry, x, y);
        }
    }

    /**
     * Draw order sets the layering: background and header first, then monitors, the empty state,
     * console text and page buttons. The super call then paints registered widgets such as the
     * rename box over the monitors, and the camera, close and tooltip come last so they sit on
     * top.
     */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        drawConsoleBackground(graphics);
        drawHeaderChrome(graphics);
        drawInfoButton(graphics, mouseX, mouseY);
        // The screen title is centred at y 11; a second line below it appears only when headerText
        // is non-blank, which needs more than one page.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 11, 0xD6FFF4);
        String headerText = headerText();
        if (!headerText.isBlank()) {
            graphics.m_280653_(this.f_96547_, Component.m_237113_(headerText), this.f_96543_ / 2, 22, 0x6AA99A);
        }

        int start = this.page * this.pageSize;
        int end = Math.min(this.entries.size(), start + this.pageSize);
        // The hovered monitor is found once per frame so that only that monitor draws the
        // highlight ring.
        MonitorHit hovered = monitorAt((double) mouseX, (double) mouseY);
        for (int i = start; i < end; i++) {
            int local = i - start;
            int x = this.gridX + (local % this.columns) * 200;
            int y = this.gridY + (local / this.columns) * 144;
            drawMonitor(graphics, this.entries.get(i), x, y, i, hovered != null && hovered.index == i, mouseX, mouseY);
        }

        if (this.entries.isEmpty()) {
            drawEmptyState(graphics);
        }

        drawIdleConsole(graphics);
        drawPageControls(graphics, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        drawCameraButton(graphics, mouseX, mouseY);
        drawCloseButton(graphics, mouseX, mouseY);
        if (isInfoHovered((double) mouseX, (double) mouseY)) {
            drawInfoTooltip(graphics, mouseX, mouseY);
        }

    }

    /**
     * Scrolling up goes back a page and scrolling down goes forward; at either end changePage
     * returns false and the deny sound plays instead. A zero delta goes to the superclass.
     */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta > (double) 0.0F) {
            playPageClick(changePage(-1));
            return true;
        } else if (delta < (double) 0.0F) {
            playPageClick(changePage(1));
            return true;
        } else {
            return super.m_6050_(mouseX, mouseY, delta);
        }
    }

    public boolean m_7043_() {
        return false;
    }

    public void m_86600_() {
        super.m_86600_();
    }

    /**
     * Click dispatch order matters: the close, camera and page buttons win over everything, then
     * registered widgets such as the rename box, then the info square, then the monitors. The
     * fixed buttons react only to button 0.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && isCloseHovered(mouseX, mouseY)) {
            playUiClick(0.82F);
            // An open rename is committed before closing, so a typed name is still sent.
            commitRenameIfOpen();
            this.m_7379_();
            return true;
        } else if (button == 0 && isCameraHovered(mouseX, mouseY)) {
            playUiClick(1.12F);
            commitRenameIfOpen();
            // The camera button only sends this control packet; the screen stays open.
            NetworkHandler.getChannel().sendToServer(new MechamaruControlPacket(2));
            return true;
        } else if (button == 0 && isPrevPageHovered(mouseX, mouseY)) {
            playPageClick(changePage(-1));
            return true;
        } else if (button == 0 && isNextPageHovered(mouseX, mouseY)) {
            playPageClick(changePage(1));
            return true;
        } else if (super.m_6375_(mouseX, mouseY, button)) {
            playUiClick(1.2F);
            return true;
        } else if (isInfoHovered(mouseX, mouseY)) {
            playUiClick(1.35F);
            return true;
        } else {
            MonitorHit hit = monitorAt(mouseX, mouseY);
            if (hit == null) {
                // A left click on empty space with a rename open commits it; other empty clicks
                // are not consumed.
                if (button == 0 && this.renameBox != null) {
                    playUiClick(1.0F);
                    this.commitRename();
                    return true;
                } else {
                    return false;
                }
            } else {
                PuppetSelectionEntry entry = this.entries.get(hit.index);
                // Left clicks within 2 ticks of the opening tick are refused; opened at tick 100,
                // a click at tick 102 is denied and one at 103 goes through.
                if (button == 0 && this.currentTick() - this.openedTick <= 2) {
                    playDenyClick();
                    return true;
                } else if (!entry.destroyed() && !entry.capsuled()) {
                    if (button == 1) {
                        // Any rename or select click on a live monitor disarms a pending removal
                        // confirmation.
                        this.pendingRemoveUuid = "";
                        playUiClick(1.25F);
                        this.startRename(hit.index, entry, hit.x, hit.y);
                        return true;
                    } else if (button != 0) {
                        return false;
                    } else {
                        this.pendingRemoveUuid = "";
                        playUiClick(1.05F);
                        // A rename open on another puppet is committed first; if it is the same
                        // puppet, the box stays open.
                        this.commitRenameIfDifferentTarget(entry.uuid());
                        // Clicking the already selected puppet while the local player is in the
                        // form and passes the access check just closes the screen, and no packet
                        // is sent.
                        if (entry.selected() && this.isLocalInMechamaruForm()) {
                            this.m_7379_();
                            return true;
                        } else {
                            // Marks the entry as connecting so its feed shows the connecting
                            // overlay until replaceEntries resolves it or closeAfterTransfer
                            // closes the screen.
                            this.connectingUuid = entry.uuid();
                            this.failedUuid = "";
                            this.connectingStartedTick = this.currentTick();
                            NetworkHandler.getChannel().sendToServer(new SelectPuppetPacket(entry.uuid()));
                            return true;
                        }
                    }
                } else if (button == 0 && isRemoveHovered(hit.x, hit.y, mouseX, mouseY)) {
                    // Destroyed screens are removed on the first click; capsuled ones need a
                    // confirmation.
                    if (entry.destroyed()) {
                        playDenyClick();
                        this.removeEntry(hit.index, entry);
                    } else if (this.pendingRemoveUuid.equals(entry.uuid()) && this.currentTick() - this.pendingRemoveTick <= 160) {
                        playDenyClick();
                        this.removeEntry(hit.index, entry);
                        this.pendingRemoveUuid = "";
                    } else {
                        playUiClick(0.82F);
                        this.pendingRemoveUuid = entry.uuid();
                        this.pendingRemoveTick = this.currentTick();
                    }

                    return true;
                } else {
                    // Other clicks on a dead monitor give audible feedback but return false, so
                    // the event is not consumed.
                    if (button == 0 || button == 1) {
                        playDenyClick();
                    }

                    return false;
                }
            }
        }
    }

    /**
     * Key code 49 combined with the m_96638_ check goes to ClientMechamaruControls before anything
     * else, so it works even while the rename box has focus.
     */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 49 && Screen.m_96638_()) {
            ClientMechamaruControls.handleOneKey(true);
            return true;
        } else if (this.renameBox != null && this.renameBox.m_93696_()) {
            if (keyCode != 257 && keyCode != 335) {
                if (keyCode == 256) {
                    playDenyClick();
                    this.cancelRename();
                    return true;
                } else {
                    return super.m_7933_(keyCode, scanCode, modifiers);
                }
            } else {
                playUiClick(1.0F);
                this.commitRename();
                return true;
            }
        } else {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
    }

    /**
     * Adds a widget only for the entry being renamed, and never for destroyed or capsuled entries,
     * which cannot be renamed.
     */
    private void addEntryWidgets(int index, PuppetSelectionEntry entry, int x, int y) {
        if (entry.destroyed() || entry.capsuled()) {
            return;
        }

        if (entry.uuid().equals(this.renamingUuid)) {
            // The box is 140 by 11 and placed 24 pixels in from the monitor's left edge and 24
            // above its bottom edge.
            this.renameBox = new EditBox(this.f_96547_, x + 24, y + MONITOR_HEIGHT - 24, 140, 11, Component.m_237113_("rename puppet"));
            this.renameBox.m_94199_(MAX_PUPPET_NAME_LENGTH);
            // Prefills the box with the trimmed name cut to 16 characters, matching the limit set
            // on the line above.
            this.renameBox.m_94144_(limitName(entry.name()));
            this.renameBox.m_93692_(true);
            // Focuses the box and registers it with the screen so that the superclass input and
            // render passes reach it.
            this.m_7522_(this.renameBox);
            this.m_142416_(this.renameBox);
        }
    }

    /**
     * Sends the removal request and drops the entry locally at once, without waiting for a reply
     * from the server.
     */
    private void removeEntry(int index, PuppetSelectionEntry entry) {
        NetworkHandler.getChannel().sendToServer(new RemovePuppetPacket(entry.uuid()));
        if (index >= 0 && index < this.entries.size()) {
            this.entries.remove(index);
        }
        // Steps back a page when the current one is now past the end; for example pageSize 6 and 7
        // entries, with the seventh removed, gives 1 * 6 >= 6, so the page becomes 0.
        if (this.page > 0 && this.page * this.pageSize >= this.entries.size()) {
            this.page--;
        }
        rebuildList();
        ClientCameraViewController.requestPuppetSnapshots(this.entries);
    }

    /**
     * Paints one monitor frame: a dark outer box, a state-coloured frame, an optional sweep band
     * and hover ring, bevel lines and accent ticks, then the feed inside.
     */
    private void drawMonitor(GuiGraphics graphics, PuppetSelectionEntry entry, int x, int y, int index, boolean hovered, int mouseX, int mouseY) {
        boolean offline = entry.destroyed() || entry.capsuled() || !entry.loaded();
        int accent = screenAccent(entry);
        int frame = screenFrame(entry);
        int bevel = screenBevel(entry);
        // Animations read the local player's tick count and use 0 when there is no player or
        // client.
        int tick = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        graphics.m_280509_(x, y, x + MONITOR_WIDTH, y + MONITOR_HEIGHT, -301527022);
        graphics.m_280509_(x + 2, y + 2, x + MONITOR_WIDTH - 2, y + MONITOR_HEIGHT - 2, frame);

        if (entry.selected() && !entry.destroyed()) {
            // The band cycles over 188 + 46 = 234 positions shifted by -23, giving -23 to 210; at
            // tick 10 the sweep is 7, so the band spans x+7 to x+25 and is clipped to the inner
            // area x+6 to x+182.
            int sweep = Math.floorMod(tick * 3, MONITOR_WIDTH + 46) - 23;
            int sweepLeft = Math.max(x + 2 + 4, x + sweep);
            int sweepRight = Math.min(x + MONITOR_WIDTH - 2 - 4, x + sweep + 18);
            // Near the ends of the cycle the clipped band can be empty, so it is skipped.
            if (sweepRight > sweepLeft) {
                graphics.m_280509_(sweepLeft, y + 2 + 2, sweepRight, y + MONITOR_HEIGHT - 2 - 2, withAlpha(accent, 24));
            }
        }

        // A one-pixel ring just inside the outer box; destroyed monitors use a fixed colour
        // instead of the brightened accent.
        if (hovered) {
            int hoverColor = entry.destroyed() ? 0xFFFF7373 : brightColor(accent);
            graphics.m_280509_(x + 1, y + 1, x + MONITOR_WIDTH - 1, y + 2, hoverColor);
            graphics.m_280509_(x + 1, y + MONITOR_HEIGHT - 2, x + MONITOR_WIDTH - 1, y + MONITOR_HEIGHT - 1, hoverColor);
            graphics.m_280509_(x + 1, y + 1, x + 2, y + MONITOR_HEIGHT - 1, hoverColor);
            graphics.m_280509_(x + MONITOR_WIDTH - 2, y + 1, x + MONITOR_WIDTH - 1, y + MONITOR_HEIGHT - 1, hoverColor);
        }

        graphics.m_280509_(x + 5, y + 5, x + MONITOR_WIDTH - 5, y + 6, bevel);
        graphics.m_280509_(x + 5, y + 5, x + 6, y + MONITOR_HEIGHT - 5, bevel);
        graphics.m_280509_(x + MONITOR_WIDTH - 6, y + 5, x + MONITOR_WIDTH - 5, y + MONITOR_HEIGHT - 5, bevel);
        graphics.m_280509_(x + 5, y + MONITOR_HEIGHT - 6, x + MONITOR_WIDTH - 5, y + MONITOR_HEIGHT - 5, bevel);
        graphics.m_280509_(x + 9, y + 3, x + 30, y + 4, withAlpha(accent, 153));
        graphics.m_280509_(x + MONITOR_WIDTH - 30, y + MONITOR_HEIGHT - 4, x + MONITOR_WIDTH - 9, y + MONITOR_HEIGHT - 3, withAlpha(accent, 153));

        // Dark backing for the upper part of the monitor, from y+7 to y+82.
        graphics.m_280509_(x + 6, y + 7, x + MONITOR_WIDTH - 6, y + 82, 0xFF031313);
        drawCornerBrackets(graphics, x + 8, y + 9, MONITOR_WIDTH - 16, MONITOR_HEIGHT - 18, withAlpha(accent, entry.selected() && !entry.destroyed() ? 187 : 136));
        // The feed area is inset 8 and 9 pixels and measures 172 by 114; isRemoveHovered assumes
        // these same offsets.
        drawFeed(graphics, entry, x + 8, y + 9, MONITOR_WIDTH - 16, MONITOR_HEIGHT - 18, offline, index, mouseX, mouseY);
    }

    /**
     * Source size used for the snapshot UV math; drawSnapshotCover crops within a 426 by 240
     * texture.
     */
    private static final int SNAPSHOT_WIDTH = 426;
    private static final int SNAPSHOT_HEIGHT = 240;

    /**
     * Layers the feed: a base image chosen by entry state, then a tint and scanline filter, then a
     * connecting or failed overlay, then the text readouts on top.
     */
    private void drawFeed(GuiGraphics graphics, PuppetSelectionEntry entry, int x, int y, int w, int h, boolean offline, int index, int mouseX, int mouseY) {
        ResourceLocation snapshot = PuppetSnapshotStore.texture(entry.uuid());
        // Only live entries can show the connecting overlay, even if connectingUuid still names a
        // destroyed or capsuled one.
        boolean connecting = entry.uuid().equals(this.connectingUuid) && !entry.destroyed() && !entry.capsuled();
        // The failed overlay expires once the tick count passes failedUntilTick, which
        // replaceEntries sets 120 ticks ahead.
        boolean failed = entry.uuid().equals(this.failedUuid) && currentTick() <= this.failedUntilTick;

        if (entry.destroyed()) {
            drawStatic(graphics, entry.uuid(), x, y, w, h, 0xFF17070A, 0xFFB4B4B4);
            drawScaledCentered(graphics, "SIGNAL LOST", x + w / 2, y + h / 2 - 12, w - 12, 0xFFFF7373);
            drawScaledCentered(graphics, destroyedCauseText(entry), x + w / 2, y + h / 2 + 1, w - 12, 0xFFFFD0D0);
        } else if (entry.capsuled()) {
            drawStatic(graphics, entry.uuid(), x, y, w, h, 0xFF0A0718, 0xFFB9A8FF);
            drawScaledCentered(graphics, positionText(entry).toUpperCase(Locale.ROOT), x + w / 2, y + h / 2 - 12, w - 12, 0xFFB9A8FF);
            drawScaledCentered(graphics, capsuleHolderText(entry), x + w / 2, y + h / 2 + 1, w - 12, 0xFFDCD5FF);
        } else if (snapshot != null) {
            drawSnapshotCover(graphics, snapshot, x, y, w, h);
        } else {
            drawGeneratedFeed(graphics, entry, x, y, w, h);
            // The placeholder text is hidden while an overlay covers the feed.
            if (!connecting && !failed) {
                drawCentered(graphics, "NO SNAPSHOT", x, y + h / 2 - 11, w, 0xFFFFD27A);
                drawCentered(graphics, shortUuid(entry.uuid()), x, y + h / 2 + 1, w, 0xFF6AA99A);
            }
        }

        drawFeedFilter(graphics, entry, x, y, w, h, offline);

        if (connecting) {
            drawConnectingOverlay(graphics, entry, x, y, w, h);
        } else if (failed) {
            drawFailedOverlay(graphics, x, y, w, h, this.failedDestroyed);
        }

        drawFeedReadouts(graphics, entry, x, y, w, h, index, mouseX, mouseY);
    }

    /**
     * Dims the feed and animates an 8-segment bar whose two lit segments advance every 4 ticks
     * from the connect click; 9 ticks in, pulse is 2 and segments 2 and 3 light, and pulse 7
     * lights segments 7 and 0.
     */
    private void drawConnectingOverlay(GuiGraphics graphics, PuppetSelectionEntry entry, int x, int y, int w, int h) {
        int tick = currentTick();
        int pulse = Math.floorMod((tick - this.connectingStartedTick) / 4, 8);
        graphics.m_280509_(x, y, x + w, y + h, 0x99020608);
        drawCentered(graphics, "CONNECTING", x, y + h / 2 - 17, w, 0xFFD6FFF4);
        drawCentered(graphics, entry.loaded() ? "SYNCING PILOT SIGNAL" : "REQUESTING CHUNK", x, y + h / 2 - 5, w, entry.loaded() ? 0xFF7AFFDB : 0xFFFFD27A);

        int barX = x + w / 2 - 32;
        int barY = y + h / 2 + 12;
        graphics.m_280509_(barX, barY, barX + 64, barY + 4, 0xAA020506);
        for (int i = 0; i < 8; i++) {
            int color = i == pulse || i == (pulse + 1) % 8 ? 0xFFD6FFF4 : 0xFF2E5961;
            graphics.m_280509_(barX + i * 8 + 1, barY + 1, barX + i * 8 + 6, barY + 3, color);
        }
    }

    private void drawFailedOverlay(GuiGraphics graphics, int x, int y, int w, int h, boolean destroyed) {
        graphics.m_280509_(x, y, x + w, y + h, 0x66150000);
        drawCentered(graphics, "CONNECTION FAILED", x, y + h / 2 - 23, w, 0xFFFF7373);
        drawCentered(graphics, destroyed ? "PUPPET HAS DIED" : "SIGNAL UNREACHABLE", x, y + h / 2 + 13, w, destroyed ? 0xFFFFD0D0 : 0xFFFFD27A);
    }

    /**
     * Crops the snapshot to fill the feed without stretching, centring the crop. For the 172 by
     * 114 feed the target aspect is about 1.509 against the source's 1.775, so sampleW = round(240
     * * 1.509) = 362 and u = (426 - 362) / 2 = 32.
     */
    private void drawSnapshotCover(GuiGraphics graphics, ResourceLocation snapshot, int x, int y, int w, int h) {
        float targetAspect = (float) w / (float) h;
        float sourceAspect = (float) SNAPSHOT_WIDTH / (float) SNAPSHOT_HEIGHT;
        int sampleW = SNAPSHOT_WIDTH;
        int sampleH = SNAPSHOT_HEIGHT;
        float u = 0.0F;
        float v = 0.0F;

        if (targetAspect > sourceAspect) {
            // A wider target than the source keeps full width and takes a centred band of rows
            // instead; the Math.max keeps at least one row.
            sampleH = Math.max(1, Math.round(SNAPSHOT_WIDTH / targetAspect));
            v = (SNAPSHOT_HEIGHT - sampleH) / 2.0F;
        } else if (targetAspect < sourceAspect) {
            sampleW = Math.max(1, Math.round(SNAPSHOT_HEIGHT * targetAspect));
            u = (SNAPSHOT_WIDTH - sampleW) / 2.0F;
        }

        graphics.m_280411_(snapshot, x, y, w, h, u, v, sampleW, sampleH, SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT);
    }

    /**
     * Washes the feed with a state tint, darkens the top, bottom and side edges, then draws
     * drifting scanlines and one bright sweep line.
     */
    private void drawFeedFilter(GuiGraphics graphics, PuppetSelectionEntry entry, int x, int y, int w, int h, boolean offline) {
        int accent = screenAccent(entry);
        int tint = entry.destroyed() ? 0x44210000
                : entry.capsuled() ? 0x442B1A66
                : withAlpha(accent, offline ? 36 : 28);
        graphics.m_280509_(x, y, x + w, y + h, tint);
        graphics.m_280509_(x, y, x + w, y + 7, 0x66000000);
        graphics.m_280509_(x, y + h - 8, x + w, y + h, 0x77000000);
        graphics.m_280509_(x, y, x + 10, y + h, 0x33000000);
        graphics.m_280509_(x + w - 10, y, x + w, y + h, 0x33000000);

        int seed = entry.uuid().hashCode();
        int ticks = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        // The scanline phase stays in 0..3 and steps every 4 to 7 ticks, depending on the uuid
        // hash, so neighbouring feeds do not move in step.
        int offset = Math.floorMod(seed + ticks / (4 + Math.floorMod(seed, 4)), 4);
        for (int yy = y + offset; yy < y + h; yy += 4) {
            graphics.m_280509_(x, yy, x + w, yy + 1, withAlpha(accent, entry.destroyed() ? 51 : 38));
        }

        // The sweep line moves 1 to 4 pixels per 2 ticks, depending on the uuid, and wraps within
        // the feed height; Math.max guards the modulo against a zero height.
        int sweepY = y + Math.floorMod(seed + (ticks / 2) * (1 + Math.floorMod(seed, 4)), Math.max(1, h));
        graphics.m_280509_(x, sweepY, x + w, Math.min(y + h, sweepY + 1), withAlpha(brightColor(accent), 85));
    }

    /**
     * Overlays the text panels: a state badge at top right, a "#n / NAME" tag filling the space to
     * its left, a variant tag and an HP panel at bottom left, and a location panel or remove
     * button at bottom right.
     */
    private void drawFeedReadouts(GuiGraphics graphics, PuppetSelectionEntry entry, int x, int y, int w, int h, int index, int mouseX, int mouseY) {
        String state = stateText(entry);
        // The badge is the text width plus 10 and is right-aligned 4 pixels inside the feed.
        int stateW = this.f_96547_.m_92895_(state) + 10;
        int stateX = x + w - stateW - 4;
        int topY = y + 4;
        drawOverlayPanel(graphics, stateX, topY, stateW, 13, stateColor(entry), 0xAA020506);
        graphics.m_280056_(this.f_96547_, state, stateX + 5, topY + 3, stateColor(entry), false);

        // The name tag takes the width left of the badge, with a floor of 38, and text too long
        // for it is cut by the font's width-limiting call.
        int identityW = Math.max(38, stateX - x - 8);
        drawOverlayPanel(graphics, x + 4, topY, identityW, 13, 0xFF2E5961, 0xAA020506);
        String identity = "#" + (index + 1) + " / " + limitName(entry.name()).toUpperCase();
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(identity, identityW - 8), x + 8, topY + 3, 0xD6FFF4, false);

        int hpX = x + 4;
        int hpY = y + h - HP_PANEL_HEIGHT - 4;
        String variant = variantName(entry);
        if (!variant.isBlank()) {
            int variantY = hpY - 14;
            // The variant tag is the text width plus 10, clamped between 44 and 72 pixels.
            int variantW = Math.max(44, Math.min(72, this.f_96547_.m_92895_(variant) + 10));
            int variantColor = variantColor(variant);
            drawOverlayPanel(graphics, hpX, variantY, variantW, 12, variantColor, 0xAA020506);
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(variant, variantW - 8), hpX + 5, variantY + 3, variantColor, false);
        }
        // Destroyed entries show the dimension label in the HP slot instead of a percentage, and
        // get no health bar.
        int hpColor = entry.destroyed() ? dimensionColor(entry.dimension()) : healthColor(entry);
        drawOverlayPanel(graphics, hpX, hpY, HP_PANEL_WIDTH, HP_PANEL_HEIGHT, hpColor, 0xAA020506);
        String hpText = entry.destroyed() ? dimensionLabel(entry.dimension()) : "HP " + healthPercent(entry) + "%";
        if (entry.destroyed()) {
            drawFittedSmallString(graphics, hpText, hpX + 5, hpY + 4, HP_PANEL_WIDTH - 9, dimensionTextColor(entry.dimension()));
        } else {
            graphics.m_280056_(this.f_96547_, hpText, hpX + 5, hpY + 3, hpColor, false);
        }
        if (!entry.destroyed()) {
            // The bar spans 44 pixels scaled by the health fraction; at 50% it is 22 pixels wide.
            int barWidth = Math.round((HP_PANEL_WIDTH - 8) * Mth.m_14036_(healthPercent(entry) / 100.0F, 0.0F, 1.0F));
            graphics.m_280509_(hpX + 4, hpY + HP_PANEL_HEIGHT - 4, hpX + HP_PANEL_WIDTH - 4, hpY + HP_PANEL_HEIGHT - 3, 0x772E5961);
            graphics.m_280509_(hpX + 4, hpY + HP_PANEL_HEIGHT - 4, hpX + 4 + barWidth, hpY + HP_PANEL_HEIGHT - 3, healthColor(entry));
        }

        int locationX = x + w - LOCATION_PANEL_WIDTH - 4;
        int locationY = y + h - LOCATION_PANEL_HEIGHT - 4;
        // Destroyed entries get a short coordinate strip plus the remove button, then return
        // before the normal location panel.
        if (entry.destroyed()) {
            int dimColor = dimensionColor(entry.dimension());
            drawOverlayPanel(graphics, locationX, locationY, LOCATION_PANEL_WIDTH, 14, dimColor, 0xAA020506);
            drawFittedSmallString(graphics, commaCoordinateText(entry), locationX + 5, locationY + 4, LOCATION_PANEL_WIDTH - 8, dimensionTextColor(entry.dimension()));

            // This placement must match isRemoveHovered; both reduce to monitor x+88 and y+103.
            drawRemoveButton(graphics,
                    locationX + LOCATION_PANEL_WIDTH - REMOVE_WIDTH - 4,
                    locationY + LOCATION_PANEL_HEIGHT - REMOVE_HEIGHT - 3,
                    mouseX, mouseY, "REMOVE SCREEN", dimColor, dimensionTextColor(entry.dimension()));
            return;
        }
        // Capsuled entries show a deploy tag stacked above the remove button; the label reads
        // CONFIRM? while a removal is armed within the same 160-tick window the click handler
        // uses.
        if (entry.capsuled()) {
            String deploy = "AWAITING DEPLOY";
            int deployW = Math.min(LOCATION_PANEL_WIDTH, Math.max(48, this.f_96547_.m_92895_(deploy) + 10));
            int deployH = 14;
            int deployX = x + w - deployW - 4;
            int deployY = y + h - deployH - REMOVE_HEIGHT - 8;
            drawOverlayPanel(graphics, deployX, deployY, deployW, deployH, 0xFFB9A8FF, 0xAA020506);
            drawScaledCentered(graphics, deploy, deployX + deployW / 2, deployY + 3, deployW - 8, 0xFFDCD5FF);
            String label = this.pendingRemoveUuid.equals(entry.uuid()) && currentTick() - this.pendingRemoveTick <= 160 ? "CONFIRM?" : "FORGET";
            drawRemoveButton(graphics,
                    locationX + LOCATION_PANEL_WIDTH - REMOVE_WIDTH - 4,
                    locationY + LOCATION_PANEL_HEIGHT - REMOVE_HEIGHT - 3,
                    mouseX, mouseY, label, 0xFFFF7373, 0xFFFFD0D0);
            return;
        }
        int locationColor = entry.loaded() ? dimensionColor(entry.dimension()) : 0xFFFFAA66;
        String dimension = shortDimension(entry.dimension()).toUpperCase();
        String coords = coordinateText(entry);
        String bearing = signalText(entry).toUpperCase();
        boolean showBearing = !bearing.isBlank();
        // Without a bearing line the panel drops to 23 pixels and is re-anchored to the feed's
        // bottom edge.
        int locationHeight = showBearing ? LOCATION_PANEL_HEIGHT : 23;
        locationY = y + h - locationHeight - 4;
        drawOverlayPanel(graphics, locationX, locationY, LOCATION_PANEL_WIDTH, locationHeight, locationColor, 0xAA020506);
        drawFittedSmallString(graphics, dimension, locationX + 5, locationY + 4, LOCATION_PANEL_WIDTH - 8, dimensionTextColor(entry.dimension()));
        drawFittedSmallString(graphics, coords, locationX + 5, locationY + 14, LOCATION_PANEL_WIDTH - 8, 0x86AFA7);
        if (showBearing) {
            drawFittedSmallString(graphics, bearing, locationX + 5, locationY + 24, LOCATION_PANEL_WIDTH - 8, locationColor);
        }
    }

    /**
     * Draws a filled button with a one-pixel border; the hover test uses the same half-open bounds
     * as isRemoveHovered, so the highlight matches what a click hits.
     */
    private void drawRemoveButton(GuiGraphics graphics, int buttonX, int buttonY, int mouseX, int mouseY, String label, int borderColor, int textColor) {
        boolean removeHovered = mouseX >= buttonX && mouseX < buttonX + REMOVE_WIDTH && mouseY >= buttonY && mouseY < buttonY + REMOVE_HEIGHT;
        int removeBorder = removeHovered ? 0xFFFFFFFF : borderColor;
        int removeFill = removeHovered ? 0xDD301A3D : 0xCC100918;
        graphics.m_280509_(buttonX, buttonY, buttonX + REMOVE_WIDTH, buttonY + REMOVE_HEIGHT, removeFill);
        graphics.m_280509_(buttonX, buttonY, buttonX + REMOVE_WIDTH, buttonY + 1, removeBorder);
        graphics.m_280509_(buttonX, buttonY + REMOVE_HEIGHT - 1, buttonX + REMOVE_WIDTH, buttonY + REMOVE_HEIGHT, removeBorder);
        graphics.m_280509_(buttonX, buttonY, buttonX + 1, buttonY + REMOVE_HEIGHT, removeBorder);
        graphics.m_280509_(buttonX + REMOVE_WIDTH - 1, buttonY, buttonX + REMOVE_WIDTH, buttonY + REMOVE_HEIGHT, removeBorder);
        drawScaledCentered(graphics, label, buttonX + REMOVE_WIDTH / 2, buttonY + 3, REMOVE_WIDTH - 8, removeHovered ? 0xFFFFFFFF : textColor);
    }

    /**
     * Fills the rectangle, then paints a one-pixel border of the accent colour over its edges.
     */
    private void drawOverlayPanel(GuiGraphics graphics, int x, int y, int w, int h, int accent, int fill) {
        graphics.m_280509_(x, y, x + w, y + h, fill);
        graphics.m_280509_(x, y, x + w, y + 1, accent);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, accent);
        graphics.m_280509_(x, y, x + 1, y + h, accent);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, accent);
    }

    private void drawSmallString(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(SMALL_TEXT_SCALE, SMALL_TEXT_SCALE, 1.0F);
        graphics.m_280056_(this.f_96547_, text, Math.round(x / SMALL_TEXT_SCALE), Math.round(y / SMALL_TEXT_SCALE), color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws at 0.75 scale when that fits, otherwise shrinks to fit, with a floor of 0.18; for
     * example a 150-pixel text in 80 pixels gives 112.5 > 80, so the scale becomes 80 / 150, about
     * 0.533. Null text draws as empty.
     */
    private void drawFittedSmallString(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        String safe = text == null ? "" : text;
        // The Math.max keeps the width at least 1 so the fit ratio never divides by zero.
        int textWidth = Math.max(1, this.f_96547_.m_92895_(safe));
        float scale = textWidth * SMALL_TEXT_SCALE <= maxWidth
                ? SMALL_TEXT_SCALE
                : Mth.m_14036_(maxWidth / (float) textWidth, 0.18F, SMALL_TEXT_SCALE);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(this.f_96547_, safe, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Precedence is destroyed, then capsuled, then unloaded, then selected; a selected entry reads
     * CURRENT only while the local player is in the form and passes the access check. stateColor
     * follows the same order.
     */
    private String stateText(PuppetSelectionEntry entry) {
        if (entry.destroyed()) {
            return "DESTROYED";
        }
        if (entry.capsuled()) {
            return "STORED";
        }
        if (!entry.loaded()) {
            return "UNLOADED";
        }
        if (entry.selected() && this.isLocalInMechamaruForm()) {
            return "CURRENT";
        }
        if (entry.selected()) {
            return "ONLINE";
        }
        return "IDLE";
    }

    private int stateColor(PuppetSelectionEntry entry) {
        if (entry.destroyed()) {
            return 0xFFFF7373;
        }
        if (entry.capsuled()) {
            return 0xFFB9A8FF;
        }
        if (!entry.loaded()) {
            return 0xFFFFAA66;
        }
        if (entry.selected() && this.isLocalInMechamaruForm()) {
            return 0xFFD6FFF4;
        }
        if (entry.selected()) {
            return 0xFF58FFB6;
        }
        return 0xFF86AFA7;
    }

    /**
     * Fills a placeholder horizon scene whose sky and ground tones and horizon height, within -6
     * to +6 pixels of the middle, come from bits of the uuid hash, so each puppet gets a stable
     * look.
     */
    private void drawGeneratedFeed(GuiGraphics graphics, PuppetSelectionEntry entry, int x, int y, int w, int h) {
        int seed = entry.uuid().hashCode();
        int sky = 0xFF0C2B35 | (seed & 0x070707);
        int ground = 0xFF18291E | ((seed >>> 4) & 0x090909);
        int horizon = y + h / 2 + Math.floorMod(seed, 13) - 6;
        graphics.m_280509_(x, y, x + w, horizon, sky);
        graphics.m_280509_(x, horizon, x + w, y + h, ground);
        int center = x + w / 2;
        // Perspective grid: offsets grow as i * i * 2 (0, 2, 8, 18 and so on up to 128), giving
        // horizontal lines at a third of each offset below the horizon and vertical lines
        // spreading out from the centre.
        for (int i = 0; i < 9; i++) {
            int offset = i * i * 2;
            int lineY = Math.min(y + h - 1, horizon + offset / 3);
            graphics.m_280509_(x, lineY, x + w, lineY + 1, 0x4436D7B7);
            graphics.m_280509_(center - offset, horizon, center - offset - 1, y + h, 0x3328C9AA);
            graphics.m_280509_(center + offset, horizon, center + offset + 1, y + h, 0x3328C9AA);
        }
    }

    /**
     * Animated static: 2-pixel dots every 3 columns on every second row, with alpha from 30 to 125
     * (30 plus at most 0x5F) taken from a linear congruential sequence seeded by the uuid.
     */
    private void drawStatic(GuiGraphics graphics, String uuid, int x, int y, int w, int h, int dark, int bright) {
        int ticks = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        int seed = uuid.hashCode();
        int phase = Math.floorMod(seed, 17);
        // Mixing in a time bucket makes the pattern hold for 4 to 10 steps of 3 ticks, between 12
        // and 30 ticks, before it reshuffles.
        seed ^= ((ticks / 3 + phase) / (4 + Math.floorMod(seed, 7))) * 31;
        graphics.m_280509_(x, y, x + w, y + h, dark);
        // Rows start 0 to 2 pixels down and shift every 3 ticks, which makes the rows shimmer
        // between reseeds.
        for (int yy = y + Math.floorMod(phase + ticks / 3, 3); yy < y + h; yy += 2) {
            for (int xx = x + Math.floorMod(seed + yy, 4); xx < x + w; xx += 3) {
                seed = seed * 1664525 + 1013904223;
                int alpha = 30 + ((seed >>> 24) & 0x5F);
                int color = (alpha << 24) | (bright & 0xFFFFFF);
                graphics.m_280509_(xx, yy, Math.min(x + w, xx + 2), Math.min(y + h, yy + 1), color);
            }
        }
    }

    /**
     * Horizontal lines every 4 pixels, plus a light top edge and a dark bottom edge; the offline
     * flag picks the line colour.
     */
    private void drawScanlines(GuiGraphics graphics, int x, int y, int w, int h, boolean offline) {
        int color = offline ? 0x44210000 : 0x3308FFE1;
        for (int yy = y; yy < y + h; yy += 4) {
            graphics.m_280509_(x, yy, x + w, yy + 1, color);
        }
        graphics.m_280509_(x, y, x + w, y + 1, 0x66FFFFFF);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, 0x99000000);
    }

    /**
     * Paints the full-screen backdrop: horizontal lines every 12 pixels that drift one pixel per 8
     * ticks, faint vertical lines every 28 pixels, and solid top and bottom bars, with the bottom
     * bar 32 pixels tall.
     */
    private void drawConsoleBackground(GuiGraphics graphics) {
        int tick = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xF004090B);
        for (int y = Math.floorMod(tick / 8, 12); y < this.f_96544_; y += 12) {
            graphics.m_280509_(0, y, this.f_96543_, y + 1, 0x1300FFE1);
        }
        for (int x = 0; x < this.f_96543_; x += 28) {
            graphics.m_280509_(x, TOP_MARGIN - 2, x + 1, this.f_96544_ - 32, 0x0900FFE1);
        }
        graphics.m_280509_(0, 0, this.f_96543_, TOP_MARGIN - 2, 0xCC08191D);
        graphics.m_280509_(0, this.f_96544_ - 32, this.f_96543_, this.f_96544_, 0xCC08191D);
        graphics.m_280509_(0, TOP_MARGIN - 2, 7, this.f_96544_ - 32, 0xB9021114);
        graphics.m_280509_(this.f_96543_ - 7, TOP_MARGIN - 2, this.f_96543_, this.f_96544_ - 32, 0xB9021114);
        graphics.m_280509_(7, TOP_MARGIN - 3, this.f_96543_ - 7, TOP_MARGIN - 2, 0x6638FFE2);
        graphics.m_280509_(7, this.f_96544_ - 32, this.f_96543_ - 7, this.f_96544_ - 31, 0x6638FFE2);
    }

    /**
     * Decorative rules and tick marks placed symmetrically about the horizontal centre, spanning
     * 252 pixels.
     */
    private void drawHeaderChrome(GuiGraphics graphics) {
        int center = this.f_96543_ / 2;
        graphics.m_280509_(center - 126, 4, center + 126, 5, 0x5538FFE2);
        graphics.m_280509_(center - 126, 29, center + 126, 30, 0x442E5961);
        graphics.m_280509_(center - 151, 10, center - 135, 12, 0xAA68E3D0);
        graphics.m_280509_(center + 135, 10, center + 151, 12, 0xAA68E3D0);
        graphics.m_280509_(center - 151, 22, center - 135, 24, 0x6686FFE8);
        graphics.m_280509_(center + 135, 22, center + 151, 24, 0x6686FFE8);
    }

    /**
     * The hover state brightens both the fill and the glyph, using the same bounds as the click
     * test.
     */
    private void drawInfoButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int fill = isInfoHovered(mouseX, mouseY) ? 0xFF245D57 : 0xFF102F35;
        graphics.m_280509_(INFO_X, INFO_Y, INFO_X + INFO_SIZE, INFO_Y + INFO_SIZE, 0xEE071012);
        graphics.m_280509_(INFO_X + 1, INFO_Y + 1, INFO_X + INFO_SIZE - 1, INFO_Y + INFO_SIZE - 1, fill);
        drawInfoGlyph(graphics, isInfoHovered(mouseX, mouseY) ? 0xFFFFFFFF : 0xFFD6FFF4);
    }

    private void drawInfoGlyph(GuiGraphics graphics, int color) {
        int x = INFO_X + 3;
        int y = INFO_Y + 2;
        graphics.m_280509_(x + 1, y, x + 4, y + 1, color);
        graphics.m_280509_(x + 4, y + 1, x + 5, y + 3, color);
        graphics.m_280509_(x + 3, y + 3, x + 4, y + 4, color);
        graphics.m_280509_(x + 2, y + 4, x + 3, y + 5, color);
        graphics.m_280509_(x + 2, y + 7, x + 3, y + 8, color);
    }

    /**
     * Fixed-size button at closeX and closeY; its hover colours match drawCameraButton and
     * drawPageButton.
     */
    private void drawCloseButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = closeX();
        int y = closeY();
        boolean hovered = isCloseHovered(mouseX, mouseY);
        int border = hovered ? 0xFFA4FFF1 : 0xFF2E5961;
        int fill = hovered ? 0xFF21444B : 0xFF102F35;
        graphics.m_280509_(x, y, x + CLOSE_WIDTH, y + CLOSE_HEIGHT, 0xEE071012);
        graphics.m_280509_(x + 1, y + 1, x + CLOSE_WIDTH - 1, y + CLOSE_HEIGHT - 1, fill);
        graphics.m_280509_(x + 1, y + 1, x + CLOSE_WIDTH - 1, y + 2, border);
        graphics.m_280509_(x + 1, y + CLOSE_HEIGHT - 2, x + CLOSE_WIDTH - 1, y + CLOSE_HEIGHT - 1, border);
        graphics.m_280509_(x + 1, y + 1, x + 2, y + CLOSE_HEIGHT - 1, border);
        graphics.m_280509_(x + CLOSE_WIDTH - 2, y + 1, x + CLOSE_WIDTH - 1, y + CLOSE_HEIGHT - 1, border);
        graphics.m_280653_(this.f_96547_, Component.m_237113_("CLOSE"), x + CLOSE_WIDTH / 2, y + 5, 0xD6FFF4);
    }

    /**
     * Its width steps with screen width through cameraButtonWidth, and the label shrinks to leave
     * 7 pixels of padding on each side.
     */
    private void drawCameraButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = cameraX();
        int y = cameraY();
        boolean hovered = isCameraHovered(mouseX, mouseY);
        int border = hovered ? 0xFFA4FFF1 : 0xFF2E5961;
        int fill = hovered ? 0xFF21444B : 0xFF102F35;
        int cameraWidth = cameraButtonWidth();
        graphics.m_280509_(x, y, x + cameraWidth, y + CAMERA_BUTTON_HEIGHT, 0xEE071012);
        graphics.m_280509_(x + 1, y + 1, x + cameraWidth - 1, y + CAMERA_BUTTON_HEIGHT - 1, fill);
        graphics.m_280509_(x + 1, y + 1, x + cameraWidth - 1, y + 2, border);
        graphics.m_280509_(x + 1, y + CAMERA_BUTTON_HEIGHT - 2, x + cameraWidth - 1, y + CAMERA_BUTTON_HEIGHT - 1, border);
        graphics.m_280509_(x + 1, y + 1, x + 2, y + CAMERA_BUTTON_HEIGHT - 1, border);
        graphics.m_280509_(x + cameraWidth - 2, y + 1, x + cameraWidth - 1, y + CAMERA_BUTTON_HEIGHT - 1, border);
        drawScaledCentered(graphics, "CAMERAS", x + cameraWidth / 2, y + 5, cameraWidth - 14, 0xD6FFF4);
    }

    /**
     * Sized to the widest line plus 10 and to 10 pixels per line plus 8, then pulled left or up so
     * it stays 4 pixels inside the right and bottom edges near the cursor.
     */
    private void drawInfoTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        List<String> lines = List.of(
                "left click a screen: control puppet",
                "right click a screen: rename puppet"
        );
        int boxWidth = 0;
        for (String line : lines) {
            boxWidth = Math.max(boxWidth, this.f_96547_.m_92895_(line));
        }
        boxWidth += 10;
        int boxHeight = lines.size() * 10 + 8;
        int x = Math.min(mouseX + 10, this.f_96543_ - boxWidth - 4);
        int y = Math.min(mouseY + 10, this.f_96544_ - boxHeight - 4);
        graphics.m_280509_(x, y, x + boxWidth, y + boxHeight, 0xF0050B0E);
        graphics.m_280509_(x + 1, y + 1, x + boxWidth - 1, y + 2, 0xFF68E3D0);
        for (int i = 0; i < lines.size(); i++) {
            graphics.m_280056_(this.f_96547_, lines.get(i), x + 5, y + 6 + i * 10, 0xB8FFF4, false);
        }
    }

    /**
     * Fits the rotating console line into the space left of the bottom controls, with a floor of
     * 40 pixels; it shrinks the text down to 0.42 scale and, if that is still too wide, cuts it to
     * maxWidth / scale unscaled pixels.
     */
    private void drawIdleConsole(GuiGraphics graphics) {
        String text = idleConsoleText();
        int x = 10;
        // vertically centred on the bottom bar, 9 being the font line height
        int y = this.f_96544_ - 15 - 9 / 2;
        int maxWidth = Math.max(40, bottomControlsLeftX() - x - 10);
        int textWidth = this.f_96547_.m_92895_(text);
        float scale = textWidth <= maxWidth ? 1.0F : Mth.m_14036_(maxWidth / (float) textWidth, 0.42F, 1.0F);
        String fitted = scale <= 0.42F && textWidth * scale > maxWidth
                ? this.f_96547_.m_92834_(text, Math.round(maxWidth / scale))
                : text;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(this.f_96547_, fitted, Math.round(x / scale), Math.round(y / scale), 0x6AA99A, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Covers the whole width between the margins with static seeded from a fixed string, so the
     * empty view is stable rather than tied to a puppet.
     */
    private void drawEmptyState(GuiGraphics graphics) {
        int x = 0;
        int y = TOP_MARGIN;
        int w = Math.max(1, this.f_96543_);
        int h = Math.max(1, this.f_96544_ - TOP_MARGIN - BOTTOM_MARGIN);
        drawStatic(graphics, "empty", x, y, w, h, 0xFF101417, 0xFF7C928F);
        drawScanlines(graphics, x, y, w, h, true);
        drawCentered(graphics, "no puppet screens", x, y + h / 2 - 4, w, 0xD6FFF4);
    }

    private void drawCentered(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        graphics.m_280653_(this.f_96547_, Component.m_237113_(text), x + width / 2, y, color);
    }

    /**
     * Draws at full size when the text fits, otherwise shrinks it with a floor of 0.55, so very
     * long text can still overflow; for example 120 pixels into 80 gives scale 0.667.
     */
    private void drawScaledCentered(GuiGraphics graphics, String text, int centerX, int y, int maxWidth, int color) {
        int textWidth = this.f_96547_.m_92895_(text);
        if (textWidth <= maxWidth) {
            graphics.m_280653_(this.f_96547_, Component.m_237113_(text), centerX, y, color);
            return;
        }

        float scale = Mth.m_14036_(maxWidth / (float) textWidth, 0.55F, 1.0F);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Dividing the centre and y by the scale keeps the scaled text centred on the original
        // screen point.
        int scaledCenter = Math.round(centerX / scale);
        int scaledY = Math.round(y / scale);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(text), scaledCenter, scaledY, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws four 15-pixel L-shaped corner brackets inside the given rectangle.
     */
    private static void drawCornerBrackets(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        int len = 15;
        graphics.m_280509_(x, y, x + len, y + 1, color);
        graphics.m_280509_(x, y, x + 1, y + len, color);
        graphics.m_280509_(x + w - len, y, x + w, y + 1, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + len, color);
        graphics.m_280509_(x, y + h - 1, x + len, y + h, color);
        graphics.m_280509_(x, y + h - len, x + 1, y + h, color);
        graphics.m_280509_(x + w - len, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x + w - 1, y + h - len, x + w, y + h, color);
    }

    /**
     * Fits up to 4 columns and 3 rows into the area inside the margins and centres the grid. At
     * 854 by 480 the width is 822, giving (822 + 12) / 200 = 4 columns; the height is 410, giving
     * 422 / 144 = 2 rows. That makes pageSize 8, gridX (854 - 788) / 2 = 33 and gridY 34 + (410 -
     * 276) / 2 = 101.
     */
    private void calculateGrid() {
        int availableWidth = Math.max(MONITOR_WIDTH, this.f_96543_ - 32);
        int availableHeight = Math.max(MONITOR_HEIGHT, this.f_96544_ - TOP_MARGIN - BOTTOM_MARGIN);
        this.columns = Mth.m_14045_((availableWidth + GAP) / (MONITOR_WIDTH + GAP), 1, 4);
        this.rows = Mth.m_14045_((availableHeight + GAP) / (MONITOR_HEIGHT + GAP), 1, 3);
        this.pageSize = Math.max(1, this.columns * this.rows);
        // At least one page, even with no entries, so that pages - 1 is a valid clamp bound.
        int pages = Math.max(1, Mth.m_14167_((float) this.entries.size() / (float) this.pageSize));
        this.page = Mth.m_14045_(this.page, 0, pages - 1);

        int gridWidth = this.columns * MONITOR_WIDTH + (this.columns - 1) * GAP;
        int gridHeight = this.rows * MONITOR_HEIGHT + (this.rows - 1) * GAP;
        this.gridX = (this.f_96543_ - gridWidth) / 2;
        this.gridY = TOP_MARGIN + Math.max(0, (availableHeight - gridHeight) / 2);
    }

    /**
     * Returns whether the page actually moved, which picks the click or deny sound, and rebuilds
     * widgets only on a real change.
     */
    private boolean changePage(int direction) {
        int pages = Math.max(1, Mth.m_14167_((float) this.entries.size() / (float) this.pageSize));
        int next = Mth.m_14045_(this.page + direction, 0, pages - 1);
        if (next != this.page) {
            this.page = next;
            rebuildList();
            return true;
        }
        return false;
    }

    /**
     * Hidden with a single page; the hover tests also return false then, so clicks there fall
     * through.
     */
    private void drawPageControls(GuiGraphics graphics, int mouseX, int mouseY) {
        int pages = Math.max(1, Mth.m_14167_((float) this.entries.size() / (float) this.pageSize));
        if (pages <= 1) {
            return;
        }

        drawPageButton(graphics, prevPageX(), pageButtonY(), "PREV", this.page > 0, isPrevPageHovered(mouseX, mouseY));
        drawPageButton(graphics, nextPageX(), pageButtonY(), "NEXT", this.page < pages - 1, isNextPageHovered(mouseX, mouseY));
    }

    /**
     * Disabled buttons get dim colours and ignore hover styling; their clicks are filtered out by
     * the hover tests, not here.
     */
    private void drawPageButton(GuiGraphics graphics, int x, int y, String label, boolean enabled, boolean hovered) {
        int border = !enabled ? 0x66445F5D : hovered ? 0xFFA4FFF1 : 0xFF2E5961;
        int fill = !enabled ? 0xAA081013 : hovered ? 0xFF21444B : 0xFF102F35;
        graphics.m_280509_(x, y, x + PAGE_BUTTON_WIDTH, y + PAGE_BUTTON_HEIGHT, 0xEE071012);
        graphics.m_280509_(x + 1, y + 1, x + PAGE_BUTTON_WIDTH - 1, y + PAGE_BUTTON_HEIGHT - 1, fill);
        graphics.m_280509_(x + 1, y + 1, x + PAGE_BUTTON_WIDTH - 1, y + 2, border);
        graphics.m_280509_(x + 1, y + PAGE_BUTTON_HEIGHT - 2, x + PAGE_BUTTON_WIDTH - 1, y + PAGE_BUTTON_HEIGHT - 1, border);
        graphics.m_280509_(x + 1, y + 1, x + 2, y + PAGE_BUTTON_HEIGHT - 1, border);
        graphics.m_280509_(x + PAGE_BUTTON_WIDTH - 2, y + 1, x + PAGE_BUTTON_WIDTH - 1, y + PAGE_BUTTON_HEIGHT - 1, border);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(label), x + PAGE_BUTTON_WIDTH / 2, y + 5, enabled ? 0xD6FFF4 : 0x6686AFA7);
    }

    /**
     * Drops the rename box reference and re-runs the widget builder, which recreates the box only
     * if renamingUuid still matches a visible live entry.
     */
    private void rebuildList() {
        this.renameBox = null;
        this.m_169413_();
        this.m_7856_();
    }

    /**
     * After swapping entries, it resolves a pending connection: an entry that vanished, or is now
     * destroyed, capsuled or unloaded, becomes a failure shown for 120 ticks, while a still loaded
     * live entry stays connecting.
     */
    private void replaceEntries(List<PuppetSelectionEntry> freshEntries) {
        this.entries.clear();
        this.entries.addAll(freshEntries);
        if (!this.connectingUuid.isBlank()) {
            boolean foundConnectingEntry = false;
            for (PuppetSelectionEntry entry : this.entries) {
                if (!this.connectingUuid.equals(entry.uuid())) {
                    continue;
                }
                foundConnectingEntry = true;
                if (entry.destroyed() || entry.capsuled() || !entry.loaded()) {
                    this.failedUuid = this.connectingUuid;
                    // Only a destroyed entry picks the died wording; a missing entry is reported
                    // as unreachable.
                    this.failedDestroyed = entry.destroyed();
                    this.failedUntilTick = currentTick() + 120;
                    this.connectingUuid = "";
                }
                break;
            }
            if (!foundConnectingEntry) {
                this.failedUuid = this.connectingUuid;
                this.failedDestroyed = false;
                this.failedUntilTick = currentTick() + 120;
                this.connectingUuid = "";
            }
        }
        rebuildList();
        ClientCameraViewController.requestPuppetSnapshots(this.entries);
    }

    /**
     * Empty with one page; otherwise, for example pageSize 8, 19 entries and page index 1 gives
     * "screen 9-16 / 19   page 2/3".
     */
    private String headerText() {
        int pages = Math.max(1, Mth.m_14167_((float) this.entries.size() / (float) this.pageSize));
        if (pages <= 1) {
            return "";
        }
        return "screen " + (this.page * this.pageSize + 1)
                + "-" + Math.min(this.entries.size(), (this.page + 1) * this.pageSize)
                + " / " + this.entries.size()
                + "   page " + (this.page + 1) + "/" + pages;
    }

    private static String statusText(PuppetSelectionEntry entry) {
        if (entry.destroyed()) {
            return "DESTROYED";
        }
        if (entry.capsuled()) {
            return "STORED";
        }
        if (!entry.loaded()) {
            return "UNLOADED";
        }
        return entry.selected() ? "ONLINE" : "IDLE";
    }

    /**
     * Non-loaded states use fixed colours; otherwise the health fraction picks a band: up to 0,
     * below 0.25, below 0.5, below 0.75, and the rest. A non-positive max health counts as full
     * here.
     */
    private static int healthColor(PuppetSelectionEntry entry) {
        if (entry.destroyed()) {
            return 0xFFFF7373;
        }
        if (entry.capsuled()) {
            return 0xFFB9A8FF;
        }
        if (!entry.loaded()) {
            return 0xFFFFD27A;
        }
        float ratio = entry.maxHealth() <= 0.0F ? 1.0F : entry.health() / entry.maxHealth();
        if (ratio <= 0.0F) return 0xFFFF7373;
        if (ratio < 0.25F) return 0xFFFF5A5A;
        if (ratio < 0.50F) return 0xFFFFAA66;
        if (ratio < 0.75F) return 0xFFFFD27A;
        return 0xFF7AFFDB;
    }

    /**
     * A non-positive max health reports 0 here; the fraction is clamped to 0..1 and rounded, so
     * 7.5 of 20 gives 38.
     */
    private static int healthPercent(PuppetSelectionEntry entry) {
        float ratio = entry.maxHealth() <= 0.0F ? 0.0F : entry.health() / entry.maxHealth();
        return Math.round(Mth.m_14036_(ratio, 0.0F, 1.0F) * 100.0F);
    }

    /**
     * For example "overworld 12, 64, -3", using the dimension name after its namespace and rounded
     * coordinates.
     */
    private static String positionText(PuppetSelectionEntry entry) {
        return shortDimension(entry.dimension())
                + " " + Math.round(entry.x())
                + ", " + Math.round(entry.y())
                + ", " + Math.round(entry.z());
    }

    private static String coordinateText(PuppetSelectionEntry entry) {
        return Math.round(entry.x()) + " " + Math.round(entry.y()) + " " + Math.round(entry.z());
    }

    private static String commaCoordinateText(PuppetSelectionEntry entry) {
        return Math.round(entry.x()) + ", " + Math.round(entry.y()) + ", " + Math.round(entry.z());
    }

    /**
     * A non-negative distance gives "N blocks" plus a compass point; a negative one means no
     * distance, and a loaded entry then returns an empty string, which hides the bearing row.
     */
    private String signalText(PuppetSelectionEntry entry) {
        if (entry.destroyed()) {
            return "static / remove screen";
        }
        if (entry.capsuled()) {
            return "capsuled";
        }
        if (entry.distance() >= 0.0D) {
            return Math.round(entry.distance()) + " blocks " + directionText(entry);
        }
        String age = entry.lastSeenTicks() < 0L ? "unknown age" : ageText(entry.lastSeenTicks());
        return entry.loaded() ? "" : "last seen " + age;
    }

    /**
     * Converts ticks to seconds at 20 per second, for example 1300 ticks is 65 s and reads "1m
     * ago"; negative input clamps to 0 seconds.
     */
    private static String ageText(long ticks) {
        long seconds = Math.max(0L, ticks / 20L);
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        return seconds / 60L + "m ago";
    }

    /**
     * Returns the text after the first character with code 58, or the whole id when there is none;
     * null or blank gives "unknown".
     */
    private static String shortDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) {
            return "unknown";
        }
        int colon = dimension.indexOf(58);
        return colon >= 0 ? dimension.substring(colon + 1) : dimension;
    }

    /**
     * Three ids get fixed labels; any other id has underscores turned into spaces and is
     * upper-cased, so "mod:deep_dark" gives "DEEP DARK", and an empty name after the separator
     * gives "UNKNOWN".
     */
    private static String dimensionLabel(String dimension) {
        if ("minecraft:overworld".equals(dimension)) {
            return "OVERWORLD";
        }
        if ("minecraft:the_nether".equals(dimension)) {
            return "NETHER";
        }
        if ("minecraft:the_end".equals(dimension)) {
            return "END";
        }
        String shortName = shortDimension(dimension).replace('_', ' ');
        return shortName.isBlank() ? "UNKNOWN" : shortName.toUpperCase(Locale.ROOT);
    }

    /**
     * The three known dimension ids get their own accent, and every other id, including null,
     * shares one fallback colour.
     */
    private static int dimensionColor(String dimension) {
        if ("minecraft:the_nether".equals(dimension)) {
            return 0xFFFF5A5A;
        }
        if ("minecraft:the_end".equals(dimension)) {
            return 0xFFB9A8FF;
        }
        if ("minecraft:overworld".equals(dimension)) {
            return 0xFF7AFFF0;
        }
        return 0xFFFFD27A;
    }

    private static int dimensionFrame(String dimension) {
        if ("minecraft:the_nether".equals(dimension)) {
            return 0xFF2B1114;
        }
        if ("minecraft:the_end".equals(dimension)) {
            return 0xFF181128;
        }
        if ("minecraft:overworld".equals(dimension)) {
            return 0xFF10262B;
        }
        return 0xFF281F10;
    }

    /**
     * Destroyed and capsuled entries get fixed frames; otherwise the frame follows the dimension
     * and is brightened by 22 per channel when selected.
     */
    private static int screenFrame(PuppetSelectionEntry entry) {
        if (entry.destroyed()) {
            return 0xFF351417;
        }
        if (entry.capsuled()) {
            return 0xFF251E34;
        }
        int frame = dimensionFrame(entry.dimension());
        return entry.selected() ? brighten(frame, 22) : frame;
    }

    private static int screenAccent(PuppetSelectionEntry entry) {
        if (entry.destroyed()) {
            return 0xFFFF7373;
        }
        if (entry.capsuled()) {
            return 0xFF8F75FF;
        }
        return dimensionColor(entry.dimension());
    }

    /**
     * The bevel follows the dimension accent, brightened by 34 when selected.
     */
    private static int screenBevel(PuppetSelectionEntry entry) {
        if (entry.destroyed()) {
            return 0xFF5F2529;
        }
        if (entry.capsuled()) {
            return 0xFF8F75FF;
        }
        int accent = dimensionColor(entry.dimension());
        return entry.selected() ? brightColor(accent) : accent;
    }

    /**
     * Replaces the alpha byte after clamping it to 0..255; for example withAlpha(0xFF7AFFF0, 24)
     * gives 0x187AFFF0.
     */
    private static int withAlpha(int color, int alpha) {
        return (Mth.m_14045_(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    private static int brightColor(int color) {
        return brighten(color, 34);
    }

    /**
     * Adds the amount to each colour channel, caps each at 255 and keeps alpha; 0xFF10262B
     * brightened by 22 gives 0xFF263C41.
     */
    private static int brighten(int color, int amount) {
        int r = Math.min(255, ((color >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Text colour paired with dimensionColor for the same three ids and the same fallback rule.
     */
    private static int dimensionTextColor(String dimension) {
        if ("minecraft:the_nether".equals(dimension)) {
            return 0xFFFFC1B8;
        }
        if ("minecraft:the_end".equals(dimension)) {
            return 0xFFE4DCFF;
        }
        if ("minecraft:overworld".equals(dimension)) {
            return 0xFFD6FFF4;
        }
        return 0xFFFFE4A8;
    }

    private static String trim(String text, int max) {
        String safe = text == null || text.isBlank() ? "unnamed puppet" : text;
        return safe.length() <= max ? safe : safe.substring(0, Math.max(0, max - 1)) + "...";
    }

    /**
     * Trims, then cuts to 16 characters; null becomes empty, which commitRename treats as nothing
     * to send.
     */
    private static String limitName(String text) {
        String safe = text == null ? "" : text.trim();
        return safe.length() <= MAX_PUPPET_NAME_LENGTH ? safe : safe.substring(0, MAX_PUPPET_NAME_LENGTH);
    }

    /**
     * Shows the first 8 characters, and any id shorter than 8 reads as unknown.
     */
    private static String shortUuid(String uuid) {
        if (uuid == null || uuid.length() < 8) {
            return "uuid: unknown";
        }
        return "uuid: " + uuid.substring(0, 8);
    }

    /**
     * Half-open ranges match the drawn rectangles exactly, so the pixel just past the right or
     * bottom edge is outside.
     */
    private boolean isInfoHovered(double mouseX, double mouseY) {
        return mouseX >= INFO_X && mouseX < INFO_X + INFO_SIZE
                && mouseY >= INFO_Y && mouseY < INFO_Y + INFO_SIZE;
    }

    private boolean isCloseHovered(double mouseX, double mouseY) {
        int x = closeX();
        int y = closeY();
        return mouseX >= x && mouseX < x + CLOSE_WIDTH
                && mouseY >= y && mouseY < y + CLOSE_HEIGHT;
    }

    private boolean isCameraHovered(double mouseX, double mouseY) {
        int x = cameraX();
        int y = cameraY();
        return mouseX >= x && mouseX < x + cameraButtonWidth()
                && mouseY >= y && mouseY < y + CAMERA_BUTTON_HEIGHT;
    }

    /**
     * False on the first page, so a click on the disabled PREV button falls through to the later
     * handlers in the click dispatch.
     */
    private boolean isPrevPageHovered(double mouseX, double mouseY) {
        int pages = Math.max(1, Mth.m_14167_((float) this.entries.size() / (float) this.pageSize));
        return pages > 1 && this.page > 0
                && mouseX >= prevPageX() && mouseX < prevPageX() + PAGE_BUTTON_WIDTH
                && mouseY >= pageButtonY() && mouseY < pageButtonY() + PAGE_BUTTON_HEIGHT;
    }

    private boolean isNextPageHovered(double mouseX, double mouseY) {
        int pages = Math.max(1, Mth.m_14167_((float) this.entries.size() / (float) this.pageSize));
        return pages > 1 && this.page < pages - 1
                && mouseX >= nextPageX() && mouseX < nextPageX() + PAGE_BUTTON_WIDTH
                && mouseY >= pageButtonY() && mouseY < pageButtonY() + PAGE_BUTTON_HEIGHT;
    }

    /**
     * Mirrors the grid's left margin on the right: with width 854 and gridX 33 the button starts
     * at 755.
     */
    private int closeX() {
        return this.f_96543_ - this.gridX - CLOSE_WIDTH;
    }

    /**
     * With closeX 755, PREV sits at 679 to 711 and NEXT, from nextPageX, at 717 to 749, leaving
     * 6-pixel gaps before CLOSE.
     */
    private int prevPageX() {
        return this.closeX() - PAGE_BUTTON_WIDTH * 2 - GAP;
    }

    /**
     * Left edge of the bottom controls, which bounds the console text; it is PREV when paging is
     * shown, otherwise CLOSE.
     */
    private int bottomControlsLeftX() {
        int pages = Math.max(1, Mth.m_14167_((float) this.entries.size() / (float) this.pageSize));
        return pages > 1 ? this.prevPageX() : this.closeX();
    }

    private int nextPageX() {
        return this.closeX() - PAGE_BUTTON_WIDTH - 6;
    }

    private int pageButtonY() {
        return this.closeY();
    }

    /**
     * Right-aligned 10 pixels from the edge and 8 from the top.
     */
    private int cameraX() {
        return this.f_96543_ - 10 - this.cameraButtonWidth();
    }

    private int cameraY() {
        return 8;
    }

    /**
     * Steps from 56 to 64 to 76 pixels at screen widths 340 and 430.
     */
    private int cameraButtonWidth() {
        if (this.f_96543_ < 340) {
            return 56;
        }
        if (this.f_96543_ < 430) {
            return 64;
        }
        return 76;
    }

    private int closeY() {
        return this.f_96544_ - 24;
    }

    /**
     * A successful page change plays a pitched click; a refused one plays the deny sound.
     */
    private void playPageClick(boolean changed) {
        if (changed) {
            playUiClick(1.08F);
        } else {
            playDenyClick();
        }
    }

    /**
     * Plays the click sound event with the given pitch, passing 0.65F as the other value; does
     * nothing without a client.
     */
    private void playUiClick(float pitch) {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), pitch, 0.65F));
        }
    }

    private void playDenyClick() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.62F, 0.42F));
        }
    }

    /**
     * The local player's tick count, or 0 without a player, so tick-based windows and animations
     * freeze in that case.
     */
    private int currentTick() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
    }

    /**
     * Copies the capability out through an AtomicReference because ifPresent takes a consumer;
     * true only if the capability exists, InMechamaruForm is set and the access check passes.
     */
    private boolean isLocalInMechamaruForm() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return false;
        }

        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        this.f_96541_.f_91074_.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        CursedfateModVariables.PlayerVariables cap = ref.get();
        return cap != null && cap.InMechamaruForm && PuppetTechniqueAccess.hasPuppetManipulationAccess(this.f_96541_.f_91074_, cap);
    }

    /**
     * Recomputes the remove button spot from a monitor origin: feed at +8,+9 sized 172 by 114,
     * panel at +88,+86, and button at +88,+103 to +172,+116. This must match drawFeedReadouts.
     */
    private static boolean isRemoveHovered(int monitorX, int monitorY, double mouseX, double mouseY) {
        int feedX = monitorX + 8;
        int feedY = monitorY + 9;
        int feedW = MONITOR_WIDTH - 16;
        int feedH = MONITOR_HEIGHT - 18;
        int panelX = feedX + feedW - LOCATION_PANEL_WIDTH - 4;
        int panelY = feedY + feedH - LOCATION_PANEL_HEIGHT - 4;
        int x = panelX + LOCATION_PANEL_WIDTH - REMOVE_WIDTH - 4;
        int y = panelY + LOCATION_PANEL_HEIGHT - REMOVE_HEIGHT - 3;
        return mouseX >= x && mouseX < x + REMOVE_WIDTH && mouseY >= y && mouseY < y + REMOVE_HEIGHT;
    }

    /**
     * Returns the first visible monitor containing the point, or null for points in the gaps
     * between cells, outside the grid or on an empty page.
     */
    private MonitorHit monitorAt(double mouseX, double mouseY) {
        int start = this.page * this.pageSize;
        int end = Math.min(this.entries.size(), start + this.pageSize);
        for (int i = start; i < end; i++) {
            int local = i - start;
            int x = this.gridX + (local % this.columns) * 200;
            int y = this.gridY + (local / this.columns) * 144;
            if (mouseX >= x && mouseX < x + MONITOR_WIDTH && mouseY >= y && mouseY < y + MONITOR_HEIGHT) {
                return new MonitorHit(i, x, y);
            }
        }
        return null;
    }

    /**
     * Sets the target, and the rebuild makes the widget builder create the prefilled, focused box.
     */
    private void startRename(int index, PuppetSelectionEntry entry, int x, int y) {
        this.renamingUuid = entry.uuid();
        rebuildList();
    }

    /**
     * Commits only when the open box belongs to another puppet, so clicking the puppet being
     * renamed keeps its box open.
     */
    private void commitRenameIfDifferentTarget(String uuid) {
        if (this.renameBox != null && !this.renamingUuid.equals(uuid)) {
            commitRename();
        }
    }

    private void commitRenameIfOpen() {
        if (this.renameBox != null) {
            commitRename();
        }
    }

    /**
     * Without a box or a target it just cancels. A name that is blank after trimming ends the
     * rename without sending anything; otherwise it sends the packet and updates the local copy,
     * so the monitor shows the new name at once.
     */
    private void commitRename() {
        if (this.renameBox == null || this.renamingUuid.isBlank()) {
            cancelRename();
            return;
        }

        String name = limitName(this.renameBox.m_94155_());
        if (!name.isBlank()) {
            NetworkHandler.getChannel().sendToServer(new RenamePuppetPacket(this.renamingUuid, name));
            renameLocal(this.renamingUuid, name);
        }

        this.renamingUuid = "";
        rebuildList();
    }

    private void cancelRename() {
        this.renamingUuid = "";
        rebuildList();
    }

    /**
     * Stops the camera view and calls suppressMonitorOpenBriefly before the superclass call; every
     * close path in this class goes through here.
     */
    @Override
    public void m_7379_() {
        ClientCameraViewController.stop();
        ClientMechamaruControls.suppressMonitorOpenBriefly();
        super.m_7379_();
    }

    /**
     * Replaces the first entry with a matching uuid by a copy that differs only in name; the
     * argument order must follow the PuppetSelectionEntry constructor.
     */
    private void renameLocal(String uuid, String name) {
        for (int i = 0; i < this.entries.size(); i++) {
            PuppetSelectionEntry entry = this.entries.get(i);
            if (!entry.uuid().equals(uuid)) {
                continue;
            }

            this.entries.set(i, new PuppetSelectionEntry(
                    entry.uuid(),
                    name,
                    entry.dimension(),
                    entry.x(),
                    entry.y(),
                    entry.z(),
                    entry.yaw(),
                    entry.pitch(),
                    entry.distance(),
                    entry.health(),
                    entry.maxHealth(),
                    entry.foodLevel(),
                    entry.selected(),
                    entry.loaded(),
                    entry.destroyed(),
                    entry.capsuled(),
                    entry.capsuleHolder(),
                    entry.lastSeenTicks(),
                    entry.variant(),
                    entry.deathCause()
            ));
            return;
        }
    }

    /**
     * Upper-cases a trimmed holder name, and a null or blank holder reads "IN CAPSULE".
     */
    private static String capsuleHolderText(PuppetSelectionEntry entry) {
        String holder = entry.capsuleHolder() == null ? "" : entry.capsuleHolder().trim();
        return holder.isBlank() ? "IN CAPSULE" : "HELD BY " + holder.toUpperCase(Locale.ROOT);
    }

    /**
     * Blank causes and the two generic cause strings, compared ignoring case, collapse to the
     * unknown label; any other cause is shown upper-cased.
     */
    private static String destroyedCauseText(PuppetSelectionEntry entry) {
        String cause = entry.deathCause() == null ? "" : entry.deathCause().trim();
        if (cause.isBlank() || "signal lost".equalsIgnoreCase(cause) || "puppet destroyed".equalsIgnoreCase(cause)) {
            return "DISASSEMBLED BY: UNKNOWN";
        }
        return cause.toUpperCase(Locale.ROOT);
    }

    /**
     * Blank or "standard" maps to "DEFAULT"; anything else is upper-cased, and variantColor
     * matches against those upper-case names.
     */
    private static String variantName(PuppetSelectionEntry entry) {
        String variant = entry.variant() == null ? "" : entry.variant().trim();
        if (variant.isBlank() || "standard".equals(variant)) {
            return "DEFAULT";
        }
        return variant.toUpperCase();
    }

    /**
     * Any name not listed falls back to a shared default colour.
     */
    private static int variantColor(String variant) {
        return switch (variant) {
            case "DRILL" -> 0xFF8DFF7A;
            case "DEFAULT" -> 0xFFD6FFF4;
            case "SCOUT" -> 0xFF62D6FF;
            case "MODELED" -> 0xFFE8F7FF;
            case "REINFORCED" -> 0xFFFF5A42;
            default -> 0xFF86FFE8;
        };
    }

    /**
     * Rotates four console lines, one per 240 ticks: ticks 0 to 239 show the first, 240 to 479 the
     * second, and so on, wrapping at 960.
     */
    private String idleConsoleText() {
        int tick = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        return switch (Math.floorMod(tick / 240, 4)) {
            case 0 -> "CE_RESERVES: " + ceReserveYearsFromPercent() + " YEARS // ALLOCATION: TO SEE THEM AGAIN";
            case 1 -> "ENCRYPTED_DIR: /MEMORIES/KYOTO_CLASS/MIWA_SMILE.DAT";
            case 2 -> "BACKGROUND_TASK: SEARCHING_GIFT_IDEAS // QUERY: BLUE_HAIR_ACCESSORIES";
            default -> robotIdleText();
        };
    }

    private String robotIdleText() {
        String base = "SYNC_RATE: " + currentHealthPercent() + "% // GET IN THE ROBOT";
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null || this.f_96541_.f_91074_.m_36316_() == null || this.f_96541_.f_91062_ == null) {
            return base;
        }
        String name = this.f_96541_.f_91074_.m_36316_().getName();
        if (name == null || name.isBlank() || name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0 || name.indexOf('\u00a7') >= 0) {
            return base;
        }
        String candidate = base + ", " + name.toUpperCase(Locale.ROOT);
        return this.f_96541_.f_91062_.m_92895_(candidate) <= 0 ? base : candidate;
    }

    /**
     * Local player health as a rounded 0..100 percentage, and 0 without a player or with a
     * non-positive max health.
     */
    private int currentHealthPercent() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null || this.f_96541_.f_91074_.m_21233_() <= 0.0F) {
            return 0;
        }
        return Math.round(Mth.m_14036_(this.f_96541_.f_91074_.m_21223_() / this.f_96541_.f_91074_.m_21233_(), 0.0F, 1.0F) * 100.0F);
    }

    /**
     * Maps the energy fraction from the capability onto 0..17 and rounds it, so half reserves
     * gives round(8.5) = 9, and a missing capability or non-positive max gives 0.
     */
    private long ceReserveYearsFromPercent() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return 0L;
        }
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        this.f_96541_.f_91074_.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        CursedfateModVariables.PlayerVariables cap = ref.get();
        if (cap == null || cap.CursedEnegryMax <= 0.0D) {
            return 0L;
        }
        double reservePercent = Mth.m_14008_(cap.CursedEnegry / cap.CursedEnegryMax, 0.0D, 1.0D);
        return Math.round(reservePercent * 17.0D);
    }

    /**
     * Splits atan2(dz, dx) into eight 45-degree sectors starting at +x; dx 0 with dz 10 gives 90
     * degrees, index 2, "S", and dx -10 with dz 0 gives index 4, "W". Offsets under 0.01 on both
     * axes give "HERE".
     */
    private String directionText(PuppetSelectionEntry entry) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return "";
        }
        double dx = entry.x() - this.f_96541_.f_91074_.m_20185_();
        double dz = entry.z() - this.f_96541_.f_91074_.m_20189_();
        if (Math.abs(dx) < 0.01D && Math.abs(dz) < 0.01D) {
            return "HERE";
        }
        String[] directions = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};
        double degrees = Math.toDegrees(Math.atan2(dz, dx));
        // floorMod wraps negative angles, so -45 degrees gives index 7, "NE", and 180 and -180
        // both give "W".
        int index = Math.floorMod((int) Math.round(degrees / 45.0D), directions.length);
        return directions[index];
    }
}
