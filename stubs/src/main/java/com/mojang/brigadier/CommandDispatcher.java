// Stand-in for com.mojang.brigadier.CommandDispatcher (the mod's build host): holds the command tree, parses a command line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    // Parses the whole line (tokens separated by single spaces) down the tree, skipping nodes the
    // source may not use, and runs the command of the node where the line ends.
    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> match = parse(root, input, 0, source, new LinkedHashMap<>(), failure);
        if (match == null) {
            String message = failure.message != null ? failure.message : "Unknown or incomplete command";
            throw new CommandSyntaxException(message + ": " + input);
        }
        // Redirects and forks are not supported, unlike Brigadier.
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    private Match<S> parse(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments, Failure failure) {
        if (cursor >= input.length()) {
            return node != root && node.getCommand() != null ? new Match<>(node, arguments) : null;
        }
        // Falls back to argument children when a literal's branch fails, unlike Brigadier, which
        // tries only the literal the text names.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input, cursor);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                // An argument's own error is more telling than "unknown", so it is kept.
                if (child instanceof ArgumentCommandNode) {
                    failure.message = e.getMessage();
                }
                continue;
            }
            int end = reader.getCursor();
            if (end < input.length()) {
                if (input.charAt(end) != ' ' || end + 1 >= input.length()) {
                    continue;
                }
                end++;
            }
            Map<String, Object> next = arguments;
            if (child instanceof ArgumentCommandNode) {
                next = new LinkedHashMap<>(arguments);
                next.put(child.getName(), value);
            }
            Match<S> match = parse(child, input, end, source, next, failure);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    private static final class Failure {
        String message;
    }
}
