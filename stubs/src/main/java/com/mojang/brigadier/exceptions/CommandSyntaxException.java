// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a line that does not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
