// Stand-in for net.minecraft.client.gui.components.EditBox (the mod's build host): a one-line text field with a cursor, a maximum length and a filter; takes typed characters and editing keys while focused (Enter is left to the screen).
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // setValue: refused when the filter rejects it; cut to the maximum length; the cursor goes to the end
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    // getValue
    public String m_94155_() {
        return value;
    }

    // setMaxLength: a longer value is cut
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
        }
    }

    // setFilter: a new value (set or typed) must pass it
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    // Stand-in: the cursor position (characters before it).
    public int standinCursor() {
        return cursor;
    }

    // Inserts text at the cursor as far as the maximum length allows, if the result passes the filter.
    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += text.length();
    }

    // Deletes the character before (-1) or after (+1) the cursor, if the result passes the filter.
    private void delete(int direction) {
        int from = direction < 0 ? cursor - 1 : cursor;
        if (from < 0 || from >= value.length()) return;
        String next = value.substring(0, from) + value.substring(from + 1);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!m_93696_()) return false;
        // Control characters and the formatting sign are not text.
        if (c < 32 || c == 127 || c == '\u00a7') return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        // Modifiers are ignored here; Minecraft's box also handles ctrl for select-all, copy, cut,
        // paste and word deletion.
        switch (keyCode) {
            case 259 -> delete(-1); // backspace
            case 261 -> delete(1); // delete
            case 263 -> cursor = Math.max(0, cursor - 1); // left
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // right
            case 268 -> cursor = 0; // home
            case 269 -> cursor = value.length(); // end
            default -> {
                return false;
            }
        }
        return true;
    }

    // A click inside takes the click (the screen then focuses the box) and puts the cursor under the mouse.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Measured from the left edge plus 4; Minecraft's also adds its scroll offset and drops
        // the 4 when unbordered.
        String before = font.m_92834_(value, (int) mouseX - x - 4);
        cursor = before.length();
        return true;
    }
}
