/*
 * Deletes a single file when written, as a WritableVirtualFile tied to one path given at
 * construction; writeNeeded always reports true.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

final class FileDeleter implements WritableVirtualFile {
    private static final Logger logger = LogManager.getLogger(FileDeleter.class);
    private final Path path;

    FileDeleter(@NotNull final Path path) {
        this.path = path;
    }

    @Override
    public @NotNull Path getPath() {
        return this.path;
    }

    @Override
    public boolean writeNeeded() {
        return true;
    }

    @Override
    public void write(@NotNull final SuperJavaTracer tracer) throws SuperJavaExecutorException {
        try {
            logger.debug("Delete resource file '{}' if it exists.", this.path);
            // deleteIfExists treats an absent path as a no-op, but still throws for a non-empty
            // directory or an I/O failure.
            Files.deleteIfExists(this.path);
        } catch (IOException ex) {
            // The IOException is wrapped with the path so callers only handle
            // SuperJavaExecutorException.
            throw new SuperJavaExecutorException(String.format("Failed to delete resource '%s'.", this.path), ex);
        }
    }
}
