/*
 * Forces entities on the client to given positions and angles after a transfer, and can show a
 * fading white full-screen flash. apply queues one Snap per entity id in a shared concurrent map,
 * applies every pending snap at once, queues particle cleanup, and may restart the flash counter.
 * The client tick handler reapplies the queued snaps and counts the flash down, and the GUI render
 * handler draws the flash from that counter. The event bus is only registered on the first apply
 * call, so neither handler runs before then.
 */
package com.evtenor.mechamarurevivalcompat.client;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClientTransferVisuals {
    /**
     * Each queued snap is applied this many times in total. With 6, apply makes the first pass and
     * leaves 5, then the next five tick-end passes apply it again and remove it.
     */
    private static final int SNAP_TICKS = 6;
    private static final int FLASH_TICKS = 12;
    /**
     * Keyed by entity id, so a newer snap for the same entity replaces the older one and restarts
     * its count.
     */
    private static final Map<Integer, PendingSnap> PENDING_SNAPS = new ConcurrentHashMap<>();
    private static boolean registered;
    /**
     * Ticks of flash left, and 0 means no overlay. Each new flash resets it to full rather than
     * adding to it.
     */
    private static int flashTicks;

    private ClientTransferVisuals() {
    }

    public static void apply(int playerId, double playerX, double playerY, double playerZ, float playerYaw, float playerPitch,
                             int bodyId, double bodyX, double bodyY, double bodyZ, float bodyYaw, float bodyPitch,
                             boolean flash) {
        ensureRegistered();
        // When both ids match, only the player coordinates are snapped, and the body coordinates
        // are used only for particle cleanup.
        if (playerId == bodyId) {
            queueSnap(new Snap(playerId, playerX, playerY, playerZ, playerYaw, playerPitch));
            // Applying at once moves the entities in this frame rather than waiting for the next
            // tick end.
            applyPendingSnaps();
            ClientParticleCleaner.queueTransferCleanup(playerId, new Vec3(playerX, playerY, playerZ), new Vec3(bodyX, bodyY, bodyZ));
            if (flash) {
                flashTicks = FLASH_TICKS;
            }
            return;
        }
        queueSnap(new Snap(playerId, playerX, playerY, playerZ, playerYaw, playerPitch));
        queueSnap(new Snap(bodyId, bodyX, bodyY, bodyZ, bodyYaw, bodyPitch));
        applyPendingSnaps();
        ClientParticleCleaner.queueTransferCleanup(playerId, new Vec3(playerX, playerY, playerZ), new Vec3(bodyX, bodyY, bodyZ));
        if (flash) {
            flashTicks = FLASH_TICKS;
        }
    }

    /**
     * The flag is never cleared, so repeated apply calls register the class on the bus only once.
     */
    private static void ensureRegistered() {
        if (!registered) {
            registered = true;
            MinecraftForge.EVENT_BUS.register(ClientTransferVisuals.class);
        }
    }

    private static void queueSnap(Snap snap) {
        PENDING_SNAPS.put(snap.entityId(), new PendingSnap(snap, SNAP_TICKS));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase, so the snap count and the flash go down once per tick, not
        // twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        applyPendingSnaps();

        if (flashTicks > 0) {
            flashTicks--;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (flashTicks <= 0) {
            return;
        }

        // With flashTicks at 6, progress is 0.5, so alpha is (int)(220 * 0.5) = 110; at 12 it is
        // 220. The value passed on is kept within 0..220.
        float progress = (float) flashTicks / (float) FLASH_TICKS;
        int alpha = Mth.m_14045_((int) (220.0F * progress), 0, 220);
        GuiGraphics guiGraphics = event.getGuiGraphics();
        // The alpha goes in the top byte and the low 24 bits are all set, so the rectangle is
        // white at fading opacity, spanning from the origin to the two window sizes.
        guiGraphics.m_280509_(0, 0, event.getWindow().m_85445_(), event.getWindow().m_85446_(), alpha << 24 | 0x00FFFFFF);
    }

    private static void applyPendingSnaps() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without f_91073_, all pending snaps are dropped instead of being kept until one exists.
        if (minecraft.f_91073_ == null) {
            PENDING_SNAPS.clear();
            return;
        }

        Iterator<Map.Entry<Integer, PendingSnap>> iterator = PENDING_SNAPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, PendingSnap> entry = iterator.next();
            PendingSnap pending = entry.getValue();
            // The snap is applied before the count is checked, so the entry's last tick still
            // moves the entity.
            snapNow(minecraft, pending.snap());
            if (pending.ticksRemaining() <= 1) {
                iterator.remove();
            } else {
                // The records are immutable, so a new PendingSnap with one fewer tick replaces the
                // entry through the iterator.
                entry.setValue(new PendingSnap(pending.snap(), pending.ticksRemaining() - 1));
            }
        }
    }

    private static void snapNow(Minecraft minecraft, Snap snap) {
        Entity entity = minecraft.f_91073_.m_6815_(snap.entityId());
        // A missing entity is skipped for this pass, but its entry still counts down and expires.
        if (entity == null) {
            return;
        }

        entity.m_6453_(snap.x(), snap.y(), snap.z(), snap.yaw(), snap.pitch(), 0, true);
        entity.m_19890_(snap.x(), snap.y(), snap.z(), snap.yaw(), snap.pitch());
        entity.m_20343_(snap.x(), snap.y(), snap.z());
        // The extra coordinate and angle fields are overwritten as well, so no stored copy of the
        // old location or rotation is left on the entity.
        entity.f_19854_ = snap.x();
        entity.f_19855_ = snap.y();
        entity.f_19856_ = snap.z();
        entity.f_19790_ = snap.x();
        entity.f_19791_ = snap.y();
        entity.f_19792_ = snap.z();
        entity.f_19859_ = snap.yaw();
        entity.f_19860_ = snap.pitch();
        entity.m_5616_(snap.yaw());
        entity.m_5618_(snap.yaw());
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = false;
        entity.m_146867_();

        if (entity instanceof LivingEntity living) {
            living.m_6453_(snap.x(), snap.y(), snap.z(), snap.yaw(), snap.pitch(), 0, true);
            living.m_6541_(snap.yaw(), 0);
            living.f_20919_ = 0;
            living.f_20916_ = 0;
            living.f_20917_ = 0;
            // A value from m_21223_ at or below zero is raised to 1.
            if (living.m_21223_() <= 0.0F) {
                living.m_21153_(1.0F);
            }
            living.f_20885_ = snap.yaw();
            living.f_20886_ = snap.yaw();
            living.f_20883_ = snap.yaw();
            living.f_20884_ = snap.yaw();
        }
    }

    private record Snap(int entityId, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * ticksRemaining counts the passes still due, including the current one.
     */
    private record PendingSnap(Snap snap, int ticksRemaining) {
    }
}
