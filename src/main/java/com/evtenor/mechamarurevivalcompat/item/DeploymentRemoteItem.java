/*
 * Routes a player's right clicks to PuppetDeploymentManager: sneaking binds the held stack to the
 * player, and otherwise a deployment is requested at a target. Clicking a block derives the
 * landing from the clicked position and face, while using the item in the air asks the manager for
 * a look-based target. Work happens only for a ServerPlayer; on the other side the methods just
 * return a result with no side effects. Bound state is read back from the stack for the foil
 * effect and the tooltip.
 */
package com.evtenor.mechamarurevivalcompat.item;

import com.evtenor.mechamarurevivalcompat.puppet.PuppetDeploymentManager;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class DeploymentRemoteItem extends Item {
    public DeploymentRemoteItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // With no player, or when m_5776_ is true, nothing is done; m_19078_ receives that same
        // flag to choose the result.
        if (context.m_43723_() == null || context.m_43725_().m_5776_()) {
            return InteractionResult.m_19078_(context.m_43725_().m_5776_());
        }
        if (context.m_43723_() instanceof ServerPlayer player) {
            // Sneaking binds instead of deploying, as on an air use.
            if (player.m_6144_()) {
                PuppetDeploymentManager.bindRemote(player, context.m_43722_());
                return InteractionResult.CONSUME;
            }
            // The landing comes from the clicked position and the face that was hit; request
            // reports success as a boolean, which maps to CONSUME or FAIL.
            var landing = PuppetDeploymentManager.landingFromBlockFace(player.m_284548_(), context.m_8083_(), context.m_43719_());
            return PuppetDeploymentManager.request(player, context.m_43722_(), landing)
                    ? InteractionResult.CONSUME
                    : InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        var stack = player.m_21120_(hand);
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            player.m_20183_();
            // Unlike the block-click path, this path ignores request's return value and returns
            // the same holder whatever the outcome.
            if (player.m_6144_()) {
                PuppetDeploymentManager.bindRemote(serverPlayer, stack);
            } else {
                var target = PuppetDeploymentManager.lookDeploymentTarget(serverPlayer);
                PuppetDeploymentManager.request(serverPlayer, stack, target);
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public boolean m_5812_(net.minecraft.world.item.ItemStack stack) {
        // A bound remote shows the foil effect whatever the base Item would decide.
        return PuppetDeploymentManager.isBound(stack) || super.m_5812_(stack);
    }

    @Override
    public void m_7373_(net.minecraft.world.item.ItemStack stack, @Nullable Level level, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag isAdvanced) {
        // A blank owner name marks the stack as unbound and selects the binding hint; otherwise
        // the owner's name is shown along with a usage hint.
        var owner = PuppetDeploymentManager.boundOwnerName(stack);
        if (owner.isBlank()) {
            tooltip.add(Component.m_237115_("tooltip.mechamaru_additions.deployment_remote").m_130940_(net.minecraft.ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Shift-right-click to bind it to yourself.").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.m_237113_("Bound to " + owner + ".").m_130940_(net.minecraft.ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Right-click a block to request deployment there.").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }
}
