// Stand-in for net.minecraft.network.chat.Component (the mod's build host): chat/tooltip text, literal or translatable.
package net.minecraft.network.chat;

public interface Component {
    /** literal(text) */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null);
    }

    /** translatable(key): kept as the key; no language is loaded, so getString() gives the key. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key);
    }

    /** The plain text (a translatable one gives its key). */
    String getString();
}
