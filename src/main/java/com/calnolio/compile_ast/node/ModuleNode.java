package com.calnolio.compile_ast.node;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module of the program. The unnamed module has no name.
 *
 * @param <T> the kind of descriptor the module was read from.
 */
public final class ModuleNode<T> {

    @Nullable
    private final String name;

    public ModuleNode(@Nullable String name) {
        this.name = name;
    }

    @NotNull
    public Optional<String> getName() {
        return Optional.ofNullable(this.name);
    }
}
