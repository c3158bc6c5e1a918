/*
 * Ties each placement of the tiny camera block item to MechamaruCameraManager. For a ServerPlayer,
 * placement is first checked with canPlaceCamera, then normal block placement runs, then the
 * camera is registered and the returned id and the player's m_20148_ value are written into the
 * placed block entity. If registration yields a blank id, the block is removed and, for players
 * without the f_35937_ ability flag, the item is refunded. Using the item in the air opens the
 * camera manager for the player instead of placing anything.
 */
package com.evtenor.mechamarurevivalcompat.item;

import com.evtenor.mechamarurevivalcompat.block.entity.TinyMechamaruCameraBlockEntity;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class TinyMechamaruCameraItem extends BlockItem {
    public TinyMechamaruCameraItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        Player player = context.m_43723_();
        // With no player there is no owner to register, so placement falls back to plain block
        // placement with no camera bookkeeping.
        if (player == null) {
            return super.m_40576_(context);
        }

        Level level = context.m_43725_();
        // The limit check runs before super places anything, so a refused camera leaves the world
        // and the stack unchanged.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer
                && !MechamaruCameraManager.canPlaceCamera(serverPlayer)) {
            return InteractionResult.FAIL;
        }

        InteractionResult result = super.m_40576_(context);
        if (!level.m_5776_() && result.m_19077_() && player instanceof ServerPlayer serverPlayer) {
            BlockPos pos = context.m_8083_();
            String cameraId = MechamaruCameraManager.addPlacedCamera(serverPlayer, pos);
            // A blank id is the manager's failure signal; the cleanup below runs after the block
            // already exists, and FAIL is returned even though super reported success.
            if (cameraId.isBlank()) {
                // Registration failed: undo the placement and give the item back
                level.m_7471_(pos, false);
                if (!serverPlayer.m_150110_().f_35937_) {
                    var refund = new net.minecraft.world.item.ItemStack(this);
                    if (!serverPlayer.m_150109_().m_36054_(refund)) {
                        serverPlayer.m_36176_(refund, false);
                    }
                }
                return InteractionResult.FAIL;
            }

            BlockEntity blockEntity = level.m_7702_(pos);
            // The id is written only if the block entity at pos has the expected type; otherwise
            // the camera stays registered with the manager but the block carries no data.
            if (blockEntity instanceof TinyMechamaruCameraBlockEntity camera) {
                camera.setCameraData(serverPlayer.m_20148_(), cameraId);
            }
        }

        return result;
    }

    @Override
    public InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        var stack = player.m_21120_(hand);
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            MechamaruCameraManager.open(serverPlayer);
        }
        // The stack is returned as is; only the ServerPlayer side opens the manager.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(net.minecraft.world.item.ItemStack stack, @Nullable Level level, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag isAdvanced) {
        tooltip.add(Component.m_237115_("tooltip.mechamaru_additions.tiny_mechamaru_camera").m_130940_(net.minecraft.ChatFormatting.GRAY));
    }
}
