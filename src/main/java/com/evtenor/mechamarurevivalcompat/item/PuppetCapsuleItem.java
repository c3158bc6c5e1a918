/*
 * Stores an UltimateMechamaruEntity in a capsule stack's data and later releases it onto a block.
 * Using the capsule on a puppet passes the entity and a fresh stack to
 * PuppetTracker.capsulePuppet, which fills that stack; the filled stack then replaces or joins the
 * held ones. Using a filled capsule on a block asks PuppetTracker.deployCapsule to spawn the
 * puppet and then hands back an empty capsule. A stack counts as filled whenever it carries a
 * Puppet compound tag, and that test drives the stack limit, foil, name and tooltip.
 */
package com.evtenor.mechamarurevivalcompat.item;

import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.entity.UltimateMechamaruEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class PuppetCapsuleItem extends Item {
    public PuppetCapsuleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6880_(net.minecraft.world.item.ItemStack itemstack, Player player, LivingEntity interactionTarget, InteractionHand usedHand) {
        if (!(interactionTarget instanceof UltimateMechamaruEntity puppet)) {
            return InteractionResult.PASS;
        }
        // The m_5776_ side answers SUCCESS before any capture check; the real outcome is decided
        // only in the ServerPlayer branch below.
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // A filled stack cannot take a second puppet; the result is still CONSUME, so the click
        // counts as handled and a status message is shown instead.
        if (isFilled(itemstack)) {
            serverPlayer.m_5661_(Component.m_237113_("Capsule already contains a Puppet."), true);
            return InteractionResult.CONSUME;
        }

        // A new single stack is filled rather than the held one, so a held stack of several empty
        // capsules gives up just one.
        net.minecraft.world.item.ItemStack filled = new net.minecraft.world.item.ItemStack(this);
        if (!PuppetTracker.capsulePuppet(serverPlayer, puppet, filled)) {
            serverPlayer.m_5661_(Component.m_237113_("That Puppet cannot be capsuled."), true);
            return InteractionResult.CONSUME;
        }

        replacePickedCapsule(serverPlayer, usedHand, itemstack, filled);
        Level level = serverPlayer.m_9236_();
        BlockPos pos = puppet.m_20183_();
        level.m_5594_(null, pos, SoundEvents.f_12011_, SoundSource.PLAYERS, 0.85F, 0.75F);
        level.m_5594_(null, pos, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.38F, 1.65F);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        net.minecraft.world.item.ItemStack stack = context.m_43722_();
        // An empty capsule used on a block does nothing and returns PASS, leaving the click to
        // normal block use.
        if (player == null || !isFilled(stack)) {
            return InteractionResult.PASS;
        }
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }

        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        // Passing through Direction means the yaw handed to deployCapsule is one of a few fixed
        // angles, not the player's exact rotation.
        float yaw = Direction.m_122364_(player.m_146908_()).m_122424_().m_122435_();
        // On failure no empty capsule is handed back, and FAIL is reported with a status message.
        if (!PuppetTracker.deployCapsule(serverPlayer, stack, serverLevel, pos, yaw)) {
            serverPlayer.m_5661_(Component.m_237113_("Capsule deployment failed."), true);
            return InteractionResult.FAIL;
        }

        // The empty capsule is handed back only after deployCapsule has succeeded.
        returnEmptyCapsule(serverPlayer, context.m_43724_(), stack);
        level.m_5594_(null, pos, SoundEvents.f_12012_, SoundSource.PLAYERS, 0.9F, 0.85F);
        level.m_5594_(null, pos, SoundEvents.f_12520_, SoundSource.PLAYERS, 0.72F, 0.6F);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) {
        // Filled capsules are limited to one per stack, so each stack holds exactly one puppet's
        // data; empty ones keep the base limit.
        return isFilled(stack) ? 1 : super.getMaxStackSize(stack);
    }

    @Override
    public boolean m_5812_(net.minecraft.world.item.ItemStack stack) {
        // A filled capsule always shows the foil effect.
        return isFilled(stack) || super.m_5812_(stack);
    }

    @Override
    public Component m_7626_(net.minecraft.world.item.ItemStack stack) {
        // The name reads the Name and OwnerName strings from the Puppet tag; a blank Name falls
        // back to stored puppet, and the owner prefix appears only when OwnerName is not blank, so
        // with both blank the result is Puppet Capsule: "stored puppet".
        if (isFilled(stack)) {
            String name = stack.m_41737_("Puppet").m_128461_("Name");
            String owner = stack.m_41737_("Puppet").m_128461_("OwnerName");
            String shownName = name.isBlank() ? "stored puppet" : name;
            if (!owner.isBlank()) {
                return Component.m_237113_("Puppet Capsule: " + owner + "'s \"" + shownName + "\"");
            }
            return Component.m_237113_("Puppet Capsule: \"" + shownName + "\"");
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(net.minecraft.world.item.ItemStack stack, @Nullable Level level, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag isAdvanced) {
        if (isFilled(stack)) {
            tooltip.add(Component.m_237113_("Right-click a block to deploy the stored Puppet.").m_130940_(net.minecraft.ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.mechamaru_additions.puppet_capsule").m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
    }

    /**
     * Tolerates null and is used by every filled-state decision in this class; the presence of the
     * Puppet compound is the only marker, and its contents are not inspected.
     */
    public static boolean isFilled(net.minecraft.world.item.ItemStack stack) {
        return stack != null && stack.m_41737_("Puppet") != null;
    }

    /**
     * Under the f_35937_ ability flag the source stack is left alone and the filled capsule is
     * added on top; otherwise a single held capsule is swapped for the filled one in the same
     * hand, and a larger stack loses one while the filled capsule goes through m_36054_, falling
     * back to m_36176_ when that returns false.
     */
    private void replacePickedCapsule(ServerPlayer player, InteractionHand hand, net.minecraft.world.item.ItemStack source, net.minecraft.world.item.ItemStack filled) {
        if (player.m_150110_().f_35937_) {
            if (!player.m_150109_().m_36054_(filled)) {
                player.m_36176_(filled, false);
            }
            return;
        }
        // Setting the hand directly avoids shrinking the last capsule to nothing first: a count of
        // 1 becomes the filled capsule, while a count of 5 drops to 4 plus a separate filled one.
        if (source.m_41613_() <= 1) {
            player.m_21008_(hand, filled);
            return;
        }
        source.m_41774_(1);
        if (!player.m_150109_().m_36054_(filled)) {
            player.m_36176_(filled, false);
        }
    }

    /**
     * Mirrors replacePickedCapsule for release: under the f_35937_ flag the same stack just loses
     * its Puppet tag and becomes empty, and otherwise a fresh empty capsule replaces a single
     * stack or is added beside a larger one reduced by one.
     */
    private void returnEmptyCapsule(ServerPlayer player, InteractionHand hand, net.minecraft.world.item.ItemStack source) {
        if (player.m_150110_().f_35937_) {
            source.m_41749_("Puppet");
            return;
        }
        net.minecraft.world.item.ItemStack empty = new net.minecraft.world.item.ItemStack(this);
        if (source.m_41613_() <= 1) {
            player.m_21008_(hand, empty);
            return;
        }
        source.m_41774_(1);
        if (!player.m_150109_().m_36054_(empty)) {
            player.m_36176_(empty, false);
        }
    }
}
