// Stand-in for Brigadier's CommandSyntaxException, for the Technique Swapper stand-in host.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
