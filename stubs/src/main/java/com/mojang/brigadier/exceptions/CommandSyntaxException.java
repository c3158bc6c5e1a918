// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (the mod's build host): a command that cannot run, with the text to show.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier has no String-only constructor.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
