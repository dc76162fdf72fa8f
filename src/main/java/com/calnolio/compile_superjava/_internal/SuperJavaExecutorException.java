/*
 * Checked exception for executor failures. Because it extends IOException, catch blocks for
 * IOException also catch it, and Executor.executeComponents catches it and turns it into an error
 * diagnostic.
 */
package com.calnolio.compile_superjava._internal;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SuperJavaExecutorException extends IOException {
    SuperJavaExecutorException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    SuperJavaExecutorException(@Nullable Throwable cause) {
        super(cause);
    }

    SuperJavaExecutorException(@NotNull String message) {
        super(message);
    }
}
