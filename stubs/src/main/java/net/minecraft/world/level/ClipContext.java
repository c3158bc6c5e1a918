// Stand-in for net.minecraft.world.level.ClipContext (the mod's build host): a ray from one point to another, and which blocks and fluids stop it.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    /** Which block shape stops the ray (both are the block's shape here). */
    public enum Block {
        COLLIDER, OUTLINE
    }

    /** Whether fluid blocks stop the ray. */
    public enum Fluid {
        /**
         * Minecraft adds SOURCE_ONLY and WATER; this stub lacks them.
         */
        NONE, ANY
    }

    public final Vec3 standinFrom;
    public final Vec3 standinTo;
    public final Block standinBlock;
    public final Fluid standinFluid;
    @Nullable
    public final Entity standinEntity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.standinFrom = from;
        this.standinTo = to;
        this.standinBlock = block;
        this.standinFluid = fluid;
        this.standinEntity = entity;
    }
}
