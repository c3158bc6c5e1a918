// Stand-in for net.minecraft.client.particle.Particle (the mod's build host): a client particle with a position box and a removed flag; draws nothing.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;

public class Particle {
    // half the side of a particle's box (0.2 blocks wide)
    private static final double HALF_SIZE = 0.1D;

    protected final ClientLevel level;
    private AABB box;
    private boolean removed;

    public Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.box = new AABB(x - HALF_SIZE, y, z - HALF_SIZE, x + HALF_SIZE, y + 2 * HALF_SIZE, z + HALF_SIZE);
    }

    // remove
    public void m_107274_() {
        removed = true;
    }

    // isAlive
    public boolean m_107276_() {
        return !removed;
    }

    // getBoundingBox
    public AABB m_107277_() {
        return box;
    }

    protected void standinSetBox(AABB box) {
        this.box = box;
    }

    // getRenderType
    public ParticleRenderType m_7556_() {
        // The value is fixed here. Minecraft's Particle leaves it to each subclass.
        return ParticleRenderType.STANDIN_DEFAULT;
    }
}
