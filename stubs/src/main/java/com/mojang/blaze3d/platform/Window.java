// Stand-in for com.mojang.blaze3d.platform.Window (the mod's build host): the game window's size, GUI scale and handle (no real window opens).
package com.mojang.blaze3d.platform;

public class Window {
    // A non-zero handle, so GLFW calls pass LWJGL's null check; GLFW is never initialised, so they answer "released"/0.
    public static final long STANDIN_HANDLE = 1L;

    public int standinWidth = 854;
    public int standinHeight = 480;
    public double standinGuiScale = 2.0D;

    // getWindow (the GLFW handle)
    public long m_85439_() {
        return STANDIN_HANDLE;
    }

    // getGuiScaledWidth / getGuiScaledHeight: the size in GUI units, rounded up
    public int m_85445_() {
        // Computed on every call, so a new standinGuiScale applies at once; the game caches it
        // when the scale is set. For example, 854 / 2 = 427, and 854 / 3 = 284.67, which rounds up
        // to 285.
        int w = (int) (standinWidth / standinGuiScale);
        return standinWidth / standinGuiScale > w ? w + 1 : w;
    }

    public int m_85446_() {
        int h = (int) (standinHeight / standinGuiScale);
        return standinHeight / standinGuiScale > h ? h + 1 : h;
    }
}
