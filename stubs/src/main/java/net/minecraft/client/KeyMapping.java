// Stand-in for net.minecraft.client.KeyMapping (the mod's build host): a named binding to one key or mouse button, with a down state that input (or a test) sets.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    // Every mapping made, so a key press can set the down state of those bound to it.
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private InputConstants.Key key;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, code);
        synchronized (ALL) {
            // Every mapping is kept, even two with the same name, unlike Minecraft, which keys its
            // mappings by name so the later one replaces the earlier.
            ALL.add(this);
        }
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    // Forge: the bound key
    public InputConstants.Key getKey() {
        return key;
    }

    // Stand-in: rebinds the mapping (a test's key setting).
    public void standinSetKey(InputConstants.Key key) {
        this.key = key;
    }

    // isDown
    public boolean m_90857_() {
        return down;
    }

    // setDown
    public void m_7249_(boolean down) {
        this.down = down;
    }

    // matches(keyCode, scanCode): a KEYSYM binding compares the key code, a SCANCODE one the scancode
    public boolean m_90832_(int keyCode, int scanCode) {
        if (key.m_84868_() == InputConstants.Type.KEYSYM) return keyCode != -1 && key.m_84873_() == keyCode;
        if (key.m_84868_() == InputConstants.Type.SCANCODE) return key.m_84873_() == scanCode;
        return false;
    }

    // matchesMouse(button)
    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    // Stand-in: sets the down state of every mapping bound to this key (what a real key press or release does).
    public static void standinSet(InputConstants.Key key, boolean down) {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) {
                if (mapping.key.equals(key)) mapping.down = down;
            }
        }
    }

    @Override
    public String toString() {
        return name + "[" + key + (down ? ", down" : "") + "]";
    }
}
