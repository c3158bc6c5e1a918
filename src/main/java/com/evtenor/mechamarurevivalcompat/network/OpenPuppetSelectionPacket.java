/*
 * Sends the list of puppets shown on a selection screen, as an entry count followed by twenty
 * fields per entry. On receipt it rebuilds the list and passes it to ClientPacketDispatch under
 * "open_puppet_selection" on the main thread.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.puppet.PuppetSelectionEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class OpenPuppetSelectionPacket {
    private final List<PuppetSelectionEntry> entries;

    public OpenPuppetSelectionPacket(List<PuppetSelectionEntry> entries) {
        // List.copyOf takes an unmodifiable snapshot and throws on a null list or a null element.
        this.entries = List.copyOf(entries);
    }

    /**
     * Position and distance are doubles, while angles and health are floats. Changing a type on
     * one side only would shift every later field by the size difference.
     */
    public static void encode(OpenPuppetSelectionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entries.size());
        for (PuppetSelectionEntry entry : msg.entries) {
            buf.m_130070_(entry.uuid());
            buf.m_130070_(entry.name());
            buf.m_130070_(entry.dimension());
            buf.writeDouble(entry.x());
            buf.writeDouble(entry.y());
            buf.writeDouble(entry.z());
            buf.writeFloat(entry.yaw());
            buf.writeFloat(entry.pitch());
            buf.writeDouble(entry.distance());
            buf.writeFloat(entry.health());
            buf.writeFloat(entry.maxHealth());
            buf.m_130130_(entry.foodLevel());
            // Four booleans in a row — selected, loaded, destroyed, capsuled. Swapping two of them
            // in either encode or decode would still decode without error but mislabel the flags.
            buf.writeBoolean(entry.selected());
            buf.writeBoolean(entry.loaded());
            buf.writeBoolean(entry.destroyed());
            buf.writeBoolean(entry.capsuled());
            // capsuleHolder is written for every entry, not only when capsuled is true.
            buf.m_130070_(entry.capsuleHolder());
            buf.writeLong(entry.lastSeenTicks());
            buf.m_130070_(entry.variant());
            buf.m_130070_(entry.deathCause());
        }
    }

    public static OpenPuppetSelectionPacket decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<PuppetSelectionEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The constructor arguments are evaluated left to right, so this list must match the
            // encode order field for field.
            entries.add(new PuppetSelectionEntry(
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readDouble(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.m_130242_(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130277_(),
                    buf.readLong(),
                    buf.m_130277_(),
                    buf.m_130277_()
            ));
        }
        return new OpenPuppetSelectionPacket(entries);
    }

    public static void handle(OpenPuppetSelectionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("open_puppet_selection", msg.entries));
        ctx.get().setPacketHandled(true);
    }
}
