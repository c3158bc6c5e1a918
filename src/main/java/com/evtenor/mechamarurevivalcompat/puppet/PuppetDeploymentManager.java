package com.evtenor.mechamarurevivalcompat.puppet;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Remote deployment: a holder of a bound remote asks its owner to send a puppet to a landing spot.
 */
public class PuppetDeploymentManager {
    private static final String OWNER_UUID = "MechamaruDeploymentOwner";
    private static final String OWNER_NAME = "MechamaruDeploymentOwnerName";

    /**
     * A landing spot: the level and the position a puppet lands on.
     */
    public record Landing(ServerLevel level, Vec3 position) {
    }

    public PuppetDeploymentManager() {
    }

    public static boolean isBound(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(OWNER_UUID);
    }

    public static String boundOwnerName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(OWNER_NAME);
    }

    public static void bindRemote(ServerPlayer player, ItemStack stack) {
    }

    public static Landing landingFromBlockFace(ServerLevel level, BlockPos pos, Direction face) {
        return null;
    }

    public static Landing lookDeploymentTarget(ServerPlayer player) {
        return null;
    }

    public static boolean request(ServerPlayer requester, ItemStack remote, Landing landing) {
        return false;
    }

    public static void respond(ServerPlayer owner, UUID requestId, String puppetUuid, boolean denied) {
    }

    public static int acceptPrompt(CommandSourceStack source, String request) {
        return 0;
    }

    public static int denyPrompt(CommandSourceStack source, String request) {
        return 0;
    }

    public static int blockPrompt(CommandSourceStack source, String request) {
        return 0;
    }

    public static void resetDeploymentCooldowns(ServerPlayer player) {
    }
}
