/*
 * Binds one PuppetVariant to an item that, when used on an UltimateMechamaruEntity, asks
 * PuppetVariantManager.applyUpgrade to change that puppet. Only a successful upgrade uses up one
 * item (unless the player's f_35937_ ability flag is set) and plays three layered sounds at the
 * puppet; a refused upgrade returns FAIL and keeps the item.
 */
package com.evtenor.mechamarurevivalcompat.item;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.entity.UltimateMechamaruEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.Level;

public class PuppetUpgradeItem extends Item {
    /**
     * Fixed at construction; it drives both the upgrade that is applied and the tooltip
     * translation key.
     */
    private final PuppetVariant variant;

    public PuppetUpgradeItem(PuppetVariant variant, Properties properties) {
        super(properties);
        this.variant = variant;
    }

    @Override
    public InteractionResult m_6880_(net.minecraft.world.item.ItemStack itemstack, Player player, LivingEntity interactionTarget, InteractionHand usedHand) {
        if (!(interactionTarget instanceof UltimateMechamaruEntity puppet)) {
            return InteractionResult.PASS;
        }
        // The m_5776_ side reports SUCCESS immediately; whether the upgrade applies is decided
        // only on the ServerPlayer path.
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        if (!PuppetVariantManager.applyUpgrade(serverPlayer, puppet, variant)) {
            return InteractionResult.FAIL;
        }
        // The item is consumed only after applyUpgrade succeeds, so a rejected upgrade never costs
        // an item here.
        if (!serverPlayer.m_150110_().f_35937_) {
            itemstack.m_41774_(1);
        }
        BlockPos pos = puppet.m_20183_();
        Level level = serverPlayer.m_9236_();
        level.m_5594_(null, pos, SoundEvents.f_12471_, SoundSource.PLAYERS, 0.9F, 1.35F);
        level.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.PLAYERS, 0.75F, 1.85F);
        level.m_5594_(null, pos, SoundEvents.f_12009_, SoundSource.PLAYERS, 0.55F, 1.2F);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(net.minecraft.world.item.ItemStack stack, @Nullable Level level, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag isAdvanced) {
        // For example, a variant whose id() returns drill gives
        // tooltip.mechamaru_additions.drill_puppet_upgrade.
        tooltip.add(Component.m_237115_("tooltip.mechamaru_additions." + variant.id() + "_puppet_upgrade").m_130940_(net.minecraft.ChatFormatting.GRAY));
    }
}
