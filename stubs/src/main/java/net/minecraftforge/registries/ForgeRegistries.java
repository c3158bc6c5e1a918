// Stand-in for net.minecraftforge.registries.ForgeRegistries (the mod's build host): the game registries mods register into.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("block");
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("item");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>("mob_effect");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>("entity_type");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>("block_entity_type");

    // The order standin.ModLoading fills them in: blocks before the items and block entity types that use them.
    public static final List<IForgeRegistry<?>> STANDIN_ORDER = List.of(BLOCKS, ITEMS, MOB_EFFECTS, ENTITY_TYPES, BLOCK_ENTITY_TYPES);
}
