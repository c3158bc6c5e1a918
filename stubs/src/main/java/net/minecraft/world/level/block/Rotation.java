// Stand-in for net.minecraft.world.level.block.Rotation (the mod's build host): quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    private static final Direction[] CLOCKWISE = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** rotate: vertical directions stay as they are. */
    public Direction m_55954_(Direction direction) {
        int index = -1;
        for (int i = 0; i < CLOCKWISE.length; i++) if (CLOCKWISE[i] == direction) index = i;
        if (index < 0) return direction;
        return CLOCKWISE[(index + ordinal()) % 4];
    }
}
