/*
 * Server-to-client status update carrying an energy value, two booleans, a lockout count and an
 * active flag, which the client handles under the key scout_energy.
 */
package com.evtenor.mechamarurevivalcompat.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class ScoutEnergyPacket {
    private final int energy;
    private final boolean flight;
    private final boolean cloak;
    private final int lockout;
    private final boolean active;

    public ScoutEnergyPacket(int energy, boolean flight, boolean cloak, int lockout) {
        // The four-argument form always sends active as true.
        this(energy, flight, cloak, lockout, true);
    }

    public ScoutEnergyPacket(int energy, boolean flight, boolean cloak, int lockout, boolean active) {
        // Energy is clamped to 0..100: 150 becomes 100 and -5 becomes 0. decode also goes through
        // this constructor, so the clamp applies again on the receiving side.
        this.energy = Math.max(0, Math.min(100, energy));
        this.flight = flight;
        this.cloak = cloak;
        // Lockout has only a lower bound: -3 becomes 0, and 500 stays 500.
        this.lockout = Math.max(0, lockout);
        this.active = active;
    }

    public static void encode(ScoutEnergyPacket msg, FriendlyByteBuf buf) {
        // Wire order is energy, flight, cloak, lockout, active; decode reads the two ints back
        // with its matching call at the same positions.
        buf.m_130130_(msg.energy);
        buf.writeBoolean(msg.flight);
        buf.writeBoolean(msg.cloak);
        buf.m_130130_(msg.lockout);
        buf.writeBoolean(msg.active);
    }

    public static ScoutEnergyPacket decode(FriendlyByteBuf buf) {
        return new ScoutEnergyPacket(buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(ScoutEnergyPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("scout_energy", msg.energy, msg.flight, msg.cloak, msg.lockout, msg.active));
        ctx.get().setPacketHandled(true);
    }
}
