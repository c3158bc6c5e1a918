// Stand-in for net.minecraft.world.level.block.BaseEntityBlock (the mod's build host): base of blocks with a block entity.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties properties) {
        super(properties);
    }
}
