// Stand-in for net.minecraft.world.level.block.Blocks (the mod's build host): the built-in blocks the mod names.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.Tags;

public class Blocks {
    /** Air: what a level holds wherever nothing was set. */
    public static final Block f_50016_ = make("air", true, true, false);
    /** Water. */
    public static final Block f_49990_ = make("water", false, true, true);
    /** Stand-in: a plain full solid block for worlds built by tests and runs. */
    public static final Block STANDIN_STONE = make("stone", false, false, false);
    /** Fire. */
    public static final Block f_50083_ = make("fire", false, true, false);
    /** Stand-in: an ore block (ores, pickaxe-mineable) with an item of its own. */
    public static final Block STANDIN_IRON_ORE = make("iron_ore", false, false, false);
    /** Chest, with an item that places it. */
    public static final Block f_50087_ = new ChestBlock(BlockBehaviour.Properties.m_284310_());

    static {
        STANDIN_STONE.standinTags.add(BlockTags.f_144282_);
        STANDIN_IRON_ORE.standinTags.add(BlockTags.f_144282_);
        STANDIN_IRON_ORE.standinTags.add(Tags.Blocks.ORES);
        new BlockItem(STANDIN_IRON_ORE, new Item.Properties()).standinId = new ResourceLocation("minecraft:iron_ore");
        f_50087_.standinId = new ResourceLocation("minecraft:chest");
        new BlockItem(f_50087_, new Item.Properties()).standinId = f_50087_.standinId;
    }

    private static Block make(String name, boolean air, boolean replaceable, boolean water) {
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.m_284310_();
        properties.standinAir = air;
        properties.standinReplaceable = replaceable;
        Block block = new Block(properties);
        block.standinId = new ResourceLocation("minecraft:" + name);
        if (water) block.standinFluid = FluidState.STANDIN_WATER;
        return block;
    }
}
