// Stand-in for net.minecraft.world.level.block.state.BlockState (the mod's build host): one block with one value per property; states are shared, so == works.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /** is(tag). */
    public boolean m_204336_(TagKey<Block> tag) {
        return owner.standinTags.contains(tag);
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.standinValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, value);
        return owner.standinStateDefinition().byValues.get(wanted);
    }

    public FluidState m_60819_() {
        // The fluid comes from the block alone, so all states of a block share it, whereas in the
        // game the block may give each state its own fluid.
        return owner.standinFluid();
    }

    /** canSurvive: asks the block. */
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    /** isFaceSturdy: the block's shape covers the whole face on that side. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction direction) {
        // The stub takes the block's getShape with a null context, whereas the game checks the
        // support shape, which by default follows the collision shape.
        VoxelShape shape = owner.m_5940_(this, level, pos, null);
        return shape != null && shape.standinCoversFace(direction);
    }

    /** rotate: asks the block. */
    public BlockState m_60717_(Rotation rotation) {
        return owner.m_6843_(this, rotation);
    }

    // isAir
    public boolean m_60795_() {
        return standinIsAir();
    }

    public boolean standinIsAir() {
        return owner.standinProperties().standinAir;
    }

    /** Air and fluids may be replaced by a placed block. */
    public boolean standinReplaceable() {
        return owner.standinProperties().standinReplaceable;
    }

    public boolean standinHasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public BlockEntity standinNewBlockEntity(BlockPos pos) {
        return owner instanceof EntityBlock entityBlock ? entityBlock.m_142194_(pos, this) : null;
    }

    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}
