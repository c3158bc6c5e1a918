// Stand-in for net.minecraftforge.common.Tags (the mod's build host): Forge's shared tags the mod names.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Tags {
    public static class Blocks {
        public static final TagKey<net.minecraft.world.level.block.Block> ORES = new TagKey<>(new ResourceLocation("forge:ores"));
    }
}
