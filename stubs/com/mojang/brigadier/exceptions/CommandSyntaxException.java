// Stand-in for Brigadier's CommandSyntaxException: an input that does not name a runnable command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
