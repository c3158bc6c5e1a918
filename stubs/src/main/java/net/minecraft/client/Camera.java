// Stand-in for net.minecraft.client.Camera (the mod's build host): where the view is rendered from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);

    // getPosition
    public Vec3 m_90583_() {
        // Stays wherever standinSetPosition put it, unlike Minecraft's camera, which follows the
        // camera entity each frame.
        return position;
    }

    public void standinSetPosition(Vec3 position) {
        this.position = position;
    }
}
