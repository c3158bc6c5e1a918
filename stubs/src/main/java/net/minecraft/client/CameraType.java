// Stand-in for net.minecraft.client.CameraType (the mod's build host): first/third person camera.
package net.minecraft.client;

public class CameraType {
}
