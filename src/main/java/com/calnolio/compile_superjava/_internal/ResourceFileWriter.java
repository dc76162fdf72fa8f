/*
 * Writes one resource file when asked, copying the full content of a stream from a supplier to a
 * fixed path; writeNeeded always reports true.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

final class ResourceFileWriter implements WritableVirtualFile {
    private static final Logger logger = LogManager.getLogger(ResourceFileWriter.class);
    private final Path path;
    private final ClassFileRegistry.ResourceStreamSupplier streamSupplier;

    ResourceFileWriter(@NotNull final Path path, @NotNull final ClassFileRegistry.ResourceStreamSupplier streamSupplier) {
        this.path = path;
        this.streamSupplier = streamSupplier;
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
        // The stream is requested only at write time and is closed by try-with-resources, even
        // when writing fails.
        try (InputStream inputStream = this.streamSupplier.get()) {
            logger.debug("Write new resource file to '{}'.", this.path.toString());
            // A bare file name has no parent, so directory creation is skipped; otherwise missing
            // parent directories are created first.
            if (this.path.getParent() != null) {
                Files.createDirectories(this.path.getParent());
            }
            // The whole content is read into memory, and Files.write replaces any existing file at
            // the path.
            Files.write(this.path, inputStream.readAllBytes());
        } catch (IOException ex) {
            throw new SuperJavaExecutorException(String.format("Failed to write new resource '%s'.", this.path.toString()), ex);
        }
    }
}
