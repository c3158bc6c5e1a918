/*
 * Shows a paged grid of camera cards and, while a live camera link is running, a full-screen
 * heads-up overlay instead of the grid. Each frame the render method picks one of the two views
 * from ClientCameraViewController.isRealtimeActive(). The click, key, scroll and drag handlers
 * check the same flag, so input is redirected to camera aim, zoom and HUD cycling while live. Card
 * clicks send remove, rename and session packets through NetworkHandler. The same packets change
 * the screen's own copy of the entry list. The grid layout is computed in three places (render,
 * cameraAt, cameraHitForId), and they must stay identical for clicks to land on the drawn cards.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.camera.CameraEntry;
import com.evtenor.mechamarurevivalcompat.network.CameraSessionPacket;
import com.evtenor.mechamarurevivalcompat.network.MechamaruControlPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.RemoveCameraPacket;
import com.evtenor.mechamarurevivalcompat.network.RenameCameraPacket;
import com.evtenor.mechamarurevivalcompat.network.SaveCameraAnglePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds three pieces of per-screen state that decide what a click means: the local entry list, the
 * camera whose link was last requested, and an optional rename in progress. It also holds the
 * current page.
 */
public final class CameraMonitorScreen extends Screen {
    private static final int CARD_W = 188;
    private static final int CARD_H = 132;
    private static final int GAP = 12;
    private static final int SNAPSHOT_WIDTH = 426;
    private static final int SNAPSHOT_HEIGHT = 240;
    private static final int REMOVE_W = 92;
    private static final int REMOVE_H = 14;
    private static final int FOOTER_BUTTON_W = 74;
    private static final int FOOTER_BUTTON_H = 18;
    private static final int PAGE_BUTTON_W = 22;
    private static final int MAX_CAMERA_NAME_LENGTH = 16;
    private static final int LOCATION_PANEL_W = 88;
    private static final int LOCATION_PANEL_H = 25;
    private static final int SIGNAL_PANEL_W = 78;
    private static final int SIGNAL_REMOTE_PANEL_W = 28;
    private static final int SIGNAL_PANEL_H = 16;
    private static final float SMALL_TEXT_SCALE = 0.75F;

    /**
     * Private copy of the camera list; removals and renames edit this copy, so the caller's list
     * is not changed.
     */
    private final List<CameraEntry> entries;
    /**
     * Id of the camera a live link was requested for; a non-blank value adds the link banner under
     * the grid, and every stop path resets it to blank.
     */
    private String realtimeId = "";
    /**
     * Blank means no rename is in progress; when set, it names the entry whose name renameBox is
     * editing.
     */
    private String renamingId = "";
    private EditBox renameBox;
    /**
     * Zero-based page; clampPage keeps it within 0..pageCount()-1 after the list or window size
     * changes.
     */
    private int pageIndex;

    private CameraMonitorScreen(List<CameraEntry> entries) {
        super(Component.m_237113_("MECHAMARU CAMERA ARRAY"));
        // Copied into a mutable list because the remove and rename handlers change it in place.
        this.entries = new ArrayList<>(entries);
    }

    /**
     * Opens the grid and then asks the view controller for menu snapshots of every listed camera,
     * so cards can switch from static to images once they arrive.
     */
    public static void open(List<CameraEntry> entries) {
        CameraMonitorScreen screen = new CameraMonitorScreen(entries);
        Minecraft.m_91087_().m_91152_(screen);
        ClientCameraViewController.requestMenuSnapshots(entries);
    }

    /**
     * Opens the screen around a single camera with its id pre-set as the realtime link; unlike
     * open, it requests no menu snapshots.
     */
    public static void openLive(CameraEntry entry) {
        CameraMonitorScreen screen = new CameraMonitorScreen(List.of(entry));
        screen.realtimeId = entry.id();
        Minecraft.m_91087_().m_91152_(screen);
    }

