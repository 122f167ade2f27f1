// Stand-in for Brigadier's RequiredArgumentBuilder, for the Technique Swapper stand-in host.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    private RequiredArgumentBuilder(String name, StringArgumentType type) {
        super(name, type);
    }

    /**
     * Takes only StringArgumentType; Brigadier's accepts any ArgumentType.
     */
    public static <S> RequiredArgumentBuilder<S> argument(String name, StringArgumentType type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }
}
