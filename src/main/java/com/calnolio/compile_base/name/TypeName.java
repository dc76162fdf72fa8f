package com.calnolio.compile_base.name;

import org.jetbrains.annotations.NotNull;

/**
 * The name of a type in its fully qualified (dotted) form, e.g. {@code java.lang.String}.
 */
public record TypeName(@NotNull String fullyQualifiedName) {
}