    @Override
    protected void m_7856_() {
        // Rebuilds the rename box for a rename still in progress, at the card's current grid
        // position; if that card is not on the current page, no box is created but renamingId
        // stays set.
        if (!renamingId.isBlank()) {
            CameraHit hit = cameraHitForId(renamingId);
            if (hit != null) {
                CameraEntry entry = entries.get(hit.index());
                // Same geometry as startRename: inset 9 px from the card's left and placed 18 px
                // above its bottom edge, across the feed area.
                renameBox = new EditBox(this.f_96547_, hit.x() + 9, hit.y() + CARD_H - 18, 170, 11, Component.m_237113_("rename camera"));
                renameBox.m_94199_(MAX_CAMERA_NAME_LENGTH);
                renameBox.m_94144_(entry.name());
                renameBox.m_93692_(true);
                this.m_7522_(renameBox);
                this.m_142416_(renameBox);
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // While live, only the HUD overlay and child widgets are drawn; the background, header and
        // cards are skipped entirely.
        if (ClientCameraViewController.isRealtimeActive()) {
            drawRealtimeOverlay(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        m_280273_(graphics);
        drawArrayBackground(graphics);
        drawArrayHeader(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xD6FFF4);

        // With no cameras, a full-width static field and faint stripes every 8 px fill the area
        // between header and footer; the method returns before clampPage and the grid layout run.
        if (entries.isEmpty()) {
            drawStatic(graphics, "none", 0, 32, this.f_96543_, Math.max(1, this.f_96544_ - 66), 0xFF121212, 0xFF6A8581);
            for (int y = 36; y < this.f_96544_ - 34; y += 8) {
                graphics.m_280509_(0, y, this.f_96543_, y + 1, 0x1B00FFE1);
            }
            graphics.m_280653_(this.f_96547_, Component.m_237113_("NO TINY CAMERA FEEDS"), this.f_96543_ / 2, this.f_96544_ / 2 - 5, 0xD6FFF4);
            drawFooterButtons(graphics, mouseX, mouseY);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // Grid layout, mirrored in cameraAt and cameraHitForId. Example: width 854, 3 cards on the
        // page, 4 columns allowed → columns 3, rows 1, gridW = 3*188 + 2*12 = 588, startX =
        // (854-588)/2 = 133.
        clampPage();
        int first = firstVisibleIndex();
        int last = lastVisibleIndex(first);
        int visible = Math.max(0, last - first);
        // Columns shrink to the number of visible cards so a short page stays centred; Math.max(1,
        // …) keeps the divisor in the rows calculation non-zero.
        int columns = Math.min(cameraColumns(), Math.max(1, visible));
        int rows = Mth.m_14167_((float) visible / (float) columns);
        int gridW = columns * CARD_W + (columns - 1) * GAP;
        int gridH = rows * CARD_H + (rows - 1) * GAP;
        int startX = (this.f_96543_ - gridW) / 2;
        // The grid is centred vertically but never starts above y = 34, which keeps it below the
        // 32 px header band.
        int startY = Math.max(34, (this.f_96544_ - gridH) / 2);

        for (int i = first; i < last; i++) {
            int local = i - first;
            // Cards fill left to right, then wrap; local 5 with 4 columns lands in column 1 of row
            // 1.
            int x = startX + (local % columns) * (CARD_W + GAP);
            int y = startY + (local / columns) * (CARD_H + GAP);
            // The absolute index i is passed so the card label numbers cameras across pages, not
            // per page.
            drawCamera(graphics, entries.get(i), x, y, i, mouseX, mouseY);
        }
        // Banner shown after a card has been clicked to start a link, while the view has not
        // switched to realtime mode yet.
        if (!realtimeId.isBlank()) {
            graphics.m_280509_(0, this.f_96544_ - 28, this.f_96543_, this.f_96544_, 0xDD03090B);
            graphics.m_280653_(this.f_96547_, Component.m_237113_("REALTIME CAMERA LINK: " + shortId(realtimeId)), this.f_96543_ / 2, this.f_96544_ - 19, 0x7AFFDB);
        }
        drawFooterButtons(graphics, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // In live mode every click is consumed; only the right button has an effect, which is
        // cycling the HUD mode.
        if (ClientCameraViewController.isRealtimeActive()) {
            if (button == 1) {
                ClientCameraViewController.cycleHudMode();
                return true;
            }
            return true;
        }
        // A focused rename box gets the click first; a click it does not consume commits the typed
        // name before the click is handled further.
        if (renameBox != null && renameBox.m_93696_()) {
            if (super.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
            commitRename();
        }
        // Footer buttons are tested before the cards, so a footer button wins if it overlaps a
        // card.
        if (button == 0 && isPuppetsHovered(mouseX, mouseY)) {
            NetworkHandler.getChannel().sendToServer(new MechamaruControlPacket(0));
            return true;
        }
        if (button == 0 && isCloseHovered(mouseX, mouseY)) {
            ClientCameraViewController.cancelCameraMenuSnapshotReopen();
            this.m_7379_();
            return true;
        }
        if (button == 0 && isPreviousPageHovered(mouseX, mouseY)) {
            // Page changes commit a pending rename first, because the box is positioned over a
            // card that leaves the screen.
            commitRename();
            pageIndex = Math.max(0, pageIndex - 1);
            return true;
        }
        if (button == 0 && isNextPageHovered(mouseX, mouseY)) {
            commitRename();
            // Upper bound is pageCount()-1, so the next button stops on the last page.
            pageIndex = Math.min(pageCount() - 1, pageIndex + 1);
            return true;
        }
        CameraHit hit = cameraAt(mouseX, mouseY);
        if (hit == null) {
            // Clicks outside any card fall through to the base screen handling.
            return super.m_6375_(mouseX, mouseY, button);
        }

        CameraEntry entry = entries.get(hit.index());
        // The remove button only exists on destroyed cards, so it is hit-tested only for them.
        if (button == 0 && entry.destroyed() && removeHovered(hit.x(), hit.y(), mouseX, mouseY)) {
            // If the camera being removed is the one viewed live, its angle is saved and the view
            // stopped before the remove packet goes out.
            if (entry.id().equals(ClientCameraViewController.activeCameraId())) {
                saveActiveCameraAngle();
                ClientCameraViewController.stop();
                realtimeId = "";
            }
            NetworkHandler.getChannel().sendToServer(new RemoveCameraPacket(entry.id()));
            // The entry is dropped locally right away; clampPage then steps back a page if the
            // last card of the last page was just removed.
            entries.remove(hit.index());
            clampPage();
            return true;
        }
        // Right-click starts a rename on any card that is not destroyed.
        if (button == 1 && !entry.destroyed()) {
            startRename(entry, hit.x(), hit.y());
            return true;
        }
        if (button == 0) {
            // Left-click on a different card first commits a rename running on another card.
            commitRenameIfDifferentTarget(entry.id());
            if (!entry.destroyed()) {
                // Destroyed cards swallow the left-click without starting a session.
                realtimeId = entry.id();
                NetworkHandler.getChannel().sendToServer(new CameraSessionPacket(0, entry.id()));
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        // Mouse movement is not passed to the base screen while live.
        if (ClientCameraViewController.isRealtimeActive()) {
            return;
        }
        super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are consumed while live so no widget reacts to them.
        if (ClientCameraViewController.isRealtimeActive()) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The scroll delta drives camera zoom while live; otherwise the base screen gets it.
        if (ClientCameraViewController.isRealtimeActive()) {
            ClientCameraViewController.adjustZoom(delta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Shift+1
        if (keyCode == 49 && Screen.m_96638_()) {
            // Shift+1 ends a live view (saving its angle first) and is then always handed to the
            // control key handler, whatever the mode.
            if (ClientCameraViewController.isRealtimeActive()) {
                saveActiveCameraAngle();
                ClientCameraViewController.stop();
                realtimeId = "";
            }
            ClientMechamaruControls.handleOneKey(true);
            return true;
        }
        if (renameBox != null && renameBox.m_93696_()) {
            // Enter / keypad Enter
            if (keyCode == 257 || keyCode == 335) {
                commitRename();
                return true;
            }
            // Escape
            if (keyCode == 256) {
                cancelRename();
                return true;
            }
        }
        // In realtime mode, the configured chat and command keys still open chat.
        if (ClientCameraViewController.isRealtimeActive() && openChatFromCamera(keyCode, scanCode)) {
            return true;
        }
        // In realtime mode the player's keys stay neutralized. ESC (keyCode 256)
        // is left to the base screen handling, which closes the screen.
        if (ClientCameraViewController.isRealtimeActive() && keyCode != 256) {
            return true;
        }
        // Regular menu ESC: keep the camera menu from reopening after the next snapshot sync.
        if (keyCode == 256) {
            ClientCameraViewController.cancelCameraMenuSnapshotReopen();
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Matches the pressed key against two configured key mappings read from the client options;
     * the first opens an empty chat screen, the second one pre-filled with "/". Returns false if
     * the client or its options are not available yet.
     */
    private boolean openChatFromCamera(int keyCode, int scanCode) {
        if (this.f_96541_ == null || this.f_96541_.f_91066_ == null) {
            return false;
        }
        if (this.f_96541_.f_91066_.f_92098_.m_90832_(keyCode, scanCode)) {
            this.f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        if (this.f_96541_.f_91066_.f_92100_.m_90832_(keyCode, scanCode)) {
            this.f_96541_.m_91152_(new ChatScreen("/"));
            return true;
        }
        return false;
    }

    @Override
    public void m_7379_() {
        // Only stop the camera view if this close is a real user exit, not a
        // transient menu snapshot sync during realtime mode.
        if (ClientCameraViewController.isCameraMenuSnapshotTransitionActive()) {
            // Only the realtime id is cleared here; the camera view keeps running.
            realtimeId = "";
            super.m_7379_();
            return;
        }
        // On a real exit the current angle is sent to the server before the view stops, so the
        // camera keeps the angle it was left at.
        saveActiveCameraAngle();
        ClientCameraViewController.stop();
        realtimeId = "";
        super.m_7379_();
        ClientCameraViewController.restoreGameplayMouseSoon();
    }

    /**
     * Draws one card in layers: frame, feed (snapshot or static), tint filter, then overlay panels
     * on top. Destroyed cards skip the location and signal panels and show a remove button
     * instead.
     */
    private void drawCamera(GuiGraphics graphics, CameraEntry entry, int x, int y, int index, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H;
        boolean renderable = ClientCameraViewController.canRender(entry);
        int accent = dimensionColor(entry);
        // Border colour precedence: hover (brightened accent) first, then the destroyed red, then
        // the dimension accent.
        int border = hovered ? brighten(accent) : entry.destroyed() ? 0xFF7A2830 : accent;
        int frame = entry.destroyed() ? 0xFF21080C : dimensionFrame(entry);
        graphics.m_280509_(x, y, x + CARD_W, y + CARD_H, 0xEE071012);
        graphics.m_280509_(x + 2, y + 2, x + CARD_W - 2, y + CARD_H - 2, frame);
        stroke(graphics, x + 2, y + 2, CARD_W - 4, CARD_H - 4, border);
        drawCornerBrackets(graphics, x + 5, y + 5, CARD_W - 10, CARD_H - 10, border);
        graphics.m_280509_(x + 7, y + 6, x + 52, y + 7, withAlpha(accent, 0xAA));
        graphics.m_280509_(x + CARD_W - 52, y + CARD_H - 7, x + CARD_W - 7, y + CARD_H - 6, withAlpha(accent, 0x66));

        // Feed area is the card inset by 7 px on each side and starting 8 px down: 174 x 116 px.
        int feedX = x + 7;
        int feedY = y + 8;
        int feedW = CARD_W - 14;
        int feedH = 116;
        ResourceLocation snapshot = PuppetSnapshotStore.texture("camera:" + entry.id());
        // A stored snapshot is only used for live cameras; destroyed cameras always show static
        // even when a snapshot exists.
        if (!entry.destroyed() && snapshot != null) {
            drawSnapshotCover(graphics, snapshot, feedX, feedY, feedW, feedH);
        } else {
            // Static colours follow the same order as the state text: destroyed, then renderable,
            // then loaded, then the orange unloaded fallback.
            drawStatic(graphics, entry.id(), feedX, feedY, feedW, feedH,
                    entry.destroyed() ? 0xFF17070A : renderable ? 0xFF071C1E : entry.loaded() ? 0xFF101926 : 0xFF24160D,
                    entry.destroyed() ? 0xFFB4B4B4 : renderable ? 0xFF75FFF0 : entry.loaded() ? 0xFF8399FF : 0xFFFFB56A);
            if (entry.destroyed()) {
                // The panel is the text width plus 16, centred horizontally and placed just above
                // the feed's vertical centre.
                int lostW = this.f_96547_.m_92895_("SIGNAL LOST") + 16;
                drawOverlayPanel(graphics, feedX + (feedW - lostW) / 2, feedY + feedH / 2 - 13, lostW, 15, 0xFFFF7373, 0xCC160609);
                graphics.m_280653_(this.f_96547_, Component.m_237113_("SIGNAL LOST"), feedX + feedW / 2, feedY + feedH / 2 - 9, 0xFFFF7373);
            }
        }
        drawCameraFeedFilter(graphics, entry, feedX, feedY, feedW, feedH);

        String state = cameraStateText(entry, renderable);
        int stateW = this.f_96547_.m_92895_(state) + 10;
        // The state panel is right-aligned 4 px inside the feed; its width follows the text, so
        // "DESTROYED" takes more room than "ONLINE".
        int stateX = feedX + feedW - stateW - 4;
        drawOverlayPanel(graphics, stateX, feedY + 4, stateW, 13, stateColor(entry, renderable), 0xAA020506);
        graphics.m_280056_(this.f_96547_, state, stateX + 5, feedY + 7, stateColor(entry, renderable), false);

        // The identity panel fills the space left of the state panel, with a 42 px minimum; its
        // text is trimmed to the panel width minus 8.
        int identityW = Math.max(42, stateX - feedX - 8);
        drawOverlayPanel(graphics, feedX + 4, feedY + 4, identityW, 13, accent, 0xAA020506);
        String label = "#" + (index + 1) + " / " + limitName(entry.name()).toUpperCase(Locale.ROOT);
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(label, identityW - 8), feedX + 8, feedY + 7, 0xD6FFF4, false);

        if (!entry.destroyed()) {
            // Location panel sits in the feed's bottom-right corner, 4 px from both edges.
            int locationX = feedX + feedW - LOCATION_PANEL_W - 4;
            int locationY = feedY + feedH - LOCATION_PANEL_H - 4;
            drawOverlayPanel(graphics, locationX, locationY, LOCATION_PANEL_W, LOCATION_PANEL_H, accent, 0xAA020506);
            String dimension = dimensionLabel(entry);
            String coords = coordinateText(entry);
            drawFittedSmallString(graphics, dimension, locationX + 5, locationY + 4, LOCATION_PANEL_W - 8, dimensionTextColor(entry));
            drawFittedSmallString(graphics, coords, locationX + 5, locationY + 15, LOCATION_PANEL_W - 8, accent);
        }

        if (!entry.destroyed()) {
            int signalX = feedX + 4;
            int signalY = feedY + feedH - SIGNAL_PANEL_H - 4;
            boolean sameDimension = sameDimension(entry);
            // Cameras in another dimension get a narrow panel holding only the bars; the distance
            // text needs the player in the same dimension.
            int signalW = sameDimension ? SIGNAL_PANEL_W : SIGNAL_REMOTE_PANEL_W;
            int signalColor = renderable ? 0xFF7AFFDB : entry.loaded() ? accent : 0xFFFFAA66;
            drawOverlayPanel(graphics, signalX, signalY, signalW, SIGNAL_PANEL_H, signalColor, 0xAA020506);
            drawSignalBars(graphics, signalX + 5, signalY + 3, signalColor, signalBars(entry));
            if (sameDimension) {
                String distance = distanceText(entry);
                // Distance text starts after the bars and is trimmed to the remaining 48 px (78 -
                // 30) of the panel.
                graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(distance, signalW - 30), signalX + 29, signalY + 5, 0xA9DCD8, false);
            }
        }

        if (entry.destroyed()) {
            // Position comes from the same removeX/removeY helpers used by the click test, so
            // drawing and hit-testing agree.
            int removeX = removeX(x);
            int removeY = removeY(y);
            boolean removeHovered = removeHovered(x, y, mouseX, mouseY);
            graphics.m_280509_(removeX, removeY, removeX + REMOVE_W, removeY + REMOVE_H, removeHovered ? 0xEE7A202A : 0xDD3A1016);
            stroke(graphics, removeX, removeY, REMOVE_W, REMOVE_H, removeHovered ? 0xFFFFD0D0 : 0xFFFF7373);
            drawScaledCentered(graphics, "REMOVE SCREEN", removeX + REMOVE_W / 2, removeY + 3, REMOVE_W - 8, removeHovered ? 0xFFFFFFFF : 0xFFFFD0D0);
        }
    }

    /**
     * Draws the live HUD for one of four modes: 0 is the full frame, 1 has thinner bars and text,
     * 2 keeps only the crosshair and a compact zoom/range line, and 3 draws nothing except the HUD
     * notice.
     */
    private void drawRealtimeOverlay(GuiGraphics graphics) {
        // The player's tick counter drives the scanline scroll and REC blink; 0 is used when no
        // player exists.
        int tick = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        int mode = ClientCameraViewController.hudMode();
        String range = crosshairRangeText();
        String zoom = zoomText();

        if (mode == 0) {
            graphics.m_280509_(0, 0, this.f_96543_, 36, 0xD603090B);
            graphics.m_280509_(0, this.f_96544_ - 38, this.f_96543_, this.f_96544_, 0xD603090B);
            graphics.m_280509_(0, 36, 24, this.f_96544_ - 38, 0x5803090B);
            graphics.m_280509_(this.f_96543_ - 24, 36, this.f_96543_, this.f_96544_ - 38, 0x5803090B);
            // Scanlines every 5 px shift down by one pixel each tick and repeat every 5 ticks.
            for (int y = Math.floorMod(tick, 5); y < this.f_96544_; y += 5) {
                graphics.m_280509_(0, y, this.f_96543_, y + 1, 0x0D08FFE1);
            }
        } else if (mode == 1) {
            graphics.m_280509_(0, 0, this.f_96543_, 28, 0xB803090B);
            graphics.m_280509_(0, this.f_96544_ - 24, this.f_96543_, this.f_96544_, 0xB803090B);
        }

        if (mode <= 1) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("MECHAMARU CAMERA LINK"), 12, 10, 0xD6FFF4, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_(limitName(ClientCameraViewController.activeCameraName()).toUpperCase()), 12, mode == 0 ? 23 : 20, 0x7AFFDB, false);
        }
        // Yaw and pitch are rounded to whole degrees for display.
        String angle = "YAW " + Math.round(ClientCameraViewController.activeYaw()) + " // PITCH " + Math.round(ClientCameraViewController.activePitch());
        if (mode <= 1) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_(angle), this.f_96543_ - this.f_96547_.m_92895_(angle) - 12, 10, 0xD6FFF4, false);
            String zoomLabel = zoom + " // " + range;
            graphics.m_280614_(this.f_96547_, Component.m_237113_(zoomLabel), this.f_96543_ - this.f_96547_.m_92895_(zoomLabel) - 12, mode == 0 ? 23 : 20, 0x8DBDB5, false);
            if (mode == 0) {
                drawSignalBars(graphics, this.f_96543_ - 64, 24, 0xFF7AFFDB, signalBars(activeCameraEntry()));
            }
        }

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        if (mode != 3) {
            if (mode == 0) {
                // Mode 0 ladder: seven horizontal marks 18 px apart, the centre one 56 px wide on
                // each side and brighter, shrinking by 6 px per step to 38 px at the ends.
                for (int i = -3; i <= 3; i++) {
                    int y = cy + i * 18;
                    int span = 56 - Math.abs(i) * 6;
                    int color = i == 0 ? 0x887AFFDB : 0x447AFFDB;
                    graphics.m_280509_(cx - span, y, cx - 16, y + 1, color);
                    graphics.m_280509_(cx + 16, y, cx + span, y + 1, color);
                }
            }
            // The crosshair arms leave a gap 9 px either side of centre; mode 2 draws them more
            // transparent.
            int crossColor = mode == 2 ? 0x99D6FFF4 : 0xBBD6FFF4;
            graphics.m_280509_(cx - 30, cy, cx - 9, cy + 1, crossColor);
            graphics.m_280509_(cx + 9, cy, cx + 31, cy + 1, crossColor);
            graphics.m_280509_(cx, cy - 30, cx + 1, cy - 9, crossColor);
            graphics.m_280509_(cx, cy + 9, cx + 1, cy + 31, crossColor);
            if (mode == 0) {
                drawCornerBrackets(graphics, 28, 42, this.f_96543_ - 56, this.f_96544_ - 84, 0x997AFFDB);
                stroke(graphics, 38, 52, this.f_96543_ - 76, this.f_96544_ - 104, 0x337AFFDB);
                for (int i = 0; i < 6; i++) {
                    // Side ticks are spaced by a sixth of the framed height, but at least 12 px;
                    // odd ticks are 8 px longer.
                    int y = 58 + i * Math.max(12, (this.f_96544_ - 116) / 6);
                    graphics.m_280509_(36, y, 58 + (i % 2) * 8, y + 1, 0x667AFFDB);
                    graphics.m_280509_(this.f_96543_ - 58 - (i % 2) * 8, y, this.f_96543_ - 36, y + 1, 0x667AFFDB);
                }
            } else if (mode == 1) {
                drawCornerBrackets(graphics, 28, 34, this.f_96543_ - 56, this.f_96544_ - 66, 0x557AFFDB);
            } else if (mode == 2) {
                String compact = zoom + " // " + range;
                graphics.m_280653_(this.f_96547_, Component.m_237113_(compact), this.f_96543_ / 2, this.f_96544_ - 24, 0x8DBDB5);
            }
        }

        if (mode <= 1) {
            // The REC dot is bright for 12 of every 20 ticks and dark for the other 8.
            int recColor = Math.floorMod(tick, 20) < 12 ? 0xFFFF4A4A : 0xFF481316;
            graphics.m_280509_(12, this.f_96544_ - 25, 18, this.f_96544_ - 19, recColor);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("LIVE // ESC: RETURN"), 24, this.f_96544_ - 26, 0x7AFFDB, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("MOUSE/WASD: AIM"), 24, this.f_96544_ - 14, 0x8DBDB5, false);
        }

        if (mode != 3) {
            drawCameraControlHint(graphics, mode);
        }

        // The notice ignores the HUD mode, so it also shows in mode 3 while its tick counter is
        // above zero.
        if (ClientCameraViewController.hudNoticeTicks() > 0) {
            String notice = "HUD " + ClientCameraViewController.hudModeName() + " // " + zoom;
            int noticeW = this.f_96547_.m_92895_(notice) + 18;
            graphics.m_280509_(this.f_96543_ / 2 - noticeW / 2, 12, this.f_96543_ / 2 + noticeW / 2, 28, 0xD603090B);
            stroke(graphics, this.f_96543_ / 2 - noticeW / 2, 12, noticeW, 16, 0x887AFFDB);
            graphics.m_280653_(this.f_96547_, Component.m_237113_(notice), this.f_96543_ / 2, 17, 0xD6FFF4);
        }
    }

    /**
     * Centres the control hint and keeps it 6 px inside the screen edges; it sits higher in mode 0
     * (56 px up) to clear the taller bottom band.
     */
    private void drawCameraControlHint(GuiGraphics graphics, int mode) {
        String hint = "wasd/arrows aim, scroll zoom, rmb hud";
        int textWidth = this.f_96547_.m_92895_(hint);
        int w = textWidth + 14;
        // If the hint is wider than the screen, the upper bound collapses to 6 and the box is
        // pinned to the left edge.
        int x = Mth.m_14045_((this.f_96543_ - w) / 2, 6, Math.max(6, this.f_96543_ - w - 6));
        int y = this.f_96544_ - (mode == 0 ? 56 : 42);
        graphics.m_280509_(x, y, x + w, y + 14, 0x9903090B);
        stroke(graphics, x, y, w, 14, 0x5538FFE2);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(hint), x + 7, y + 4, 0xA9DCD8, false);
    }

    /**
     * Casts a ray from the current camera entity along the active camera's pitch and yaw, 256
     * blocks long, against block outlines and any fluid. Returns "RANGE --" without a level or
     * camera entity.
     */
    private String crosshairRangeText() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return "RANGE --";
        }
        Entity camera = this.f_96541_.m_91288_();
        if (camera == null) {
            return "RANGE --";
        }
        Vec3 start = camera.m_20299_(1.0F);
        Vec3 look = Vec3.m_82498_(ClientCameraViewController.activePitch(), ClientCameraViewController.activeYaw());
        // The ray end point is the start plus the unit look vector scaled to 256, so any hit is
        // within 256 blocks.
        HitResult hit = this.f_96541_.f_91073_.m_45547_(new ClipContext(start, start.m_82549_(look.m_82490_(256.0D)), ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, camera));
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS) {
            return "RANGE >256 BLOCKS";
        }
        double distance = hit.m_82450_().m_82554_(start);
        // Rounded to one decimal: 12.345 → 123.45 → 123 → 12.3.
        return "RANGE " + Math.round(distance * 10.0D) / 10.0D + " BLOCKS";
    }

    private static String zoomText() {
        // One decimal place, for example zoom 1.25 → 12.5 → 13 → "ZOOM 1.3X".
        return "ZOOM " + Math.round(ClientCameraViewController.zoom() * 10.0D) / 10.0D + "X";
    }

    /**
     * Sends the live camera's current yaw and pitch to the server; it does nothing when no live
     * view runs, so callers may call it unconditionally.
     */
    private void saveActiveCameraAngle() {
        if (!ClientCameraViewController.isRealtimeActive()) {
            return;
        }
        NetworkHandler.getChannel().sendToServer(new SaveCameraAnglePacket(
                ClientCameraViewController.activeCameraId(),
                ClientCameraViewController.activeYaw(),
                ClientCameraViewController.activePitch()
        ));
    }

    /**
     * The page label and both arrows only appear with more than one page; the hover tests use the
     * same pageCount() check, so hidden arrows cannot be clicked.
     */
    private void drawFooterButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFooterButton(graphics, footerLeftX(), footerY(), "PUPPETS", isPuppetsHovered(mouseX, mouseY));
        if (pageCount() > 1) {
            // Footer row, right to left: CLOSE at width-86, ">" 30 px left of it, "<" 26 px left
            // of that, and the 33 px page label 39 px left of "<"; with width 854 these are 768,
            // 738, 712 and 673.
            int labelX = previousPageX() - 39;
            int labelW = 33;
            String label = (pageIndex + 1) + "/" + pageCount();
            graphics.m_280509_(labelX, footerY(), labelX + labelW, footerY() + FOOTER_BUTTON_H, 0xAA03090B);
            stroke(graphics, labelX, footerY(), labelW, FOOTER_BUTTON_H, 0x5538FFE2);
            graphics.m_280653_(this.f_96547_, Component.m_237113_(label), labelX + labelW / 2, footerY() + 5, 0xA9DCD8);
            drawPageButton(graphics, previousPageX(), footerY(), "<", isPreviousPageHovered(mouseX, mouseY));
            drawPageButton(graphics, nextPageX(), footerY(), ">", isNextPageHovered(mouseX, mouseY));
        }
        drawFooterButton(graphics, footerRightX(), footerY(), "CLOSE", isCloseHovered(mouseX, mouseY));
    }

    /**
     * Outer dark rectangle, a 1 px inset fill, a 1 px border on the inset, and the label 5 px from
     * the top.
     */
    private void drawFooterButton(GuiGraphics graphics, int x, int y, String label, boolean hovered) {
        int border = hovered ? 0xFFA4FFF1 : 0xFF2E5961;
        int fill = hovered ? 0xFF21444B : 0xFF102F35;
        graphics.m_280509_(x, y, x + FOOTER_BUTTON_W, y + FOOTER_BUTTON_H, 0xEE071012);
        graphics.m_280509_(x + 1, y + 1, x + FOOTER_BUTTON_W - 1, y + FOOTER_BUTTON_H - 1, fill);
        stroke(graphics, x + 1, y + 1, FOOTER_BUTTON_W - 2, FOOTER_BUTTON_H - 2, border);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(label), x + FOOTER_BUTTON_W / 2, y + 5, 0xD6FFF4);
    }

    private void drawPageButton(GuiGraphics graphics, int x, int y, String label, boolean hovered) {
        int border = hovered ? 0xFFA4FFF1 : 0xFF2E5961;
        int fill = hovered ? 0xFF21444B : 0xFF102F35;
        graphics.m_280509_(x, y, x + PAGE_BUTTON_W, y + FOOTER_BUTTON_H, 0xEE071012);
        graphics.m_280509_(x + 1, y + 1, x + PAGE_BUTTON_W - 1, y + FOOTER_BUTTON_H - 1, fill);
        stroke(graphics, x + 1, y + 1, PAGE_BUTTON_W - 2, FOOTER_BUTTON_H - 2, border);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(label), x + PAGE_BUTTON_W / 2, y + 5, 0xD6FFF4);
    }

