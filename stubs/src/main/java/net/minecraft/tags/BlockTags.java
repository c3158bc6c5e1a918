// Stand-in for net.minecraft.tags.BlockTags (the mod's build host): the block tags the mod names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_144282_ = new TagKey<>(new ResourceLocation("minecraft:mineable/pickaxe"));
}
