// Stand-in for com.mojang.blaze3d.platform.InputConstants (the mod's build host): key and mouse codes.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
