// Stand-in for com.mojang.blaze3d.platform.NativeImage (the mod's build host): an image as a plain pixel array.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
