// Stand-in for Brigadier's CommandDispatcher, for the Technique Swapper stand-in host: a tree of
// literal and string-argument nodes, walked one word at a time.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * A literal that is already registered keeps its node and gains the new children.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        Map<String, String> arguments = new HashMap<>();
        String rest = input.trim();

        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            ArgumentBuilder<S, ?> next = node.child(word, source);

            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }

            boolean greedy = next.getType() != null && next.getType().isGreedy();
            if (next.getType() != null) {
                arguments.put(next.getName(), greedy ? rest : word);
            }

            rest = greedy || space < 0 ? "" : rest.substring(space + 1).trim();
            node = next;
        }

        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }

        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
