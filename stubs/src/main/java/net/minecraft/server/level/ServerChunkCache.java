// Stand-in for net.minecraft.server.level.ServerChunkCache (the mod's build host): records the chunk tickets added (every chunk is loaded anyway).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object key) {
    }

    /** Every ticket added, in order; tests read it. */
    public final List<Ticket> standinTickets = new ArrayList<>();

    /** addRegionTicket. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        // Only records the ticket; the real cache also loads chunks around pos.
        standinTickets.add(new Ticket(type, pos, radius, key));
    }
}
