// Stand-in for net.minecraft.world.level.block.Mirror (the mod's build host): mirroring a structure.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that mirrors a facing: LEFT_RIGHT flips north/south, FRONT_BACK flips west/east. */
    public Rotation m_54846_(Direction direction) {
        boolean flipped = switch (this) {
            case NONE -> false;
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH;
            case FRONT_BACK -> direction == Direction.WEST || direction == Direction.EAST;
        };
        return flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
