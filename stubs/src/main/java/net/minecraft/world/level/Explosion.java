// Stand-in for net.minecraft.world.level.Explosion (the mod's build host): where an explosion is and the blocks it will break (a list listeners may change).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    public final Level standinLevel;
    @Nullable
    public final Entity standinSource;
    public final double standinX, standinY, standinZ;
    public final float standinRadius;
    public final boolean standinFire;
    public final Level.ExplosionInteraction standinInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius,
                     boolean fire, Level.ExplosionInteraction interaction) {
        this.standinLevel = level;
        this.standinSource = source;
        this.standinX = x;
        this.standinY = y;
        this.standinZ = z;
        this.standinRadius = radius;
        this.standinFire = fire;
        this.standinInteraction = interaction;
    }

    /** Forge's getPosition. */
    public Vec3 getPosition() {
        return new Vec3(standinX, standinY, standinZ);
    }

    /** getToBlow: the blocks the explosion will break. */
    public List<BlockPos> m_46078_() {
        // Stays empty unless a caller fills it; Minecraft fills it in explode.
        return toBlow;
    }
}
