// Stand-in for com.mojang.blaze3d.platform.Window (the mod's build host): the game window: size, GUI scale, handle.
package com.mojang.blaze3d.platform;

public class Window {
}
