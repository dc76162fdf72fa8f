/*
 * Each End hook turns the elapsed time since its Start timestamp into one tab-separated line in a
 * shared concurrent queue, and executionEnd adds a leading line for the whole run and writes all
 * lines to one report file. executionEnd must be the last call, because lines recorded after it
 * are not written. A later executionEnd rewrites the report with everything recorded so far.
 */
package com.calnolio.compile_superjava.trace._internal;

import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Records the duration of each Start/End pair and writes them as a report into the output
 * directory when the execution ends. Every End hook receives its Start's timestamp, so only the
 * End hooks are recorded. Safe for calls from several threads.
 */
public final class PerformanceTracer implements SuperJavaTracer {

    /**
     * Files.writeString with default options truncates an existing file, so each run replaces the
     * previous report in the same output directory.
     */
    public static final String REPORT_FILE_NAME = "superjava-performance.txt";

    /**
     * Divisor from nanoseconds to milliseconds, for example 1_500_000 ns / 1e6 = 1.500 ms.
     */
    private static final double NANOS_PER_MILLISECOND = 1e6;

    private final Path outputDir;
    /**
     * The queue keeps insertion order, so lines from parallel tasks appear in the order their End
     * hooks ran, not in their start order.
     */
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();

    public PerformanceTracer(@NotNull Path outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * Produces lines such as "round\t2\t12.345 ms"; String.format without a locale uses the
     * default locale, so the decimal separator can differ between machines.
     */
    private void record(@NotNull String event, @NotNull String key, long startTimestamp) {
        this.lines.add(String.format("%s\t%s\t%.3f ms", event, key, millisSince(startTimestamp)));
    }

    /**
     * The start value must come from System.nanoTime in the same JVM, because only differences of
     * those values carry meaning.
     */
    private static double millisSince(long startTimestamp) {
        return (System.nanoTime() - startTimestamp) / NANOS_PER_MILLISECOND;
    }

    @Override
    public void executionEnd(boolean success, long timestamp) {
        // The execution line comes first, then the recorded lines in queue order; %n and
        // System.lineSeparator both end lines with the platform separator.
        String report = String.format("execution\t%s\t%.3f ms%n", success ? "success" : "failure", millisSince(timestamp))
                + this.lines.stream().map(line -> line + System.lineSeparator()).collect(Collectors.joining());
        try {
            // Creates a missing output directory and its parents, and does nothing when it already
            // exists.
            Files.createDirectories(this.outputDir);
            Files.writeString(this.outputDir.resolve(REPORT_FILE_NAME), report);
        } catch (IOException e) {
            // executionEnd declares no checked exceptions, so the write failure is wrapped in an
            // unchecked one with the cause kept.
            throw new UncheckedIOException("Failed to write the performance report.", e);
        }
    }

    @Override
    public void initializeSuperJavaExecutorEnd(long timestamp) {
        record("initializeExecutor", "-", timestamp);
    }

    @Override
    public void createSuperJavaClassLoaderEnd(long timestamp) {
        record("createClassLoader", "-", timestamp);
    }

    @Override
    public void initializeVirtualFileSystemEnd(long timestamp) {
        record("initializeVirtualFileSystem", "-", timestamp);
    }

    @Override
    public void readInputClassFilesEnd(@NotNull Path input, long timestamp) {
        record("readInputClassFiles", input.toString(), timestamp);
    }

    @Override
    public void readInputClassFileEnd(@NotNull Path classFile, long timestamp) {
        record("readInputClassFile", classFile.toString(), timestamp);
    }

    @Override
    public void componentsExecutionEnd(long timestamp) {
        record("componentsExecution", "-", timestamp);
    }

    @Override
    public void executionRoundEnd(int round, long timestamp) {
        record("round", String.valueOf(round), timestamp);
    }

    @Override
    public void validatorTaskEnd(@NotNull String unitId, String className, int round, long timestamp) {
        // The key joins unit, class and round with spaces; a null className is printed as the text
        // null.
        record("validator", unitId + " " + className + " round " + round, timestamp);
    }

    @Override
    public void enhancerTaskEnd(@NotNull String unitId, String className, int round, long timestamp) {
        record("enhancer", unitId + " " + className + " round " + round, timestamp);
    }

    /**
     * Finalizer tasks have no class, so their key holds only the unit and the round.
     */
    @Override
    public void finalizerTaskEnd(@NotNull String unitId, int round, long timestamp) {
        record("finalizer", unitId + " round " + round, timestamp);
    }

    @Override
    public void writeModifiedFilesEnd(long timestamp) {
        record("writeModifiedFiles", "-", timestamp);
    }

    @Override
    public void writeModifiedFileEnd(@NotNull Path classFile, long timestamp) {
        record("writeModifiedFile", classFile.toString(), timestamp);
    }
}
