// Stand-in for net.minecraft.client.MouseHandler (the mod's build host): whether the game holds the mouse (no real cursor).
package net.minecraft.client;

public class MouseHandler {
    private boolean grabbed;

    // isMouseGrabbed
    public boolean m_91600_() {
        return grabbed;
    }

    // grabMouse
    public void m_91601_() {
        // Only a flag here; Minecraft's also captures the window cursor.
        grabbed = true;
    }

    // releaseMouse
    public void m_91602_() {
        grabbed = false;
    }
}
