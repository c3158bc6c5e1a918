// Stand-in for net.minecraft.commands.arguments.EntityArgument (the mod's build host): an argument naming an online player; the parsed value is the name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    // player
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    // getPlayer
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerPlayer player = byName(context, name);
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }

    // getEntity
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerPlayer player = byName(context, name);
        if (player == null) {
            throw new CommandSyntaxException("No entity was found");
        }
        return player;
    }

    private static ServerPlayer byName(CommandContext<CommandSourceStack> context, String name) {
        String wanted = context.getArgument(name, String.class);
        if (context.getSource().m_81377_() == null) {
            return null;
        }
        for (ServerPlayer player : context.getSource().m_81377_().m_6846_().m_11314_()) {
            if (player.m_36316_().getName().equalsIgnoreCase(wanted)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Only player names are parsed here; the game also accepts selectors such as @p.
        return reader.readWord("a player name");
    }
}
