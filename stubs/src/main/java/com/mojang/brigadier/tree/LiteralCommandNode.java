// Stand-in for com.mojang.brigadier.tree.LiteralCommandNode (the mod's build host): a fixed word of a command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        // Brigadier compares characters directly; here a literal with a character like ':' never
        // matches.
        String word = reader.readUnquotedString();
        if (!word.equals(literal)) {
            throw new CommandSyntaxException("Expected '" + literal + "'");
        }
        return null;
    }
}
