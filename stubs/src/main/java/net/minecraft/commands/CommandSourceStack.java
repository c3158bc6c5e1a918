// Stand-in for net.minecraft.commands.CommandSourceStack (the mod's build host): who runs a command, on which server, with which permission level; takes the replies.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    // A source for a player: the player's own permission level (the highest level 0..4 it has).
    public static CommandSourceStack standinOf(ServerPlayer player) {
        int level = 0;
        for (int l = 4; l > 0; l--) {
            if (player.m_20310_(l)) {
                level = l;
                break;
            }
        }
        return new CommandSourceStack(player, player.m_20194_(), level);
    }

    // getEntity
    public Entity m_81373_() {
        return entity;
    }

    // getServer
    public MinecraftServer m_81377_() {
        return server;
    }

    // hasPermission
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    // getPlayerOrException
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    // sendSuccess: the text goes to the source (a player's chat, else standard output).
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; when it is true the game also tells operators.
        tell(message.get());
    }

    // sendFailure
    public void m_81352_(Component message) {
        // The game shows failure text in red; here it arrives unstyled.
        tell(message);
    }

    private void tell(Component message) {
        if (entity instanceof Player player) {
            player.m_213846_(message);
        } else {
            System.out.println(message.getString());
        }
    }
}
