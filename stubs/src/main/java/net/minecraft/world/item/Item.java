// Stand-in for net.minecraft.world.item.Item (the mod's build host): an item type with its overridable use hooks and plain defaults.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final Rarity rarity;
    /** Id of a built-in item (set by Items); registered items are looked up in the item registry. */
    public ResourceLocation standinId;
    /** The item tags this item is in. */
    public final Set<TagKey<Item>> standinTags = new HashSet<>();
    /** For a tool: the blocks it is made for, and its speed on them (1 elsewhere). */
    public TagKey<Block> standinMineable;
    public float standinToolSpeed = 1.0F;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** useOn: using the item on a block. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** use: using the item in the air. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Always passes, unlike Minecraft, where using an edible item starts eating it.
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    /** interactLivingEntity. */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** isFoil: the glint; nothing is enchanted here. */
    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    /** getName: the translated description id. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(standinDescriptionId());
    }

    /** appendHoverText. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** Forge's per-stack max stack size. */
    public int getMaxStackSize(ItemStack stack) {
        return maxStackSize;
    }

    /** How the item is held while in use. */
    public UseAnim standinUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** Mining speed on a block: the tool speed on the blocks it is made for, else 1. */
    public float standinDestroySpeed(ItemStack stack, BlockState state) {
        return standinMineable != null && state.m_204336_(standinMineable) ? standinToolSpeed : 1.0F;
    }

    public Rarity standinRarity() {
        return rarity;
    }

    /** The registry id, or null for an unregistered item. */
    public ResourceLocation standinKey() {
        return standinId != null ? standinId : ForgeRegistries.ITEMS.getKey(this);
    }

    /** "item.<namespace>.<path>" from the registry id. */
    public String standinDescriptionId() {
        ResourceLocation key = standinKey();
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    @Override
    public String toString() {
        ResourceLocation key = standinKey();
        return key == null ? getClass().getSimpleName() : key.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;

        /** stacksTo. */
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        /** rarity. */
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
