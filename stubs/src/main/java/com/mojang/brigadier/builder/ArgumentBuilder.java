// Stand-in for Brigadier's ArgumentBuilder, for the Technique Swapper stand-in host. A builder is
// also the node of the command tree that it builds.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final StringArgumentType type;
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected ArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    protected abstract T getThis();

    /**
     * A literal child whose name is already taken is merged into the existing one.
     */
    public T then(ArgumentBuilder<S, ?> argument) {
        ArgumentBuilder<S, ?> existing = argument.type == null ? literalChild(argument.name) : null;

        if (existing == null) {
            children.add(argument);
        } else {
            if (argument.command != null) {
                existing.command = argument.command;
            }
            argument.children.forEach(existing::then);
        }

        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public String getName() {
        return name;
    }

    public StringArgumentType getType() {
        return type;
    }

    /**
     * The child that takes this word for this source: a literal of that name first, then an
     * argument. Children whose requirement refuses the source are not there for it.
     */
    public ArgumentBuilder<S, ?> child(String word, S source) {
        ArgumentBuilder<S, ?> literal = literalChild(word);

        if (literal != null && literal.requirement.test(source)) {
            return literal;
        }

        return children.stream()
            .filter(child -> child.type != null && child.requirement.test(source))
            .findFirst()
            .orElse(null);
    }

    private ArgumentBuilder<S, ?> literalChild(String word) {
        return children.stream()
            .filter(child -> child.type == null && child.name.equals(word))
            .findFirst()
            .orElse(null);
    }
}
