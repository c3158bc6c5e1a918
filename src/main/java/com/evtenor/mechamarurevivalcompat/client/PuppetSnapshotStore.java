/*
 * Takes thumbnail snapshots of the rendered world for puppets on the client, and keeps them as
 * registered textures and as PNG files. Each client tick re-reads the player's capability to track
 * which puppet is controlled. When the world finishes rendering, onRenderLevelStage captures for
 * either a pending captureNow request or the controlled puppet. Each capture is downsampled to
 * 426x240, rejected if it looks blank, then published to the texture map and to disk. All of the
 * state is static and shared by the event handlers and the public calls. texture and hasSnapshot
 * load files from disk lazily, on first lookup.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.platform.NativeImage;

import cursedfate.network.CursedfateModVariables;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class PuppetSnapshotStore {
    /**
     * Snapshot size, and two counters. The capture cooldown is counted down once per AFTER_LEVEL
     * render event of the controlled puppet; a captureNow request expires after about 100 client
     * ticks.
     */
    private static final int SNAPSHOT_WIDTH = 426;
    private static final int SNAPSHOT_HEIGHT = 240;
    private static final int CAPTURE_INTERVAL_TICKS = 200;
    private static final int REQUEST_CAPTURE_TICKS = 100;
    private static final String SNAPSHOT_DIR = "mechamaru_additions/puppet_snapshots";
    /**
     * Maps a uuid string to its registered texture. Entries are added or refreshed, never removed
     * here, and clearSessionState leaves them in place.
     */
    private static final Map<String, SnapshotTexture> SNAPSHOTS = new ConcurrentHashMap<>();

    private static String controlledPuppetUuid = "";
    private static String controlledPuppetName = "";
    private static String requestedSnapshotSourceUuid = "";
    private static String requestedSnapshotTargetUuid = "";
    private static int requestedSnapshotTicks;
    private static int captureCooldown;
    private static long lastWorldCaptureTick = Long.MIN_VALUE;

    private PuppetSnapshotStore() {
    }

    public static void setControlledPuppet(String uuid) {
        setControlledPuppet(uuid, "");
    }

    /**
     * Naming a puppet this way always zeroes the capture cooldown, so a capture happens on the
     * next eligible render even if the uuid is unchanged.
     */
    public static void setControlledPuppet(String uuid, String name) {
        controlledPuppetName = name == null ? "" : name;
        updateControlledPuppet(uuid, true);
    }

    public static String controlledPuppetUuid() {
        return controlledPuppetUuid;
    }

    public static String controlledPuppetName() {
        return controlledPuppetName;
    }

    /**
     * Clear per-session puppet state without deleting persisted snapshot PNGs.
     */
    public static void clearSessionState() {
        controlledPuppetUuid = "";
        controlledPuppetName = "";
        requestedSnapshotSourceUuid = "";
        requestedSnapshotTargetUuid = "";
        requestedSnapshotTicks = 0;
        captureCooldown = 0;
        lastWorldCaptureTick = Long.MIN_VALUE;
    }

    public static void captureNow(String uuid) {
        captureNow(uuid, uuid);
    }

    /**
     * An empty target falls back to the source. Sources starting with "camera:" are not treated as
     * puppets, so they do not change the controlled puppet.
     */
    public static void captureNow(String sourceUuid, String targetUuid) {
        String source = cleanUuid(sourceUuid);
        String target = cleanUuid(targetUuid);
        if (target.isBlank()) {
            target = source;
        }
        if (target.isBlank()) {
            return;
        }

        if (!source.isBlank() && !source.startsWith("camera:")) {
            updateControlledPuppet(source, true);
        }

        // Reuse the source's existing snapshot without taking a new world screenshot when one is available.
        if (!source.isBlank() && !source.equals(target)) {
            SnapshotTexture existing = SNAPSHOTS.get(source);
            if (existing == null) {
                existing = loadPersisted(Minecraft.m_91087_(), source);
            }
            if (existing != null) {
                NativeImage pixels = existing.texture().m_117991_();
                if (pixels != null) {
                    // The target gets a resized copy, so the source texture keeps sole ownership
                    // of its own image.
                    publish(Minecraft.m_91087_(), target, resize(pixels));
                }
                copyPersistedSnapshot(Minecraft.m_91087_(), source, target, existing);
                clearRequestedSnapshot(target);
                return;
            }
        }

        // No reusable snapshot exists, so a pending request is recorded. onRenderLevelStage serves
        // it ahead of the controlled puppet until onClientTick lets it expire.
        requestedSnapshotSourceUuid = source;
        requestedSnapshotTargetUuid = target;
        requestedSnapshotTicks = REQUEST_CAPTURE_TICKS;
    }

    /**
     * Returns null when no snapshot exists in memory or on disk. A successful disk load is cached,
     * so later calls are served from memory.
     */
    public static ResourceLocation texture(String uuid) {
        SnapshotTexture snapshot = SNAPSHOTS.get(uuid);
        if (snapshot == null && uuid != null && !uuid.isBlank()) {
            snapshot = loadPersisted(Minecraft.m_91087_(), uuid);
        }
        return snapshot == null ? null : snapshot.location();
    }

    public static boolean hasSnapshot(String uuid) {
        if (SNAPSHOTS.containsKey(uuid)) {
            return true;
        }
        return texture(uuid) != null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each client tick counts once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player, the controlled puppet and any pending request are dropped.
        if (minecraft.f_91074_ == null) {
            updateControlledPuppet("", false);
            clearRequestedSnapshot(requestedSnapshotTargetUuid);
            return;
        }

        // The post-decrement checks the value before lowering it. A request set to 100 is cleared
        // on the 101st tick, when the checked value is 0.
        if (!requestedSnapshotTargetUuid.isBlank() && requestedSnapshotTicks-- <= 0) {
            clearRequestedSnapshot(requestedSnapshotTargetUuid);
        }

        CursedfateModVariables.PlayerVariables cap = cursedFateCap(minecraft);
        // A uuid made of just two quote characters counts as empty, the same rule cleanUuid
        // applies.
        if (cap != null
                && cap.InMechamaruForm
                && cap.MechamaruUUID != null
                && !cap.MechamaruUUID.isBlank()
                && !"\"\"".equals(cap.MechamaruUUID)) {
            updateControlledPuppet(cap.MechamaruUUID, false);
            return;
        }

        updateControlledPuppet("", false);
    }

    /**
     * Switching to a new puppet zeroes the cooldown so it is captured promptly. Clearing the
     * puppet sets the cooldown to the full 200, so capturing waits if a puppet returns without
     * forcing.
     */
    private static void updateControlledPuppet(String uuid, boolean forceImmediateCapture) {
        String cleaned = cleanUuid(uuid);
        if (!cleaned.equals(controlledPuppetUuid)) {
            controlledPuppetUuid = cleaned;
            if (cleaned.isBlank()) {
                controlledPuppetName = "";
            }
            captureCooldown = cleaned.isBlank() ? CAPTURE_INTERVAL_TICKS : 0;
        } else if (forceImmediateCapture && !cleaned.isBlank()) {
            captureCooldown = 0;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // A pending request takes priority over the controlled puppet.
        String captureUuid = requestedSnapshotTargetUuid.isBlank() ? controlledPuppetUuid : requestedSnapshotTargetUuid;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || captureUuid.isBlank()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        // Do not capture the normal in-game world view under ordinary GUIs.
        if (minecraft.f_91080_ != null && !ClientCameraViewController.hasActiveCameraView()) {
            return;
        }

        boolean cameraRequested = !requestedSnapshotTargetUuid.isBlank();
        // Requests skip the cooldown. Periodic captures only lower it, once per eligible render
        // event.
        if (!cameraRequested && captureCooldown > 0) {
            captureCooldown--;
            return;
        }

        long gameTime = minecraft.f_91073_.m_46467_();
        boolean captured = capture(minecraft, captureUuid);
        // On success the periodic timer restarts and the request is cleared. If the request came
        // from a snapshot-only camera view, that view is told to finish; on failure it is told to
        // retry.
        if (captured) {
            captureCooldown = CAPTURE_INTERVAL_TICKS;
            lastWorldCaptureTick = gameTime;
            clearRequestedSnapshot(captureUuid);

            // A snapshot-only camera view ends as soon as its thumbnail is captured.
            if (ClientCameraViewController.isSnapshotOnlyActive()) {
                ClientCameraViewController.finishSnapshotCapture();
            }
        } else if (cameraRequested) {
            clearRequestedSnapshot(captureUuid);
            if (ClientCameraViewController.isSnapshotOnlyActive()) {
                ClientCameraViewController.retrySnapshotCapture();
            }
        }
    }

    /**
     * Returns true only after a usable thumbnail has been published. A RuntimeException while
     * reading the framebuffer gives false. The finally block closes the full screenshot, and the
     * thumbnail unless publish took it.
     */
    private static boolean capture(Minecraft minecraft, String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return false;
        }

        NativeImage full = null;
        NativeImage thumbnail = null;
        try {
            full = Screenshot.m_92279_(minecraft.m_91385_());
            thumbnail = new NativeImage(NativeImage.Format.RGBA, SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, false);

            // Nearest-neighbor downsampling of the framebuffer.
            int srcWidth = Math.max(1, full.m_84982_());
            int srcHeight = Math.max(1, full.m_85084_());
            for (int y = 0; y < SNAPSHOT_HEIGHT; y++) {
                // Nearest-neighbour mapping: for a 1920x1080 frame, thumbnail x 425 reads source x
                // 816000 / 426 = 1915, and y 239 reads 1075.
                int srcY = y * srcHeight / SNAPSHOT_HEIGHT;
                for (int x = 0; x < SNAPSHOT_WIDTH; x++) {
                    int srcX = x * srcWidth / SNAPSHOT_WIDTH;
                    thumbnail.m_84988_(x, y, full.m_84985_(srcX, srcY));
                }
            }

            if (!isUsableSnapshot(thumbnail)) {
                return false;
            }

            publish(minecraft, uuid, thumbnail);
            // The texture now owns the image.
            thumbnail = null;
            return true;
        } catch (RuntimeException ignored) {
            return false;
        } finally {
            if (full != null) {
                full.close();
            }
            if (thumbnail != null) {
                thumbnail.close();
            }
        }
    }

    /**
     * The PNG is written first, then a texture is registered on first use. Later images go into
     * the already registered texture, so its location stays stable for renderers. The image passed
     * in is owned by the texture from here on.
     */
    private static void publish(Minecraft minecraft, String uuid, NativeImage image) {
        saveSnapshot(minecraft, uuid, image);

        SnapshotTexture old = SNAPSHOTS.get(uuid);
        if (old == null) {
            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation location = minecraft.m_91097_().m_118490_("mechamaru_additions_puppet_" + safeTextureName(uuid), texture);
            SNAPSHOTS.put(uuid, new SnapshotTexture(location, texture));
        } else {
            old.texture().m_117988_(image);
            old.texture().m_117985_();
        }
    }

    /**
     * Returns null if the file is missing, unreadable or unusable. Unusable files are deleted so
     * they are not retried. A file of another size is resized and written back, so the next load
     * skips the resize.
     */
    private static SnapshotTexture loadPersisted(Minecraft minecraft, String uuid) {
        Path path = snapshotPath(minecraft, uuid);
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }

        NativeImage image = null;
        try (InputStream input = Files.newInputStream(path)) {
            image = NativeImage.m_85058_(input);
            if (image.m_84982_() != SNAPSHOT_WIDTH || image.m_85084_() != SNAPSHOT_HEIGHT) {
                NativeImage resized = resize(image);
                image.close();
                image = resized;
                saveSnapshot(minecraft, uuid, image);
            }
            if (!isUsableSnapshot(image)) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException | RuntimeException ignored) {
                }
                return null;
            }

            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation location = minecraft.m_91097_().m_118490_("mechamaru_additions_puppet_" + safeTextureName(uuid), texture);
            SnapshotTexture snapshot = new SnapshotTexture(location, texture);
            SNAPSHOTS.put(uuid, snapshot);
            // The texture now owns the image.
            image = null;
            return snapshot;
        } catch (IOException | RuntimeException ignored) {
            return null;
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Produces a new 426x240 image with the same nearest-neighbour scheme as capture. The caller
     * keeps and must close the input.
     */
    private static NativeImage resize(NativeImage image) {
        NativeImage resized = new NativeImage(NativeImage.Format.RGBA, SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, false);
        int srcWidth = Math.max(1, image.m_84982_());
        int srcHeight = Math.max(1, image.m_85084_());
        for (int y = 0; y < SNAPSHOT_HEIGHT; y++) {
            int srcY = y * srcHeight / SNAPSHOT_HEIGHT;
            for (int x = 0; x < SNAPSHOT_WIDTH; x++) {
                int srcX = x * srcWidth / SNAPSHOT_WIDTH;
                resized.m_84988_(x, y, image.m_84985_(srcX, srcY));
            }
        }
        return resized;
    }

    /**
     * Samples every 12th pixel in both directions, which is 36 x 20 = 720 samples on a 426x240
     * image, and skips nearly transparent ones. Luma weights sum to 256, so the shift yields a
     * 0-255 value. Colours are bucketed at 4 bits per channel. A uniformly black frame gives one
     * bucket and a luma range of 0, so it is rejected.
     */
    private static boolean isUsableSnapshot(NativeImage image) {
        if (image == null) {
            return false;
        }

        int minLuma = 255;
        int maxLuma = 0;
        int seenColors = 0;
        int[] colorBuckets = new int[64];
        int storedColors = 0;
        for (int y = 0; y < image.m_85084_(); y += 12) {
            for (int x = 0; x < image.m_84982_(); x += 12) {
                int abgr = image.m_84985_(x, y);
                int alpha = (abgr >>> 24) & 0xFF;
                if (alpha < 16) {
                    continue;
                }
                int r = abgr & 0xFF;
                int g = (abgr >>> 8) & 0xFF;
                int b = (abgr >>> 16) & 0xFF;
                int luma = (r * 54 + g * 183 + b * 19) >> 8;
                minLuma = Math.min(minLuma, luma);
                maxLuma = Math.max(maxLuma, luma);
                int bucket = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                boolean found = false;
                for (int i = 0; i < storedColors; i++) {
                    if (colorBuckets[i] == bucket) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (storedColors < colorBuckets.length) {
                        colorBuckets[storedColors++] = bucket;
                    }
                    seenColors++;
                }
            }
        }

        // Reject blank or near-uniform captures.
        return seenColors >= 8 || maxLuma - minLuma >= 12;
    }

    /**
     * Write failures are swallowed. The in-memory texture stays valid even if the disk copy is
     * missing.
     */
    private static void saveSnapshot(Minecraft minecraft, String uuid, NativeImage image) {
        Path path = snapshotPath(minecraft, uuid);
        if (path == null || image == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            image.m_85066_(path);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * The cached image is saved when available. A plain file copy is the fallback when there is no
     * image in memory.
     */
    private static void copyPersistedSnapshot(Minecraft minecraft, String sourceUuid, String targetUuid, SnapshotTexture cached) {
        if (cached != null && cached.texture().m_117991_() != null) {
            saveSnapshot(minecraft, targetUuid, cached.texture().m_117991_());
            return;
        }
        Path source = snapshotPath(minecraft, sourceUuid);
        Path target = snapshotPath(minecraft, targetUuid);
        if (source == null || target == null || !Files.isRegularFile(source)) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Returns null for empty ids or while the client's directory is not set. Every caller checks
     * for that null before touching the file system.
     */
    private static Path snapshotPath(Minecraft minecraft, String uuid) {
        String cleaned = cleanUuid(uuid);
        if (minecraft == null || minecraft.f_91069_ == null || cleaned.isBlank()) {
            return null;
        }
        return minecraft.f_91069_.toPath().resolve(SNAPSHOT_DIR).resolve(safeTextureName(cleaned) + ".png");
    }

    private static CursedfateModVariables.PlayerVariables cursedFateCap(Minecraft minecraft) {
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        minecraft.f_91074_.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        return ref.get();
    }

    /**
     * Dashes and colons become underscores, so "camera:" ids yield valid texture and file names.
     */
    private static String safeTextureName(String uuid) {
        return uuid == null ? "unknown" : uuid.replace('-', '_').replace(':', '_');
    }

    private static String cleanUuid(String uuid) {
        return uuid == null || "\"\"".equals(uuid) ? "" : uuid;
    }

    /**
     * Clears the request only if the given uuid is blank or matches the pending target. Finishing
     * some other uuid does not cancel a newer request.
     */
    private static void clearRequestedSnapshot(String uuid) {
        if (uuid == null || uuid.isBlank() || requestedSnapshotTargetUuid.equals(uuid)) {
            requestedSnapshotSourceUuid = "";
            requestedSnapshotTargetUuid = "";
            requestedSnapshotTicks = 0;
        }
    }

    private record SnapshotTexture(ResourceLocation location, DynamicTexture texture) {
    }
}
