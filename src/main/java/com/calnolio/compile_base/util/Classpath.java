/*
 * Holds class path entries as paths in order. The builder splits raw strings on the platform
 * separator and skips blank parts. build() copies the collected paths into an immutable list, and
 * toString joins them back with the same separator.
 */
package com.calnolio.compile_base.util;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * An ordered, immutable list of class path entries (directories or jar files).
 */
public final class Classpath {

    /**
     * A shared instance with no entries.
     */
    public static final Classpath EMPTY = new Classpath(List.of());

    private final List<Path> entries;

    private Classpath(@NotNull List<Path> entries) {
        // List.copyOf detaches the entries from the builder's list, so adding to the builder later
        // does not change a class path already built.
        this.entries = List.copyOf(entries);
    }

    @NotNull
    public List<Path> getEntries() {
        return this.entries;
    }

    @Override
    public String toString() {
        return this.entries.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));
    }

    public static final class Builder {
        private final List<Path> entries = new ArrayList<>();

        /**
         * Splits a raw class path on the platform's path separator; blank entries are dropped.
         */
        @NotNull
        public Builder addBySplit(@NotNull String rawClasspath) {
            // E.g. on Unix "a.jar::lib" gives a.jar and lib, with the empty middle part dropped.
            Arrays.stream(rawClasspath.split(File.pathSeparator))
                    .filter(entry -> !entry.isBlank())
                    .map(Path::of)
                    .forEach(this.entries::add);
            return this;
        }

        @NotNull
        public Classpath build() {
            // A builder can be built more than once, and each build copies what has been added so
            // far.
            return new Classpath(this.entries);
        }
    }
}
