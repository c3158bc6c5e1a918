/*
 * Drives a client-side camera view that either gives a live look through a placed camera block or
 * briefly takes up a fixed pose to capture preview snapshots of cameras and puppets. Both modes
 * spawn a hidden client-only armor stand, make it the view entity, and hold its position and
 * rotation from the active fields every tick, while the replaced view entity and view options are
 * saved once and put back by stop. Snapshot work is held in a queue that is drained one target at
 * a time: targets that can be rendered here are shown locally, and the rest are requested from the
 * server and arrive later through startRemoteSnapshot. The client tick handler advances pending
 * remote starts, timeouts, the capture countdown and mouse restoration, and it ends the view once
 * the screen that owns it closes. All state is static and is only touched from client events and
 * the public entry points.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.platform.Window;
import com.evtenor.mechamarurevivalcompat.block.TinyMechamaruCameraBlock;
import com.evtenor.mechamarurevivalcompat.camera.CameraEntry;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;
import com.evtenor.mechamarurevivalcompat.network.CameraSessionPacket;
import com.evtenor.mechamarurevivalcompat.network.MechamaruControlPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetSelectionEntry;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ClientCameraViewController {
    /**
     * HUD modes cycled by cycleHudMode in order 0, 1, 2, 3 and back to 0; hudModeName maps HUD_OFF
     * to "CLEAN" and anything unknown to "FULL".
     */
    public static final int HUD_FULL = 0;
    public static final int HUD_COMPACT = 1;
    public static final int HUD_RETICLE = 2;
    public static final int HUD_OFF = 3;

    /**
     * View entity that was active before the first start; non-null also marks that the original
     * options are already saved, so chained snapshot views do not overwrite them with the armor
     * stand's own state.
     */
    private static Entity previousCamera;
    private static Entity activePlayer;
    private static ArmorStand cameraEntity;
    /**
     * Blank means no view is active; most status checks (isRealtimeActive, hasActiveCameraView,
     * snapshotIdle) key off this string.
     */
    private static String activeCameraId = "";
    private static String activeCameraName = "";
    /**
     * Ticks left until the tick handler asks PuppetSnapshotStore to capture; it is 0 when no
     * capture is scheduled.
     */
    private static int snapshotDelay;
    private static float activeYaw;
    private static float activePitch;
    private static double activeX;
    private static double activeY;
    private static double activeZ;
    /**
     * True for a snapshot-only pose, false for a live view that takes mouse and keyboard look.
     */
    private static boolean snapshotOnly;
    /**
     * Set after a capture request while snapshotOnly, so the pose keeps being re-applied until
     * finishSnapshotCapture or retrySnapshotCapture resolves it.
     */
    private static boolean waitingSnapshotCapture;
    private static int snapshotCaptureAttempts;
    private static boolean cursorHidden;
    private static CameraType previousCameraType;
    private static boolean previousHideGui;
    private static boolean optionsSaved;
    private static boolean ignoreMouseDelta;
    private static double lastCursorX;
    private static double lastCursorY;
    private static boolean cursorTrackingReady;
    /**
     * True while the view or a pending start came from the server; stop uses it to send a session
     * packet, and it lengthens capture delays.
     */
    private static boolean remoteSession;
    /**
     * A live camera from the server that cannot be rendered yet; tryStartPendingRemote retries it
     * each tick for up to pendingRemoteTicks.
     */
    private static CameraEntry pendingRemoteEntry;
    private static int pendingRemoteTicks;
    private static SnapshotTarget pendingRemoteSnapshot;
    private static int pendingRemoteSnapshotTicks;
    /**
     * Snapshot store key for a queued snapshot; when blank, the tick handler falls back to
     * "camera:" plus activeCameraId.
     */
    private static String activeSnapshotKey = "";
    /**
     * Ticks left waiting for the server to answer a snapshot request; when it runs out, the queue
     * moves on to the next target.
     */
    private static int pendingSnapshotRequestTicks;
    /**
     * Set when the camera menu snapshot pass asked the server for at least one snapshot; once the
     * queue is done, the menu is reopened through a control packet.
     */
    private static boolean reopenCameraMenuAfterSnapshot;
    private static int reopenCameraMenuTicks;
    private static int hudMode = HUD_FULL;
    private static int hudNoticeTicks;
    /**
     * FOV divisor for live views, kept between 1 and 8 by adjustZoom and reset to 1 on a live
     * start and on stop.
     */
    private static double zoom = 1.0D;
    /**
     * Lens height above the camera block's base when the block's face cannot be read; remote
     * snapshot targets always use it.
     */
    private static final double CAMERA_LENS_Y_OFFSET = 0.62D;
    /**
     * Upper bound on a believable armor stand eye height; values above it, negative or non-finite
     * are treated as 0 in snapCameraPosition.
     */
    private static final double MAX_REASONABLE_EYE_HEIGHT = 4.0D;
    /**
     * Pending snapshot targets in request order; each new request clears it first, so only the
     * latest menu's targets are processed.
     */
    private static final Queue<SnapshotTarget> SNAPSHOT_QUEUE = new ArrayDeque<>();

    private ClientCameraViewController() {
    }

    /**
     * Starts a local live view; any queued snapshots are dropped so they cannot take over the view
     * afterwards.
     */
    public static void start(CameraEntry entry) {
        SNAPSHOT_QUEUE.clear();
        startInternal(entry, false, false);
    }

    /**
     * For a remote camera, the entry is parked with a 100-tick budget and tried right away; if its
     * chunk is not yet on the client, the tick handler keeps retrying until it renders or the
     * budget runs out.
     */
    public static void startFromServer(CameraEntry entry, boolean remote) {
        SNAPSHOT_QUEUE.clear();
        if (!remote) {
            startInternal(entry, false, false);
            return;
        }
        pendingRemoteEntry = entry;
        pendingRemoteTicks = 100;
        remoteSession = true;
        tryStartPendingRemote();
    }

    /**
     * Called with a pose the server supplied after a snapshot request, so it clears the request
     * wait. The target has requestAction 0 and loaded true, which makes it renderable as soon as
     * the client's dimension matches; the 140-tick budget covers the wait.
     */
    public static void startRemoteSnapshot(String key, String name, String dimension, double x, double y, double z, float yaw, float pitch) {
        pendingSnapshotRequestTicks = 0;
        pendingRemoteSnapshot = new SnapshotTarget(key, "", 0, name, dimension, x, y, z, yaw, pitch, true, false);
        pendingRemoteSnapshotTicks = 140;
        remoteSession = true;
        tryStartPendingRemoteSnapshot();
    }

    /**
     * Builds the snapshot queue for the camera menu: cameras renderable here are shot locally,
     * while the others are requested from the server only if no stored snapshot exists yet. Blank
     * or destroyed cameras are skipped, and nothing is queued while a live view is running.
     */
    public static void requestMenuSnapshots(List<CameraEntry> cameras) {
        // The array is opening, so it now owns the mouse and is no leftover to close.
        gameplayMouseRestoreTicks = 0;
        if (cameras == null || cameras.isEmpty() || isRealtimeActive()) {
            return;
        }

        SNAPSHOT_QUEUE.clear();
        Minecraft minecraft = Minecraft.m_91087_();
        boolean hasServerOnly = false;
        for (CameraEntry camera : cameras) {
            String key = "camera:" + camera.id();
            SnapshotTarget local = localCameraSnapshotTarget(camera);
            if (camera.id().isBlank() || camera.destroyed()) {
                continue;
            }
            if (canRenderSnapshot(minecraft, local)) {
                SNAPSHOT_QUEUE.add(local);
            } else if (!PuppetSnapshotStore.hasSnapshot(key)) {
                // Not renderable here: ask the server to render it instead.
                SNAPSHOT_QUEUE.add(remoteCameraSnapshotTarget(camera));
                hasServerOnly = true;
            }
        }
        // The menu is reopened afterwards only if a server request was queued, since those
        // snapshots arrive after the menu has closed.
        reopenCameraMenuAfterSnapshot = hasServerOnly;
        reopenCameraMenuTicks = 0;
        // If a view or server request is already running, its completion path calls
        // startNextSnapshot and picks up this queue.
        if (snapshotIdle()) {
            startNextSnapshot();
        }
    }

    /**
     * Queues local-only snapshots for puppets without a stored image; unlike the camera menu there
     * is no server fallback and the reopen flag is left as it is.
     */
    public static void requestPuppetSnapshots(List<PuppetSelectionEntry> puppets) {
        if (puppets == null || puppets.isEmpty() || isRealtimeActive()) {
            return;
        }

        SNAPSHOT_QUEUE.clear();
        Minecraft minecraft = Minecraft.m_91087_();
        for (PuppetSelectionEntry puppet : puppets) {
            SnapshotTarget local = localPuppetSnapshotTarget(puppet);
            if (!puppet.uuid().isBlank() && !PuppetSnapshotStore.hasSnapshot(puppet.uuid()) && canRenderSnapshot(minecraft, local)) {
                SNAPSHOT_QUEUE.add(local);
            }
        }
        if (snapshotIdle()) {
            startNextSnapshot();
        }
    }

    private static void startInternal(CameraEntry entry, boolean snapshot) {
        startInternal(entry, snapshot, false);
    }

    /**
     * Enters a camera view unless there is no player or the camera is not renderable in the
     * current dimension. The armor stand is reused while it belongs to the current world and is
     * rebuilt after a world change.
     */
    private static void startInternal(CameraEntry entry, boolean snapshot, boolean remote) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !canRender(minecraft, entry)) {
            return;
        }

        // Saving only when nothing is saved yet keeps the player's own view and options when one
        // snapshot view follows another.
        if (previousCamera == null) {
            previousCamera = minecraft.m_91288_();
            previousCameraType = minecraft.f_91066_.m_92176_();
            previousHideGui = minecraft.f_91066_.f_92062_;
            optionsSaved = true;
        }

        activePlayer = minecraft.f_91074_;
        if (cameraEntity == null || cameraEntity.m_9236_() != minecraft.f_91073_) {
            cameraEntity = new ArmorStand(minecraft.f_91073_, entry.x() + 0.5D, entry.y(), entry.z() + 0.5D);
            cameraEntity.m_20234_(-1_000_000);
            cameraEntity.m_6842_(true);
            cameraEntity.m_20242_(true);
            cameraEntity.m_20225_(true);
            cameraEntity.m_31678_(true);
            cameraEntity.f_19794_ = true;
        }

        // Position comes from lensPosition, which depends on the block's mounting face, not on the
        // raw block coordinates.
        LensPosition lens = lensPosition(minecraft, entry);
        activeX = lens.x();
        activeY = lens.y();
        activeZ = lens.z();
        activeYaw = entry.yaw();
        activePitch = entry.pitch();
        activeSnapshotKey = "";
        snapshotOnly = snapshot;
        waitingSnapshotCapture = false;
        snapshotCaptureAttempts = 0;
        applyRotation();
        activeCameraId = entry.id();
        activeCameraName = entry.name() == null || entry.name().isBlank() ? "Camera" : entry.name();
        remoteSession = remote;
        // Capture countdown: 60 ticks for a remote live view (chunks still streaming in), 3 for a
        // snapshot, 4 for a local live view.
        snapshotDelay = remote ? 60 : snapshot ? 3 : 4;

        minecraft.m_91118_(cameraEntity);
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Snapshots keep the player's own GUI setting, while live views always hide the GUI; the
        // cursor is captured only for live views.
        minecraft.f_91066_.f_92062_ = snapshot ? previousHideGui : true;
        if (!snapshot) {
            zoom = 1.0D;
            ignoreMouseDelta = true;
            cursorTrackingReady = false;
        }
        setCursorHidden(!snapshot);
    }

    /**
     * Snapshot counterpart of startInternal: the target already holds the final lens position, so
     * no block lookup is done, and the view never captures the cursor or resets zoom.
     */
    private static void startSnapshotInternal(SnapshotTarget target, boolean remote) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || target == null || !target.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_().toString())) {
            return;
        }

        if (previousCamera == null) {
            previousCamera = minecraft.m_91288_();
            previousCameraType = minecraft.f_91066_.m_92176_();
            previousHideGui = minecraft.f_91066_.f_92062_;
            optionsSaved = true;
        }

        activePlayer = minecraft.f_91074_;
        if (cameraEntity == null || cameraEntity.m_9236_() != minecraft.f_91073_) {
            cameraEntity = new ArmorStand(minecraft.f_91073_, target.x(), target.y(), target.z());
            cameraEntity.m_20234_(-1_000_000);
            cameraEntity.m_6842_(true);
            cameraEntity.m_20242_(true);
            cameraEntity.m_20225_(true);
            cameraEntity.m_31678_(true);
            cameraEntity.f_19794_ = true;
        }

        activeX = target.x();
        activeY = target.y();
        activeZ = target.z();
        activeYaw = target.yaw();
        activePitch = target.pitch();
        activeSnapshotKey = target.key();
        snapshotOnly = true;
        waitingSnapshotCapture = false;
        snapshotCaptureAttempts = 0;
        applyRotation();
        activeCameraId = target.key();
        activeCameraName = target.name() == null || target.name().isBlank() ? "Snapshot" : target.name();
        remoteSession = remote;
        // Remote snapshots wait 80 ticks before capture so the server-sent area can load; local
        // ones wait 5.
        snapshotDelay = remote ? 80 : 5;

        minecraft.m_91118_(cameraEntity);
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.f_91066_.f_92062_ = previousHideGui;
        setCursorHidden(false);
    }

    public static boolean canRender(CameraEntry entry) {
        return canRender(Minecraft.m_91087_(), entry);
    }

    private static boolean canRender(Minecraft minecraft, CameraEntry entry) {
        return entry != null
                && minecraft.f_91073_ != null
                && entry.loaded()
                && !entry.destroyed()
                && entry.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_().toString());
    }

    /**
     * Unlike canRender, this also requires requestAction 0, so targets queued as server requests
     * are never rendered locally; startNextSnapshot sends them instead.
     */
    private static boolean canRenderSnapshot(Minecraft minecraft, SnapshotTarget target) {
        return target != null
                && target.requestAction() == 0
                && minecraft.f_91073_ != null
                && target.loaded()
                && !target.destroyed()
                && target.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_().toString());
    }

    /**
     * Idle means no view, no pending remote snapshot and no outstanding server request; only then
     * may a new request start the queue itself.
     */
    private static boolean snapshotIdle() {
        return activeCameraId.isBlank() && pendingRemoteSnapshot == null && pendingSnapshotRequestTicks <= 0;
    }

    private static SnapshotTarget localCameraSnapshotTarget(CameraEntry camera) {
        LensPosition lens = lensPosition(Minecraft.m_91087_(), camera);
        return new SnapshotTarget("camera:" + camera.id(), "", 0, camera.name(), camera.dimension(), lens.x(), lens.y(), lens.z(), camera.yaw(), camera.pitch(), camera.loaded(), camera.destroyed());
    }

    /**
     * Server-side request target: the block centre plus the default lens height, without the
     * forward offset or face-based height. Loaded is forced true so that requestAction 2 alone
     * decides how it is handled.
     */
    private static SnapshotTarget remoteCameraSnapshotTarget(CameraEntry camera) {
        return new SnapshotTarget("camera:" + camera.id(), camera.id(), 2, camera.name(), camera.dimension(), camera.x() + 0.5D, camera.y() + CAMERA_LENS_Y_OFFSET, camera.z() + 0.5D, camera.yaw(), camera.pitch(), true, camera.destroyed());
    }

    /**
     * Puppet pose: eye height 1.62 above the puppet and 0.58 ahead along its yaw, with pitch
     * clamped to ±55. For yaw 0, forwardX is 0 and forwardZ is 1, so the lens sits at z + 0.58.
     */
    private static SnapshotTarget localPuppetSnapshotTarget(PuppetSelectionEntry puppet) {
        float yaw = puppet.yaw();
        float pitch = Mth.m_14036_(puppet.pitch(), -55.0F, 55.0F);
        double yawRad = Math.toRadians(yaw);
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double frontOffset = 0.58D;
        return new SnapshotTarget(
                puppet.uuid(),
                "",
                0,
                puppet.name(),
                puppet.dimension(),
                puppet.x() + forwardX * frontOffset,
                puppet.y() + 1.62D,
                puppet.z() + forwardZ * frontOffset,
                yaw,
                pitch,
                puppet.loaded(),
                puppet.destroyed()
        );
    }

    /**
     * Lens height depends on the tiny camera block's face: 0.88 on a ceiling, 0.50 on a wall, 0.14
     * otherwise, and 0.62 for any other block. The lens is then moved 0.46 forward from the block
     * centre; for yaw 90, forwardX is -1 and forwardZ is about 0, giving x + 0.04 and z + 0.5.
     */
    private static LensPosition lensPosition(Minecraft minecraft, CameraEntry entry) {
        double cameraHeight = CAMERA_LENS_Y_OFFSET;
        if (minecraft.f_91073_ != null) {
            BlockState state = minecraft.f_91073_.m_8055_(new BlockPos(entry.x(), entry.y(), entry.z()));
            if (state.m_60713_(MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get()) && state.m_61138_(TinyMechamaruCameraBlock.FACE)) {
                AttachFace face = state.m_61143_(TinyMechamaruCameraBlock.FACE);
                cameraHeight = face == AttachFace.CEILING ? 0.88D : face == AttachFace.WALL ? 0.50D : 0.14D;
            }
        }

        double yawRad = Math.toRadians(entry.yaw());
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double frontOffset = 0.46D;
        return new LensPosition(entry.x() + 0.5D + forwardX * frontOffset, entry.y() + cameraHeight, entry.z() + 0.5D + forwardZ * frontOffset);
    }

    public static void stop() {
        stop(false);
    }

    /**
     * Ends the view unconditionally, for example on death. It also closes a camera screen, or chat
     * opened from a live view, and hands the mouse back to gameplay. A planned menu reopen is kept
     * unless showGui is set (death or a fatal hit).
     */
    public static void forceStop(boolean showGui) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean closeCameraScreen = minecraft.f_91080_ instanceof CameraMonitorScreen
                || (isRealtimeActive() && minecraft.f_91080_ instanceof ChatScreen);
        // The close decision is taken before stop, because stop blanks activeCameraId and
        // isRealtimeActive would then be false.
        stop(!showGui);
        if (minecraft.f_91074_ != null) {
            minecraft.m_91118_(minecraft.f_91074_);
        }
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (showGui) {
            minecraft.f_91066_.f_92062_ = false;
        }
        setCursorHidden(false);
        if (closeCameraScreen) {
            minecraft.m_91152_(null);
            scheduleGameplayMouseRestore(minecraft);
        }
    }

    /**
     * Tears down every view and pending request. The realtime and remote flags are captured first,
     * because the resets below clear the fields they are derived from; keepCameraMenuSnapshot
     * keeps a planned menu reopen alive between snapshots.
     */
    private static void stop(boolean keepCameraMenuSnapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean wasRealtime = isRealtimeActive();
        boolean notifyRemote = remoteSession || pendingRemoteEntry != null || pendingRemoteSnapshot != null || pendingSnapshotRequestTicks > 0;
        // The view is handed back only if it still points at this armor stand; the saved entity is
        // used only while it exists in the current world, otherwise the player.
        if (minecraft.f_91073_ != null && minecraft.m_91288_() == cameraEntity) {
            Entity restoreCamera = previousCamera != null && !previousCamera.m_213877_() && previousCamera.m_9236_() == minecraft.f_91073_
                    ? previousCamera
                    : minecraft.f_91074_;
            minecraft.m_91118_(restoreCamera);
        }

        pendingRemoteEntry = null;
        pendingRemoteTicks = 0;
        pendingRemoteSnapshot = null;
        pendingRemoteSnapshotTicks = 0;
        pendingSnapshotRequestTicks = 0;
        previousCamera = null;
        activePlayer = null;
        cameraEntity = null;
        activeCameraId = "";
        activeCameraName = "";
        activeSnapshotKey = "";
        snapshotDelay = 0;
        snapshotCaptureAttempts = 0;
        activeYaw = 0.0F;
        activePitch = 0.0F;
        activeX = 0.0D;
        activeY = 0.0D;
        activeZ = 0.0D;
        snapshotOnly = false;
        waitingSnapshotCapture = false;
        zoom = 1.0D;
        // Options are restored only if a start saved them, so a stop with nothing active leaves
        // the player's settings alone.
        if (optionsSaved) {
            if (previousCameraType != null) {
                minecraft.f_91066_.m_92157_(previousCameraType);
            }
            minecraft.f_91066_.f_92062_ = previousHideGui;
        }
        previousCameraType = null;
        previousHideGui = false;
        optionsSaved = false;
        ignoreMouseDelta = false;
        cursorTrackingReady = false;
        remoteSession = false;
        cameraChatWasOpen = false;
        setCursorHidden(false);
        if (wasRealtime) {
            scheduleGameplayMouseRestore(minecraft);
        }
        if (!keepCameraMenuSnapshot) {
            reopenCameraMenuAfterSnapshot = false;
            reopenCameraMenuTicks = 0;
        }
        // The server is told the session ended only if it knew of one, which also covers an
        // unfinished server snapshot request.
        if (notifyRemote && minecraft.m_91403_() != null) {
            NetworkHandler.getChannel().sendToServer(new CameraSessionPacket(1, ""));
        }
    }

    /**
     * True while a reopen is planned and snapshot work remains queued, awaited or on screen.
     */
    public static boolean isCameraMenuSnapshotTransitionActive() {
        return reopenCameraMenuAfterSnapshot
                && (!SNAPSHOT_QUEUE.isEmpty()
                || pendingSnapshotRequestTicks > 0
                || pendingRemoteSnapshot != null
                || isSnapshotOnlyActive());
    }

    /**
     * Lets view state survive a world unload for server-driven sessions and camera menu snapshot
     * passes, but never once the player is dead or at zero health.
     */
    public static boolean shouldKeepStateAcrossLevelUnload() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && (minecraft.f_91074_.m_21224_() || minecraft.f_91074_.m_21223_() <= 0.0F)) {
            return false;
        }
        return remoteSession
                || pendingRemoteEntry != null
                || pendingRemoteSnapshot != null
                || pendingSnapshotRequestTicks > 0
                || isCameraMenuSnapshotTransitionActive();
    }

    public static void cancelCameraMenuSnapshotReopen() {
        reopenCameraMenuAfterSnapshot = false;
        reopenCameraMenuTicks = 0;
    }

    public static void restoreGameplayMouseSoon() {
        scheduleGameplayMouseRestore(Minecraft.m_91087_());
    }

    public static void rotate(double deltaX, double deltaY) {
        if (cameraEntity == null || activeCameraId.isBlank()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Mirrors a cubic sensitivity curve scaled down by 0.7: a sensitivity option of 0.5 gives
        // 0.5 × 0.6 + 0.2 = 0.5, then 0.125 × 8 × 0.15 × 0.7 = 0.105 degrees per pixel, so 10
        // pixels turn about 1.05 degrees.
        double sens = minecraft.f_91066_.m_231964_().m_231551_() * 0.6000000238418579D + 0.20000000298023224D;
        double mouseFactor = sens * sens * sens * 8.0D * 0.15D * 0.70D;
        double pitchDir = minecraft.f_91066_.m_231820_().m_231551_() ? -1.0D : 1.0D;
        activeYaw = Mth.m_14177_(activeYaw + (float) (deltaX * mouseFactor));
        // Pitch follows the invert-mouse option and is clamped to ±75 degrees.
        activePitch = Mth.m_14036_(activePitch + (float) (deltaY * mouseFactor * pitchDir), -75.0F, 75.0F);
        applyRotation();
    }

    public static void cycleHudMode() {
        if (!isRealtimeActive()) {
            return;
        }
        hudMode = (hudMode + 1) % 4;
        hudNoticeTicks = 45;
    }

    public static void adjustZoom(double scrollY) {
        if (!isRealtimeActive()) {
            return;
        }
        // Each scroll step multiplies zoom by 1.18, kept within 1 to 8: from 1.0, one step up
        // gives 1.18, which onComputeFov turns into a 70 FOV of about 59.3.
        zoom = Mth.m_14008_(zoom * Math.pow(1.18D, scrollY), 1.0D, 8.0D);
        hudNoticeTicks = 30;
    }

    public static int hudMode() {
        return hudMode;
    }

    public static String hudModeName() {
        return switch (hudMode) {
            case HUD_COMPACT -> "COMPACT";
            case HUD_RETICLE -> "RETICLE";
            case HUD_OFF -> "CLEAN";
            default -> "FULL";
        };
    }

    public static int hudNoticeTicks() {
        return hudNoticeTicks;
    }

    public static double zoom() {
        return zoom;
    }

    public static boolean isRealtimeActive() {
        return !activeCameraId.isBlank() && !snapshotOnly;
    }

    /**
     * Rebuilds an entry from the lens coordinates, floored to block positions, so the monitor
     * screen can be reopened after chat closes.
     */
    private static CameraEntry currentLiveEntry(Minecraft minecraft) {
        String dimension = minecraft.f_91073_ == null ? "" : minecraft.f_91073_.m_46472_().m_135782_().toString();
        return new CameraEntry(activeCameraId, activeCameraName, dimension, Mth.m_14107_(activeX), Mth.m_14107_(activeY), Mth.m_14107_(activeZ), activeYaw, activePitch, true, false, 0L);
    }

    public static boolean hasActiveCameraView() {
        return !activeCameraId.isBlank();
    }

    public static boolean isSnapshotOnlyActive() {
        return !activeCameraId.isBlank() && snapshotOnly;
    }

    /**
     * Ends the current snapshot view, keeping any planned menu reopen, and moves on to the next
     * queued target.
     */
    public static void finishSnapshotCapture() {
        if (!snapshotOnly) {
            return;
        }
        stop(true);
        startNextSnapshot();
    }

    /**
     * Allows six retries, re-arming the countdown at 20 ticks for remote or 8 for local views; on
     * the seventh call it gives up on this target and moves on.
     */
    public static void retrySnapshotCapture() {
        if (!snapshotOnly) {
            return;
        }
        waitingSnapshotCapture = false;
        snapshotCaptureAttempts++;
        if (snapshotCaptureAttempts <= 6) {
            snapshotDelay = remoteSession ? 20 : 8;
            return;
        }
        stop(true);
        startNextSnapshot();
    }

    public static String activeCameraId() {
        return activeCameraId;
    }

    public static String activeCameraName() {
        return activeCameraName;
    }

    public static float activeYaw() {
        return activeYaw;
    }

    public static float activePitch() {
        return activePitch;
    }

    /**
     * Set while chat is open over a live view, so the monitor screen is reopened when chat closes
     * instead of the view being stopped.
     */
    private static boolean cameraChatWasOpen;
    /**
     * Ticks left in which the game mouse grab may be restored after a view ends; it counts down
     * only while no screen is open.
     */
    private static int gameplayMouseRestoreTicks;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so each step below happens once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        tickGameplayMouseRestore(minecraft);
        // A dead or zero-health player, or a removed original player after a respawn swap, ends
        // the view and shows the GUI again.
        if (hasActiveCameraView() && minecraft.f_91074_ != null) {
            boolean deathUnbind = minecraft.f_91074_.m_21224_()
                    || minecraft.f_91074_.m_21223_() <= 0.0F
                    || (activePlayer != null && activePlayer != minecraft.f_91074_ && activePlayer.m_213877_());
            if (deathUnbind) {
                forceStop(true);
                return;
            }
        }
        tickCameraMenuReopen(minecraft);
        boolean cameraMenuOpen = minecraft.f_91080_ instanceof CameraMonitorScreen;
        boolean puppetSelectionOpen = minecraft.f_91080_ instanceof PuppetSelectionScreen;
        boolean chatOpen = minecraft.f_91080_ instanceof ChatScreen;
        boolean respawnHandoff = shouldKeepStateAcrossLevelUnload();
        // Closing chat over a live view leaves no screen open; the monitor is reopened rather than
        // stopping the view.
        if (isRealtimeActive() && minecraft.f_91080_ == null && cameraChatWasOpen) {
            cameraChatWasOpen = false;
            CameraMonitorScreen.openLive(currentLiveEntry(minecraft));
            return;
        }
        boolean cameraChatOpen = isRealtimeActive() && chatOpen;
        // With no owning screen open, all snapshot and view work is dropped, unless a server
        // session must survive the world handoff.
        if (!cameraMenuOpen && !puppetSelectionOpen && !cameraChatOpen) {
            if (!respawnHandoff && (!SNAPSHOT_QUEUE.isEmpty() || pendingSnapshotRequestTicks > 0 || pendingRemoteSnapshot != null || !activeCameraId.isBlank())) {
                SNAPSHOT_QUEUE.clear();
                stop();
            }
            if (!respawnHandoff) {
                return;
            }
        }

        tryStartPendingRemote();
        tryStartPendingRemoteSnapshot();
        // When the wait for a server snapshot runs out, the queue moves on; the decrement happens
        // only while the counter is positive.
        if (pendingSnapshotRequestTicks > 0 && --pendingSnapshotRequestTicks <= 0) {
            startNextSnapshot();
        }
        if (activeCameraId.isBlank()) {
            return;
        }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            if (!respawnHandoff) {
                stop();
            }
            return;
        }
        // A live view needs the monitor or its chat open, and a snapshot needs the monitor or
        // puppet selection screen open; otherwise the view ends.
        if ((isRealtimeActive() && !cameraMenuOpen && !cameraChatOpen && !respawnHandoff)
                || (snapshotOnly && !cameraMenuOpen && !puppetSelectionOpen && !respawnHandoff)) {
            stop();
            return;
        }

        // The pose is re-applied every tick so nothing else can move or rotate the armor stand
        // between frames.
        if (cameraEntity != null) {
            cameraEntity.f_19797_++;
            snapCameraPosition();
            applyRotation();
        }

        if (isRealtimeActive()) {
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            minecraft.f_91066_.f_92062_ = true;
            // While chat is open the cursor is shown and tracking reset, so the first reading
            // after chat does not rotate the view.
            if (chatOpen) {
                cameraChatWasOpen = true;
                setCursorHidden(false);
                cursorTrackingReady = false;
            } else {
                setCursorHidden(true);
                tickMouseLook(minecraft);
                tickKeyboardLook(minecraft);
            }
        }
        if (hudNoticeTicks > 0) {
            hudNoticeTicks--;
        }

        // When the countdown reaches 0, a capture is requested once; afterwards the pose is kept
        // until the store reports back.
        if (snapshotDelay > 0 && --snapshotDelay == 0) {
            String key = activeSnapshotKey.isBlank() ? "camera:" + activeCameraId : activeSnapshotKey;
            PuppetSnapshotStore.captureNow(key);
            waitingSnapshotCapture = snapshotOnly;
        } else if (waitingSnapshotCapture && snapshotOnly) {
            snapCameraPosition();
            applyRotation();
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (hasActiveCameraView()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Pre event) {
        if (isRealtimeActive()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        if (isRealtimeActive()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Zoom divides the FOV, so zoom 2 halves it; at zoom 1 the FOV is left untouched.
        if (isRealtimeActive() && zoom > 1.0D) {
            event.setFOV(event.getFOV() / zoom);
        }
    }

    /**
     * Polls until a target either starts a local view or sends a server request with a 100-tick
     * wait; targets that are neither are dropped. An empty queue checks whether the menu should
     * reopen.
     */
    private static void startNextSnapshot() {
        pendingSnapshotRequestTicks = 0;
        Minecraft minecraft = Minecraft.m_91087_();
        while (!SNAPSHOT_QUEUE.isEmpty()) {
            SnapshotTarget next = SNAPSHOT_QUEUE.poll();
            if (canRenderSnapshot(minecraft, next)) {
                startSnapshotInternal(next, false);
                return;
            }
            if (next.requestAction() != 0 && minecraft.m_91403_() != null) {
                NetworkHandler.getChannel().sendToServer(new CameraSessionPacket(next.requestAction(), next.requestId()));
                pendingSnapshotRequestTicks = 100;
                return;
            }
        }
        scheduleCameraMenuReopenIfDone();
    }

    private static void tryStartPendingRemote() {
        if (pendingRemoteEntry == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (canRender(minecraft, pendingRemoteEntry)) {
            CameraEntry entry = pendingRemoteEntry;
            pendingRemoteEntry = null;
            pendingRemoteTicks = 0;
            if (!(minecraft.f_91080_ instanceof CameraMonitorScreen)) {
                CameraMonitorScreen.openLive(entry);
            }
            startInternal(entry, false, true);
            return;
        }

        // Post-decrement: starting from 100 the entry is tried 101 times before stop is called.
        if (pendingRemoteTicks-- <= 0) {
            stop();
        }
    }

    private static void tryStartPendingRemoteSnapshot() {
        if (pendingRemoteSnapshot == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (canRenderSnapshot(minecraft, pendingRemoteSnapshot)) {
            SnapshotTarget target = pendingRemoteSnapshot;
            pendingRemoteSnapshot = null;
            pendingRemoteSnapshotTicks = 0;
            startSnapshotInternal(target, true);
            return;
        }

        // On timeout only this snapshot is abandoned; the planned menu reopen is kept and the
        // queue continues.
        if (pendingRemoteSnapshotTicks-- <= 0) {
            stop(true);
            startNextSnapshot();
        }
    }

    /**
     * The 8-tick delay starts only once nothing is queued, awaited or on screen.
     */
    private static void scheduleCameraMenuReopenIfDone() {
        if (reopenCameraMenuAfterSnapshot
                && SNAPSHOT_QUEUE.isEmpty()
                && pendingSnapshotRequestTicks <= 0
                && pendingRemoteSnapshot == null
                && activeCameraId.isBlank()) {
            reopenCameraMenuTicks = 8;
        }
    }

    private static void tickCameraMenuReopen(Minecraft minecraft) {
        if (reopenCameraMenuTicks <= 0) {
            return;
        }
        if (--reopenCameraMenuTicks > 0) {
            return;
        }

        // The flag is cleared whether or not the packet is sent, so a reopen is attempted at most
        // once per pass.
        boolean shouldReopen = reopenCameraMenuAfterSnapshot
                && minecraft.m_91403_() != null
                && !(minecraft.f_91080_ instanceof CameraMonitorScreen)
                && !isRealtimeActive()
                && activeCameraId.isBlank();
        reopenCameraMenuAfterSnapshot = false;
        if (shouldReopen) {
            NetworkHandler.getChannel().sendToServer(new MechamaruControlPacket(2));
        }
    }

    /**
     * Sets the position first, then writes the same yaw and pitch into each rotation field of the
     * armor stand so that no stale angle is left between frames.
     */
    private static void applyRotation() {
        if (cameraEntity == null) {
            return;
        }

        snapCameraPosition();
        cameraEntity.m_146922_(activeYaw);
        cameraEntity.m_146926_(activePitch);
        cameraEntity.f_19859_ = activeYaw;
        cameraEntity.f_19860_ = activePitch;
        cameraEntity.m_5616_(activeYaw);
        cameraEntity.f_20886_ = activeYaw;
    }

    private static void snapCameraPosition() {
        if (cameraEntity == null) {
            return;
        }

        // Offset by the eye height so the view sits exactly at activeY.
        double eyeHeight = cameraEntity.m_20192_();
        if (!Double.isFinite(eyeHeight) || eyeHeight < 0.0D || eyeHeight > MAX_REASONABLE_EYE_HEIGHT) {
            eyeHeight = 0.0D;
        }
        // With an eye height of 0.5 and activeY 64.62, the stand is placed at 64.12 so the view
        // sits at 64.62.
        double entityY = activeY - eyeHeight;
        cameraEntity.m_6034_(activeX, entityY, activeZ);
        // The same coordinates go into the other position fields as well, so no older position is
        // left to blend from.
        cameraEntity.f_19790_ = activeX;
        cameraEntity.f_19791_ = entityY;
        cameraEntity.f_19792_ = activeZ;
        cameraEntity.f_19854_ = activeX;
        cameraEntity.f_19855_ = entityY;
        cameraEntity.f_19856_ = activeZ;
    }

    private static void tickMouseLook(Minecraft minecraft) {
        Window window = minecraft.m_91268_();
        if (window == null) {
            return;
        }

        long handle = window.m_85439_();
        double[] x = new double[1];
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(handle, x, y);
        // The first reading after a start or after chat only seeds the last position, so the jump
        // from where the cursor was is not turned into rotation.
        if (!cursorTrackingReady) {
            lastCursorX = x[0];
            lastCursorY = y[0];
            cursorTrackingReady = true;
            ignoreMouseDelta = false;
            return;
        }

        double dx = x[0] - lastCursorX;
        double dy = y[0] - lastCursorY;
        lastCursorX = x[0];
        lastCursorY = y[0];
        // Movements of 0.01 pixels or less are ignored.
        if (!ignoreMouseDelta && (Math.abs(dx) > 0.01D || Math.abs(dy) > 0.01D)) {
            rotate(dx, dy);
        }
        ignoreMouseDelta = false;
    }

    private static void tickKeyboardLook(Minecraft minecraft) {
        Window window = minecraft.m_91268_();
        if (window == null) {
            return;
        }

        long handle = window.m_85439_();
        int horizontal = 0;
        int vertical = 0;
        // A or left and D or right cancel out when held together, as do W or up and S or down.
        if (keyDown(handle, GLFW.GLFW_KEY_A) || keyDown(handle, GLFW.GLFW_KEY_LEFT)) {
            horizontal--;
        }
        if (keyDown(handle, GLFW.GLFW_KEY_D) || keyDown(handle, GLFW.GLFW_KEY_RIGHT)) {
            horizontal++;
        }
        if (keyDown(handle, GLFW.GLFW_KEY_W) || keyDown(handle, GLFW.GLFW_KEY_UP)) {
            vertical--;
        }
        if (keyDown(handle, GLFW.GLFW_KEY_S) || keyDown(handle, GLFW.GLFW_KEY_DOWN)) {
            vertical++;
        }
        if (horizontal == 0 && vertical == 0) {
            return;
        }

        // Keys turn 2.35 degrees per tick, or 1.15 with either shift held; pitch is held within
        // ±75 like mouse look.
        float speed = keyDown(handle, GLFW.GLFW_KEY_LEFT_SHIFT) || keyDown(handle, GLFW.GLFW_KEY_RIGHT_SHIFT) ? 1.15F : 2.35F;
        activeYaw = Mth.m_14177_(activeYaw + horizontal * speed);
        activePitch = Mth.m_14036_(activePitch + vertical * speed, -75.0F, 75.0F);
        applyRotation();
    }

    private static boolean keyDown(long handle, int key) {
        return GLFW.glfwGetKey(handle, key) == GLFW.GLFW_PRESS;
    }

    private static void setCursorHidden(boolean hidden) {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        if (window == null) {
            return;
        }

        GLFW.glfwSetInputMode(window.m_85439_(), GLFW.GLFW_CURSOR, hidden ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
        // Raw motion is toggled only where GLFW reports support, matching the cursor's hidden
        // state.
        if (GLFW.glfwRawMouseMotionSupported()) {
            GLFW.glfwSetInputMode(window.m_85439_(), GLFW.GLFW_RAW_MOUSE_MOTION, hidden ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
        }
        cursorHidden = hidden;
    }

    private static void scheduleGameplayMouseRestore(Minecraft minecraft) {
        // Keeps at least an 80-tick window open without shortening a longer one, and tries once
        // right away.
        gameplayMouseRestoreTicks = Math.max(gameplayMouseRestoreTicks, 80);
        restoreGameplayMouseIfReady(minecraft);
    }

    private static void tickGameplayMouseRestore(Minecraft minecraft) {
        if (gameplayMouseRestoreTicks <= 0) {
            return;
        }
        restoreGameplayMouseIfReady(minecraft);
        // The countdown pauses while any screen is open, so the restore can still happen after
        // that screen closes.
        if (minecraft == null || minecraft.f_91080_ == null) {
            if (gameplayMouseRestoreTicks > 0) {
                gameplayMouseRestoreTicks--;
            }
        }
    }

    private static void restoreGameplayMouseIfReady(Minecraft minecraft) {
        // Nothing is done while a view is active or before a world and player exist.
        if (minecraft == null
                || hasActiveCameraView()
                || minecraft.f_91074_ == null
                || minecraft.f_91073_ == null) {
            return;
        }

        if (minecraft.f_91080_ instanceof CameraMonitorScreen) {
            minecraft.m_91152_(null);
        }

        if (minecraft.f_91080_ != null) {
            return;
        }
        Window window = minecraft.m_91268_();
        boolean vanillaCursorActive = window != null
                && GLFW.glfwGetInputMode(window.m_85439_(), GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_DISABLED;
        // If GLFW already has the cursor disabled and the mouse handler reports it as grabbed,
        // there is nothing to restore.
        if (!vanillaCursorActive && minecraft.f_91067_.m_91600_()) {
            return;
        }
        // Release and re-grab so the game's mouse handler takes the cursor back.
        minecraft.f_91067_.m_91602_();
        minecraft.f_91067_.m_91601_();
    }

    /**
     * requestAction 0 means render locally; any other value is sent to the server together with
     * requestId.
     */
    private record SnapshotTarget(String key, String requestId, int requestAction, String name, String dimension, double x, double y, double z, float yaw, float pitch, boolean loaded, boolean destroyed) {
    }

    private record LensPosition(double x, double y, double z) {
    }
}
