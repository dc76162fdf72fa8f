/*
 * Contract for an output file: its target path, whether it needs writing, and write, which
 * implementations such as WritableVirtualClass expect to be called only when writeNeeded is true.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface WritableVirtualFile extends Marker {
    @NotNull
    Path getPath();

    boolean writeNeeded();

    void write(@NotNull SuperJavaTracer tracer) throws SuperJavaExecutorException;
}
