// Stand-in for net.minecraft.world.level.LevelReader (the mod's build host): a readable world.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    /** isClientSide. */
    boolean m_5776_();
}
