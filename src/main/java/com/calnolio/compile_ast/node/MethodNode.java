package com.calnolio.compile_ast.node;

import org.jetbrains.annotations.NotNull;

/**
 * A method of a {@link TypeNode}.
 */
public final class MethodNode {

    private final Info info;

    MethodNode(@NotNull String name, @NotNull String descriptor) {
        this.info = new Info(name, descriptor);
    }

    @NotNull
    public Info info() {
        return this.info;
    }

    /**
     * Name and JVM descriptor of the method, e.g. {@code run} and {@code ()V}.
     */
    public static final class Info {
        public final String name;
        public final String descriptor;

        private Info(@NotNull String name, @NotNull String descriptor) {
            this.name = name;
            this.descriptor = descriptor;
        }
    }
}
