// Stand-in for com.mojang.blaze3d.platform.InputConstants (the mod's build host): key and mouse codes (GLFW's numbers), key kinds, and the keys held now.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    public static final int PRESS = 1;
    public static final int RELEASE = 0;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    // Stand-in: keyboard keys (GLFW codes) held right now; standin.Client presses and releases them.
    public static final Set<Integer> standinHeldKeys = new HashSet<>();

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    // A key of some kind: a GLFW key code, a scancode or a mouse button number.
    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        // getType
        public Type m_84868_() {
            return type;
        }

        // getValue
        public int m_84873_() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }

    // isKeyDown(window, key): from the held set (no real keyboard is read).
    public static boolean m_84830_(long window, int key) {
        return standinHeldKeys.contains(key);
    }
}
