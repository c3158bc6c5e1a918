package com.evtenor.mechamarurevivalcompat;

import cursedfate.network.CursedfateModVariables;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import standin.Host;

/**
 * Test support: one game started by the stand-in host on a world folder, driven as players drive
 * it. Stop it with close().
 */
public final class Game implements AutoCloseable {
    public final MinecraftServer server;

    public Game(Path world) {
        server = Host.start(world);
    }

    /** Logs a player in; with the technique, the player is a Puppet Manipulation user with cursed energy to spare. */
    public ServerPlayer login(String name, boolean puppetTechnique) {
        ServerPlayer player = server.login(name);
        if (puppetTechnique) {
            CursedfateModVariables.PlayerVariables vars = vars(player);
            vars.Technique = PuppetTechniqueAccess.PUPPET_TECHNIQUE;
            vars.CursedEnegry = 1000.0D;
            vars.CursedEnegryMax = 1000.0D;
        }
        return player;
    }

    public static CursedfateModVariables.PlayerVariables vars(ServerPlayer player) {
        return player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Puts a stone floor block at pos, so it can be clicked. */
    public BlockPos floor(ServerPlayer player, BlockPos pos) {
        player.m_284548_().m_7731_(pos, Blocks.STANDIN_STONE.m_49966_(), 3);
        return pos;
    }

    /** The player holds the stack in the main hand and right-clicks the top of the block at pos. */
    public static InteractionResult useOnTop(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return player.f_8941_.standinUseItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /** What the player was told (chat and action bar), as text. */
    public static List<String> told(ServerPlayer player) {
        return player.standinMessages.stream().map(Component::getString).toList();
    }

    @Override
    public void close() {
        server.stop();
    }
}
