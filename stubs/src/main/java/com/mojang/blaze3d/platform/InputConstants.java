// Stand-in for com.mojang.blaze3d.platform.InputConstants (the mod's build host): key kinds (keyboard key, scancode, mouse button) and the keyboard keys held now.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    // Stand-in: keyboard keys (GLFW codes) held right now; standin.Client presses and releases them.
    public static final Set<Integer> standinHeldKeys = new HashSet<>();

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    // A key of some kind: a GLFW key code, a scancode or a mouse button number.
    public static final class Key {
        private final Type type;
        private final int value;

        /**
         * Public here, and each call makes a new object. The game hands out one cached Key per
         * type and value, so compare keys here with equals, not ==.
         */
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
}
