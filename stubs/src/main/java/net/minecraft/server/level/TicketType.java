// Stand-in for net.minecraft.server.level.TicketType (the mod's build host): the kind of a chunk ticket and the type of its key.
package net.minecraft.server.level;

public class TicketType<T> {
    /** The ticket the mod uses, keyed by an entity id. */
    public static final TicketType<Integer> f_9448_ = new TicketType<>("entity_id");

    private final String name;

    /**
     * No comparator or timeout, unlike the real type.
     */
    public TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
