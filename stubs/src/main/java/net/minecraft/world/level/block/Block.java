// Stand-in for net.minecraft.world.level.block.Block (the mod's build host): a block with its state definition and default state.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.Tags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    /** The item that places this block; set by BlockItem. */
    public Item standinItem;
    /** Id of a built-in block (set by Blocks); registered blocks are looked up in the block registry. */
    public ResourceLocation standinId;
    /** The block tags this block is in. */
    public final Set<TagKey<Block>> standinTags = new HashSet<>();
    protected FluidState standinFluid = FluidState.STANDIN_EMPTY;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.standinCreate(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** Sizes in sixteenths of a block. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    /** getStateForPlacement: null refuses the placement. */
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** playerWillDestroy: runs before a player breaks the block. */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    /**
     * dropResources with the tool: the block's item where it stood; an ore drops one more per
     * Fortune level of the tool (the stand-in's loot rule).
     */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        Block block = state.m_60734_();
        if (level.m_5776_() || block.m_5456_() == null) return;
        int count = 1 + (state.m_204336_(Tags.Blocks.ORES) ? EnchantmentHelper.m_44831_(tool).getOrDefault(Enchantments.f_44987_, 0) : 0);
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, new ItemStack(block, count)));
    }

    @Override
    public Item m_5456_() {
        // Null for a block no BlockItem named; Minecraft gives the air item instead.
        return standinItem;
    }

    public StateDefinition<Block, BlockState> standinStateDefinition() {
        return f_49792_;
    }

    public FluidState standinFluid() {
        return standinFluid;
    }

    /** The registry id, or null for an unregistered block. */
    public ResourceLocation standinKey() {
        return standinId != null ? standinId : ForgeRegistries.BLOCKS.getKey(this);
    }

    @Override
    public String toString() {
        ResourceLocation key = standinKey();
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