    /**
     * Background scanlines 10 px apart move down one pixel every 5 ticks; the vertical grid lines
     * every 34 px cover only the area between the 32 px header and footer bands.
     */
    private void drawArrayBackground(GuiGraphics graphics) {
        int tick = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xF003090B);
        for (int y = Math.floorMod(tick / 5, 10); y < this.f_96544_; y += 10) {
            graphics.m_280509_(0, y, this.f_96543_, y + 1, 0x1200FFE1);
        }
        for (int x = 0; x < this.f_96543_; x += 34) {
            graphics.m_280509_(x, 32, x + 1, this.f_96544_ - 32, 0x0800FFE1);
        }
        graphics.m_280509_(0, 0, this.f_96543_, 32, 0xCC08191D);
        graphics.m_280509_(0, this.f_96544_ - 32, this.f_96543_, this.f_96544_, 0xCC08191D);
        graphics.m_280509_(0, 32, 8, this.f_96544_ - 32, 0xA6021114);
        graphics.m_280509_(this.f_96543_ - 8, 32, this.f_96543_, this.f_96544_ - 32, 0xA6021114);
    }

    /**
     * Decorative rules and side ticks centred on the title, spanning 142 to 166 px either side of
     * centre.
     */
    private void drawArrayHeader(GuiGraphics graphics) {
        int center = this.f_96543_ / 2;
        graphics.m_280509_(center - 142, 5, center + 142, 6, 0x5538FFE2);
        graphics.m_280509_(center - 142, 28, center + 142, 29, 0x442E5961);
        graphics.m_280509_(center - 166, 11, center - 148, 13, 0xAA68E3D0);
        graphics.m_280509_(center + 148, 11, center + 166, 13, 0xAA68E3D0);
        graphics.m_280509_(center - 166, 22, center - 148, 24, 0x6686FFE8);
        graphics.m_280509_(center + 148, 22, center + 166, 24, 0x6686FFE8);
    }

    /**
     * Crops the snapshot to the feed's aspect ratio so it fills without stretching. Example: the
     * 174 x 116 feed has aspect 1.5, below the 426/240 ≈ 1.775 of the snapshot, so sampleW =
     * round(240 * 1.5) = 360 and u = (426 - 360) / 2 = 33, trimming 33 px from each side.
     */
    private void drawSnapshotCover(GuiGraphics graphics, ResourceLocation snapshot, int x, int y, int w, int h) {
        float targetAspect = w / (float) h;
        float sourceAspect = SNAPSHOT_WIDTH / (float) SNAPSHOT_HEIGHT;
        int sampleW = SNAPSHOT_WIDTH;
        int sampleH = SNAPSHOT_HEIGHT;
        float u = 0.0F;
        float v = 0.0F;
        if (targetAspect > sourceAspect) {
            // A wider target keeps full width and trims top and bottom equally; Math.max keeps at
            // least one row sampled.
            sampleH = Math.max(1, Math.round(SNAPSHOT_WIDTH / targetAspect));
            v = (SNAPSHOT_HEIGHT - sampleH) / 2.0F;
        } else if (targetAspect < sourceAspect) {
            sampleW = Math.max(1, Math.round(SNAPSHOT_HEIGHT * targetAspect));
            u = (SNAPSHOT_WIDTH - sampleW) / 2.0F;
        }
        graphics.m_280411_(snapshot, x, y, w, h, u, v, sampleW, sampleH, SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT);
    }

    /**
     * Overlays the feed with a state tint, darker top and bottom strips, scrolling scanlines and
     * one brighter sweep line. The camera id's hash varies speed and phase per card.
     */
    private void drawCameraFeedFilter(GuiGraphics graphics, CameraEntry entry, int x, int y, int w, int h) {
        int tick = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        int accent = dimensionColor(entry);
        int tint = entry.destroyed() ? 0x44210000 : entry.loaded() ? withAlpha(accent, 0x22) : 0x33271400;
        graphics.m_280509_(x, y, x + w, y + h, tint);
        graphics.m_280509_(x, y, x + w, y + 7, 0x66000000);
        graphics.m_280509_(x, y + h - 8, x + w, y + h, 0x77000000);

        int seed = entry.id().hashCode();
        // Scanline phase advances once every 2 to 5 ticks, the divisor being picked by the id
        // hash, so cards do not scroll in step.
        int offset = Math.floorMod(seed + tick / (2 + Math.floorMod(seed, 4)), 5);
        for (int yy = y + offset; yy < y + h; yy += 5) {
            graphics.m_280509_(x, yy, x + w, yy + 1, entry.destroyed() ? 0x33210000 : withAlpha(accent, 0x22));
        }
        // The sweep line moves 1 to 3 px per tick, chosen by the id hash, and wraps within the
        // feed height; Math.max guards the modulus against a zero height.
        int sweepY = y + Math.floorMod(seed + tick * (1 + Math.floorMod(seed, 3)), Math.max(1, h));
        graphics.m_280509_(x, sweepY, x + w, Math.min(y + h, sweepY + 1), withAlpha(brighten(accent), 0x44));
    }

    /**
     * Draws centred text at full size when it fits; otherwise scales it down by
     * maxWidth/textWidth, but never below 0.55, so very long text can still overflow.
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
        // Coordinates are divided by the scale because they are applied inside the scaled pose;
        // rounding keeps them on whole pixels.
        graphics.m_280653_(this.f_96547_, Component.m_237113_(text), Math.round(centerX / scale), Math.round(y / scale), color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Columns that fit in the width minus 24 px, each 200 px with its gap, clamped to 1..4. Width
     * 854 gives (830 + 12) / 200 = 4; width 427 gives (403 + 12) / 200 = 2.
     */
    private int cameraColumns() {
        int availableWidth = Math.max(CARD_W, this.f_96543_ - 24);
        return Mth.m_14045_((availableWidth + GAP) / (CARD_W + GAP), 1, 4);
    }

    /**
     * Rows that fit between the top and 38 px above the footer, 144 px each, clamped to 1..2.
     * Height 480 gives (416 + 12) / 144 = 2; height 240 gives (176 + 12) / 144 = 1.
     */
    private int cameraRows() {
        int availableHeight = Math.max(CARD_H, footerY() - 38);
        return Mth.m_14045_((availableHeight + GAP) / (CARD_H + GAP), 1, 2);
    }

    private int camerasPerPage() {
        return Math.max(1, cameraColumns() * cameraRows());
    }

    /**
     * Ceiling of entries per page, at least 1 even with no entries; 9 cameras at 8 per page give 2
     * pages.
     */
    private int pageCount() {
        return Math.max(1, Mth.m_14167_((float) entries.size() / (float) camerasPerPage()));
    }

    /**
     * Must run before index math wherever the list or the window size may have changed; the grid
     * and both hit-test methods call it first.
     */
    private void clampPage() {
        pageIndex = Mth.m_14045_(pageIndex, 0, pageCount() - 1);
    }

    private int firstVisibleIndex() {
        return pageIndex * camerasPerPage();
    }

    /**
     * The end index is exclusive and capped at the list size, so the last page may show fewer
     * cards.
     */
    private int lastVisibleIndex(int first) {
        return Math.min(entries.size(), first + camerasPerPage());
    }

    /**
     * Filled panel with a 1 px accent border drawn inside its bounds.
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

    private void drawFittedSmallString(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        String safe = text == null ? "" : text;
        int textWidth = Math.max(1, this.f_96547_.m_92895_(safe));
        // Scales text to fit maxWidth, between 0.18 and 0.75. Example: width 120 in an 80 px box
        // gives 120 * 0.75 = 90 > 80, so the scale becomes 80/120 ≈ 0.67. A null text draws as
        // empty, and the width floor of 1 avoids a division by zero.
        float scale = textWidth * SMALL_TEXT_SCALE <= maxWidth
                ? SMALL_TEXT_SCALE
                : Mth.m_14036_(maxWidth / (float) textWidth, 0.18F, SMALL_TEXT_SCALE);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(this.f_96547_, safe, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits; alpha is expected in 0..255.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Adds 38 to each channel, capped at 255, and forces full opacity; 0xFF7AFFF0 becomes
     * 0xFFA0FFFF.
     */
    private static int brighten(int color) {
        int r = Math.min(0xFF, ((color >> 16) & 0xFF) + 38);
        int g = Math.min(0xFF, ((color >> 8) & 0xFF) + 38);
        int b = Math.min(0xFF, (color & 0xFF) + 38);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Destroyed cameras are red. Otherwise the lower-cased dimension id is matched by substring
     * against the three base dimensions, so any id containing "the_nether" gets the nether colour.
     */
    private static int dimensionColor(CameraEntry entry) {
        if (entry.destroyed()) {
            return 0xFFFF7373;
        }
        String dimension = entry.dimension() == null ? "" : entry.dimension().toLowerCase(Locale.ROOT);
        if (dimension.contains("the_nether")) {
            return 0xFFFF5A5A;
        }
        if (dimension.contains("the_end")) {
            return 0xFFB9A8FF;
        }
        if (dimension.contains("overworld")) {
            return 0xFF7AFFF0;
        }
        // Other dimensions get a palette colour chosen by the id's hash, so the same dimension
        // keeps the same colour between frames.
        int[] palette = {0xFF62D6FF, 0xFFFFD27A, 0xFFA4FFF1, 0xFFFF8AD8, 0xFF8DFF7A, 0xFFFF9F66};
        return palette[Math.floorMod(dimension.hashCode(), palette.length)];
    }

    /**
     * Same substring matching as dimensionColor, but without the destroyed check; drawCamera
     * applies that itself.
     */
    private static int dimensionFrame(CameraEntry entry) {
        String dimension = entry.dimension() == null ? "" : entry.dimension().toLowerCase(Locale.ROOT);
        if (dimension.contains("the_nether")) {
            return 0xFF261014;
        }
        if (dimension.contains("the_end")) {
            return 0xFF171126;
        }
        if (dimension.contains("overworld")) {
            return 0xFF102126;
        }
        return 0xFF101B24;
    }

    /**
     * Text colour for the dimension label, matched the same way, with a pale gold fallback for
     * other dimensions.
     */
    private static int dimensionTextColor(CameraEntry entry) {
        String dimension = entry.dimension() == null ? "" : entry.dimension().toLowerCase(Locale.ROOT);
        if (dimension.contains("the_nether")) {
            return 0xFFFFC1B8;
        }
        if (dimension.contains("the_end")) {
            return 0xFFE4DCFF;
        }
        if (dimension.contains("overworld")) {
            return 0xFFD6FFF4;
        }
        return 0xFFFFE4A8;
    }

    /**
     * Must agree with cameraStateText case by case: destroyed, then renderable, then loaded versus
     * unloaded.
     */
    private static int stateColor(CameraEntry entry, boolean renderable) {
        if (entry.destroyed()) {
            return 0xFFFF7373;
        }
        if (renderable) {
            return 0xFF7AFFDB;
        }
        return entry.loaded() ? dimensionColor(entry) : 0xFFFFAA66;
    }

    /**
     * DESTROYED wins over ONLINE; a loaded camera that cannot be rendered reads REMOTE, an
     * unloaded one OFFLINE.
     */
    private static String cameraStateText(CameraEntry entry, boolean renderable) {
        if (entry.destroyed()) {
            return "DESTROYED";
        }
        if (renderable) {
            return "ONLINE";
        }
        return entry.loaded() ? "REMOTE" : "OFFLINE";
    }

    /**
     * Unlike dimensionColor, matching here is exact on the path after the namespace, so only the
     * three exact base names get short labels.
     */
    private static String dimensionLabel(CameraEntry entry) {
        String dimension = shortDimension(entry.dimension()).toLowerCase(Locale.ROOT);
        if ("the_nether".equals(dimension)) {
            return "NETHER";
        }
        if ("the_end".equals(dimension)) {
            return "END";
        }
        if ("overworld".equals(dimension)) {
            return "OVERWORLD";
        }
        // Other ids are split on '_' and '-' and joined with spaces, for example "deep-dark_caves"
        // → "DEEP DARK CAVES"; an id made only of separators yields UNKNOWN.
        String[] parts = dimension.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.isEmpty() ? "UNKNOWN" : builder.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * Block coordinates separated by spaces, with no axis labels.
     */
    private static String coordinateText(CameraEntry entry) {
        return entry.x() + " " + entry.y() + " " + entry.z();
    }

    /**
     * Whole blocks followed by a compass direction, for example "37b NE"; "DIST --" without a
     * player.
     */
    private String distanceText(CameraEntry entry) {
        if (entry.destroyed()) {
            return "STATIC";
        }
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return "DIST --";
        }
        double distance = cameraDistance(entry);
        return Math.round(distance) + "b " + directionText(entry);
    }

    /**
     * Exact, case-sensitive comparison of the player's full dimension id with the entry's stored
     * string.
     */
    private boolean sameDimension(CameraEntry entry) {
        return this.f_96541_ != null
                && this.f_96541_.f_91074_ != null
                && this.f_96541_.f_91074_.m_9236_().m_46472_().m_135782_().toString().equals(entry.dimension());
    }

    /**
     * Straight-line distance from the player to the centre of the camera's block; -1 without a
     * player.
     */
    private double cameraDistance(CameraEntry entry) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return -1.0D;
        }
        double dx = entry.x() + 0.5D - this.f_96541_.f_91074_.m_20185_();
        double dy = entry.y() + 0.5D - this.f_96541_.f_91074_.m_20186_();
        double dz = entry.z() + 0.5D - this.f_96541_.f_91074_.m_20189_();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Horizontal compass direction from the player to the camera's block centre; "HERE" when both
     * horizontal offsets are under 0.001.
     */
    private String directionText(CameraEntry entry) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return "--";
        }
        double dx = entry.x() + 0.5D - this.f_96541_.f_91074_.m_20185_();
        double dz = entry.z() + 0.5D - this.f_96541_.f_91074_.m_20189_();
        if (Math.abs(dx) < 0.001D && Math.abs(dz) < 0.001D) {
            return "HERE";
        }
        double angle = Math.atan2(dz, dx);
        // atan2 is split into eight 45° sectors, with +x as east and +z as south. Example: dx 0,
        // dz 10 → π/2 → sector 2 → "S"; dx -5, dz -5 → -3π/4 → -3 → floorMod 5 → "NW".
        int octant = Math.floorMod((int) Math.round(angle / (Math.PI / 4.0D)), 8);
        return switch (octant) {
            case 0 -> "E";
            case 1 -> "SE";
            case 2 -> "S";
            case 3 -> "SW";
            case 4 -> "W";
            case 5 -> "NW";
            case 6 -> "N";
            default -> "NE";
        };
    }

    /**
     * Returns the card under the mouse with its absolute index and top-left corner, or null. The
     * layout steps repeat the render method's grid math and must be kept in sync with it.
     */
    private CameraHit cameraAt(double mouseX, double mouseY) {
        clampPage();
        int first = firstVisibleIndex();
        int last = lastVisibleIndex(first);
        int visible = Math.max(0, last - first);
        int columns = cameraColumns();
        columns = Math.min(columns, Math.max(1, visible));
        int rows = Mth.m_14167_((float) visible / (float) columns);
        int gridW = columns * CARD_W + (columns - 1) * GAP;
        int gridH = rows * CARD_H + (rows - 1) * GAP;
        int startX = (this.f_96543_ - gridW) / 2;
        int startY = Math.max(34, (this.f_96544_ - gridH) / 2);
        for (int i = first; i < last; i++) {
            int local = i - first;
            int x = startX + (local % columns) * (CARD_W + GAP);
            int y = startY + (local / columns) * (CARD_H + GAP);
            if (mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H) {
                return new CameraHit(i, x, y);
            }
        }
        return null;
    }

    /**
     * Finds the on-page card with the given id and returns its position, or null if that camera is
     * not on the current page.
     */
    private CameraHit cameraHitForId(String id) {
        clampPage();
        int first = firstVisibleIndex();
        int last = lastVisibleIndex(first);
        int visible = Math.max(0, last - first);
        int columns = cameraColumns();
        columns = Math.min(columns, Math.max(1, visible));
        int rows = Mth.m_14167_((float) visible / (float) columns);
        int gridW = columns * CARD_W + (columns - 1) * GAP;
        int gridH = rows * CARD_H + (rows - 1) * GAP;
        int startX = (this.f_96543_ - gridW) / 2;
        int startY = Math.max(34, (this.f_96544_ - gridH) / 2);

        for (int i = first; i < last; i++) {
            if (!entries.get(i).id().equals(id)) {
                continue;
            }
            int local = i - first;
            int x = startX + (local % columns) * (CARD_W + GAP);
            int y = startY + (local / columns) * (CARD_H + GAP);
            return new CameraHit(i, x, y);
        }
        return null;
    }

    /**
     * Uses the same bounds as the drawn button: half-open ranges, so the right and bottom edges
     * are outside.
     */
    private static boolean removeHovered(int x, int y, double mouseX, double mouseY) {
        int removeX = removeX(x);
        int removeY = removeY(y);
        return mouseX >= removeX && mouseX < removeX + REMOVE_W && mouseY >= removeY && mouseY < removeY + REMOVE_H;
    }

    /**
     * x + 48: the 92 px button centred on the 188 px card.
     */
    private static int removeX(int x) {
        return x + CARD_W / 2 - 46;
    }

    /**
     * y + 71: the feed top (y + 8) plus 63, just under the SIGNAL LOST panel that ends near the
     * feed's centre.
     */
    private static int removeY(int y) {
        return y + 8 + 51 + 12;
    }

    /**
     * Only one rename box exists at a time: the screen's widgets are reset before the new box is
     * created, given the current name, focused and added.
     */
    private void startRename(CameraEntry entry, int x, int y) {
        renamingId = entry.id();
        this.m_169413_();
        renameBox = new EditBox(this.f_96547_, x + 9, y + CARD_H - 18, 170, 11, Component.m_237113_("rename camera"));
        renameBox.m_94199_(MAX_CAMERA_NAME_LENGTH);
        renameBox.m_94144_(entry.name());
        renameBox.m_93692_(true);
        this.m_7522_(renameBox);
        this.m_142416_(renameBox);
    }

    /**
     * Commits only when a rename is running on a different camera, so clicking the card being
     * renamed keeps editing.
     */
    private void commitRenameIfDifferentTarget(String id) {
        if (renameBox != null && !renamingId.equals(id)) {
            commitRename();
        }
    }

    /**
     * A missing box or a blank target just cancels. Otherwise the trimmed, 16-character-limited
     * name is sent and the local entry is replaced with a copy carrying the new name.
     */
    private void commitRename() {
        if (renameBox == null || renamingId.isBlank()) {
            cancelRename();
            return;
        }
        // limitName turns a blank input into "CAMERA", so an emptied box renames to that rather
        // than to an empty string.
        String value = limitName(renameBox.m_94155_());
        NetworkHandler.getChannel().sendToServer(new RenameCameraPacket(renamingId, value));
        // Entries are treated as immutable values, so the matching one is replaced with a copy
        // that differs only in its name; the loop stops at the first id match.
        for (int i = 0; i < entries.size(); i++) {
            CameraEntry entry = entries.get(i);
            if (entry.id().equals(renamingId)) {
                entries.set(i, new CameraEntry(
                        entry.id(),
                        value,
                        entry.dimension(),
                        entry.x(),
                        entry.y(),
                        entry.z(),
                        entry.yaw(),
                        entry.pitch(),
                        entry.loaded(),
                        entry.destroyed(),
                        entry.lastSeenTicks()
                ));
                break;
            }
        }
        cancelRename();
    }

    /**
     * Clears both rename fields together and resets the widgets, which removes the box from the
     * screen.
     */
    private void cancelRename() {
        renamingId = "";
        renameBox = null;
        this.m_169413_();
    }

    /**
     * Half-open hit boxes matching the drawn footer buttons.
     */
    private boolean isPuppetsHovered(double mouseX, double mouseY) {
        return mouseX >= footerLeftX() && mouseX < footerLeftX() + FOOTER_BUTTON_W
                && mouseY >= footerY() && mouseY < footerY() + FOOTER_BUTTON_H;
    }

    private boolean isCloseHovered(double mouseX, double mouseY) {
        return mouseX >= footerRightX() && mouseX < footerRightX() + FOOTER_BUTTON_W
                && mouseY >= footerY() && mouseY < footerY() + FOOTER_BUTTON_H;
    }

    /**
     * With one page the arrows are not drawn, and this check keeps their empty area from reacting.
     */
    private boolean isPreviousPageHovered(double mouseX, double mouseY) {
        return pageCount() > 1
                && mouseX >= previousPageX() && mouseX < previousPageX() + PAGE_BUTTON_W
                && mouseY >= footerY() && mouseY < footerY() + FOOTER_BUTTON_H;
    }

    private boolean isNextPageHovered(double mouseX, double mouseY) {
        return pageCount() > 1
                && mouseX >= nextPageX() && mouseX < nextPageX() + PAGE_BUTTON_W
                && mouseY >= footerY() && mouseY < footerY() + FOOTER_BUTTON_H;
    }

    private int footerLeftX() {
        return 12;
    }

    private int footerRightX() {
        return this.f_96543_ - FOOTER_BUTTON_W - 12;
    }

    private int footerY() {
        // Footer buttons sit 8 px above the bottom edge.
        return this.f_96544_ - FOOTER_BUTTON_H - 8;
    }

    private int previousPageX() {
        return nextPageX() - PAGE_BUTTON_W - 4;
    }

    private int nextPageX() {
        return footerRightX() - PAGE_BUTTON_W - 8;
    }

    /**
     * 1 px outline drawn inside the given rectangle, its four sides overlapping at the corners.
     */
    private static void stroke(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    private static void drawCornerBrackets(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        // Bracket arm length is a fifth of the shorter side, kept within 7..18 px; the card's 178
        // x 122 frame gives 24, capped to 18.
        int len = Math.min(18, Math.max(7, Math.min(w, h) / 5));
        graphics.m_280509_(x, y, x + len, y + 1, color);
        graphics.m_280509_(x, y, x + 1, y + len, color);
        graphics.m_280509_(x + w - len, y, x + w, y + 1, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + len, color);
        graphics.m_280509_(x, y + h - 1, x + len, y + h, color);
        graphics.m_280509_(x, y + h - len, x + 1, y + h, color);
        graphics.m_280509_(x + w - len, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x + w - 1, y + h - len, x + w, y + h, color);
    }

    private void drawSignalBars(GuiGraphics graphics, int x, int y, int color, int activeBars) {
        // Always draws four bars of heights 3, 5, 7 and 9 px, bottom-aligned, 3 px wide every 5
        // px; active bars are clamped to 1..4, so at least one is lit.
        int bars = Mth.m_14045_(activeBars, 1, 4);
        for (int i = 0; i < 4; i++) {
            int h = 3 + i * 2;
            int active = i < bars ? color : 0xFF294342;
            graphics.m_280509_(x + i * 5, y + 10 - h, x + i * 5 + 3, y + 10, active);
        }
    }

    /**
     * Linear search of the local list; null when the active camera is not on this screen's list.
     */
    private CameraEntry activeCameraEntry() {
        for (CameraEntry entry : entries) {
            if (entry.id().equals(ClientCameraViewController.activeCameraId())) {
                return entry;
            }
        }
        return null;
    }

    private int signalBars(CameraEntry entry) {
        // Without an entry or player a middle value of 2 is shown; another dimension always gives
        // 1.
        if (entry == null || this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return 2;
        }
        if (!this.f_96541_.f_91074_.m_9236_().m_46472_().m_135782_().toString().equals(entry.dimension())) {
            return 1;
        }
        double dx = this.f_96541_.f_91074_.m_20185_() - (entry.x() + 0.5D);
        double dy = this.f_96541_.f_91074_.m_20186_() - (entry.y() + 0.5D);
        double dz = this.f_96541_.f_91074_.m_20189_() - (entry.z() + 0.5D);
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Distance bands: under 48 blocks → 4, under 128 → 3, under 256 → 2, otherwise 1.
        if (distance < 48.0D) {
            return 4;
        }
        if (distance < 128.0D) {
            return 3;
        }
        return distance < 256.0D ? 2 : 1;
    }

    /**
     * Fills the rectangle with the dark colour, then draws 2 px specks on every second row, 4 px
     * apart. A per-row offset staggers them, and a pseudo-random alpha is mixed from the id hash
     * and the tick, so each card flickers differently every tick.
     */
    private void drawStatic(GuiGraphics graphics, String id, int x, int y, int w, int h, int dark, int bright) {
        int ticks = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        int seed = id.hashCode() ^ ticks * 17;
        graphics.m_280509_(x, y, x + w, y + h, dark);
        for (int yy = y; yy < y + h; yy += 2) {
            for (int xx = x + Math.floorMod(seed + yy, 5); xx < x + w; xx += 4) {
                // A linear congruential step; the top byte of the new seed feeds the speck alpha.
                seed = seed * 1103515245 + 12345;
                // The mask keeps the added value within 0..101, so alpha stays in 35..136.
                int alpha = 35 + ((seed >>> 24) & 0x65);
                graphics.m_280509_(xx, yy, Math.min(x + w, xx + 2), yy + 1, (alpha << 24) | (bright & 0xFFFFFF));
            }
        }
    }

    /**
     * Drops the namespace before the first colon ("ns:path" → "path"); null or blank becomes
     * "unknown".
     */
    private static String shortDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) {
            return "unknown";
        }
        int colon = dimension.indexOf(':');
        return colon >= 0 ? dimension.substring(colon + 1) : dimension;
    }

    private static String ageText(long ticks) {
        long seconds = Math.max(0L, ticks / 20L);
        return seconds < 60L ? seconds + "s" : (seconds / 60L) + "m";
    }

    /**
     * Trims, replaces blank or null names with "CAMERA", and cuts to 16 characters, the same limit
     * the rename box enforces.
     */
    private static String limitName(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isBlank()) {
            return "CAMERA";
        }
        return trimmed.length() > MAX_CAMERA_NAME_LENGTH ? trimmed.substring(0, MAX_CAMERA_NAME_LENGTH) : trimmed;
    }

    /**
     * First eight characters, upper-cased, for the link banner.
     */
    private static String shortId(String id) {
        return id == null ? "unknown" : id.substring(0, Math.min(8, id.length())).toUpperCase();
    }

    /**
     * Absolute index into entries plus the card's top-left corner on screen.
     */
    private record CameraHit(int index, int x, int y) {
    }
}
