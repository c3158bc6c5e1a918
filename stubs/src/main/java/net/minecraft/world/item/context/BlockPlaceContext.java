// Stand-in for net.minecraft.world.item.context.BlockPlaceContext (the mod's build host): a use-on that places a block; its position is where the block goes.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    /** A replaceable clicked block (air, water) is replaced; otherwise the block goes next to the clicked face. */
    public BlockPlaceContext(UseOnContext context) {
        super(context);
        BlockPos clicked = context.m_8083_();
        this.placePos = context.m_43725_().m_8055_(clicked).standinReplaceable()
                ? clicked : clicked.m_121945_(context.m_43719_());
    }

    /** getClickedPos: where the block will be placed. */
    @Override
    public BlockPos m_8083_() {
        return placePos;
    }
}
