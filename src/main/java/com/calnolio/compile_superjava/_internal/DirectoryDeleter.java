/*
 * Removes a directory and everything under it when written, as a WritableVirtualFile whose write
 * deletes rather than writes content. The path is fixed at construction, writeNeeded always
 * reports true, and write does nothing when the path does not exist.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

final class DirectoryDeleter implements WritableVirtualFile {
    private static final Logger logger = LogManager.getLogger(DirectoryDeleter.class);
    private final Path path;

    DirectoryDeleter(@NotNull final Path path) {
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
            logger.debug("Delete resource directory '{}' if it exists.", this.path);
            // Checking existence first keeps an absent path away from Files.walk, which throws for
            // a start path that is missing.
            if (Files.exists(this.path)) {
                // Deepest entries first, so directories are empty when deleted
                try (Stream<Path> entries = Files.walk(this.path)) {
                    // Reverse lexical order puts a/b/c before a/b, and a/b before a.
                    entries.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        } catch (IOException ex) {
            // The path is added to the message so the SuperJavaExecutorException names which
            // resource failed.
            throw new SuperJavaExecutorException(String.format("Failed to delete resource '%s'.", this.path), ex);
        }
    }
}
