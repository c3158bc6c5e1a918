// Stand-in for net.minecraft.network.chat.MutableComponent (the mod's build host): a Component whose formatting can be added.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MutableComponent implements Component {
    private final String text; // literal text, or null
    private final String key;  // translation key, or null
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    /** withStyle(formatting): adds the formatting to this component and returns it. */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        formats.add(formatting);
        return this;
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    public List<ChatFormatting> getFormats() {
        return Collections.unmodifiableList(formats);
    }

    @Override
    public String getString() {
        return text != null ? text : key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
                && c.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, formats);
    }

    @Override
    public String toString() {
        return key != null ? "translation{key='" + key + "'}" : "literal{" + text + "}";
    }
}
