package com.calnolio.compile_superjava.component;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * A source dir is a directory that contains compilation source files.
 */
public interface SourceDir {
	
	/**
	 * Returns the identifier for this source dir.
	 * 
	 * @return the source dir id
	 */
	@NotNull
	String getId();
	
	/**
	 * Returns the compile source file for the input path, if it is present.
	 * 
	 * @param relativePath the path of the source file
	 * @return the content of the source file as input stream
	 */
	@NotNull
	Optional<InputStream> getSourceFileContent(@NotNull Path relativePath);
	
	/**
	 * By default this throws UnsupportedOperationException. Listing works only where an
	 * implementation overrides it.
	 */
	@SuppressWarnings("unused")
	@NotNull
	default Map<String, FileType> getFiles(@NotNull Path relativePath) {
		throw new UnsupportedOperationException();
	}
	
	public enum FileType {
		FILE, DIRECTORY;
		
		@NotNull
		public static FileType valueOf(@NotNull Path path) {
			// A path that is not a directory, including one that does not exist, is reported as
			// FILE.
			if (Files.isDirectory(path)) {
				return DIRECTORY;
			} else {
				return FILE;
			}
		}
	}
	
}
