// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (the mod's build host): one box in block units (0..1), or empty.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/**
 * Unlike Minecraft's VoxelShape, which is abstract and can join many boxes, this stub has a public
 * constructor and holds a single box.
 */
public class VoxelShape {
    private static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);
    private static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1);

    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public static VoxelShape standinEmpty() {
        return EMPTY;
    }

    public static VoxelShape standinFullCube() {
        return FULL;
    }

    public boolean standinIsEmpty() {
        return maxX <= minX || maxY <= minY || maxZ <= minZ;
    }

    /** True when the box reaches the block's side toward direction and fills that whole side. */
    public boolean standinCoversFace(Direction direction) {
        if (standinIsEmpty()) return false;
        boolean fullX = minX <= 0 && maxX >= 1;
        boolean fullY = minY <= 0 && maxY >= 1;
        boolean fullZ = minZ <= 0 && maxZ >= 1;
        return switch (direction) {
            case DOWN -> minY <= 0 && fullX && fullZ;
            case UP -> maxY >= 1 && fullX && fullZ;
            case NORTH -> minZ <= 0 && fullX && fullY;
            case SOUTH -> maxZ >= 1 && fullX && fullY;
            case WEST -> minX <= 0 && fullY && fullZ;
            case EAST -> maxX >= 1 && fullY && fullZ;
        };
    }

    @Override
    public String toString() {
        return "VoxelShape[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
