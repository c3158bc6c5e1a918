package com.evtenor.mechamarurevivalcompat.example;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Host;

/**
 * The start: boots the stand-in host with the mod on the world folder run/world, logs in Dev (the
 * world's owner), runs the command given as arguments as Dev, prints what Dev was told, and stops.
 */
public final class RunCommand {
    public static void main(String[] args) {
        MinecraftServer server = Host.start(Path.of("run", "world"));
        ServerPlayer player = server.login("Dev");
        // Cleared so only the replies to this one command are printed, not anything said at login.
        player.standinMessages.clear();
        server.runCommand(player, String.join(" ", args));
        for (Component message : player.standinMessages) {
            System.out.println(message.getString());
        }
        server.stop();
    }
}
