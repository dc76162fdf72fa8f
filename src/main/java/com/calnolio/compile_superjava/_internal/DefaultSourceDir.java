/*
 * Serves source files and directory listings from a root directory by resolving each requested
 * relative path against it. A missing file or a path that is not a directory gives an empty
 * result, while I/O failures are rethrown as IllegalStateException.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.component.SourceDir;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class DefaultSourceDir implements SourceDir {
	private final @NotNull String sourceId;
	private final @NotNull Path rootDir;

	public DefaultSourceDir(@NotNull String sourceId, @NotNull Path rootDir) {
		this.sourceId = sourceId;
		this.rootDir = rootDir;
	}

	@Override
	public @NotNull String getId() {
		return this.sourceId;
	}

	@Override
	public @NotNull Optional<InputStream> getSourceFileContent(@NotNull Path relativePath) {
		// Path.resolve returns relativePath unchanged if it is absolute.
		Path path = this.rootDir.resolve(relativePath);
		if (!Files.isRegularFile(path)) {
			return Optional.empty();
		}

		try {
			// The caller owns the opened stream and must close it; the exception can still occur
			// if the file vanishes or is unreadable after the check.
			return Optional.of(new FileInputStream(path.toFile()));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Failed to read source resource file '" + path.toString() + "'.", e);
		}
	}

	@Override
	public @NotNull Map<@NotNull String, @NotNull FileType> getFiles(@NotNull Path dir) {
		Path path = this.rootDir.resolve(dir);
		if (!Files.isDirectory(path)) {
			// Immutable empty map, unlike the HashMap returned otherwise.
			return Map.of();
		}

		var files = new HashMap<String, FileType>();
		try (var dirStream = Files.newDirectoryStream(path)) {
			// Lists only direct children, keyed by bare file name, with no order.
			dirStream.forEach(file -> files.put(file.getFileName().toString(), FileType.valueOf(file)));
		} catch (IOException e) {
			throw new IllegalStateException("Failed to read source directory '" + path + "'", e);
		}

		return files;
	}

	public @NotNull Path getFullDirPath() {
		return this.rootDir;
	}
}
