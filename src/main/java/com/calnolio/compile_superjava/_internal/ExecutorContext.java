/*
 * Holds the settings that Executor and its helpers read: pool size, listeners, classpath, input
 * and output directories, components, tracer and mode flags. The constructor copies the given list
 * and sets into fields it owns, so later changes to the caller's collections are not seen here.
 * The getters return those owned collections themselves, not copies, so a change made through a
 * getter is seen by every holder of this context. toString lists all settings on one line for the
 * executor's debug log.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_base.util.Classpath;
import com.calnolio.compile_superjava.component.DiagnosticListener;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class ExecutorContext {
    /**
     * Executor uses this as the thread count of its main fixed pool.
     */
    private final int maxParallelExecutions;
    private final int maxChunkSize;
    /**
     * Listeners keep their given order; Executor reports each diagnostic to them in this order.
     */
    private final List<DiagnosticListener> diagnosticListeners = new ArrayList<>();
    private final Classpath classpath;
    private final Path classesInputDir;
    private final Path classesOutputDir;
    private final Path resourcesInputDir;
    private final Path resourcesOutputDir;
    /**
     * As a HashSet, directories that are equal are kept once, and their order in toString is
     * unspecified.
     */
    private final Set<DefaultSourceDir> sourceResourceDirs = new HashSet<>();
    /**
     * Executor iterates this set to collect units; because the order is unspecified, which unit
     * wins on a repeated ID depends on that order.
     */
    private final Set<SuperJavaComponent> components = new HashSet<>();
    /**
     * When true, Executor stops after the first round that fails instead of running later rounds.
     */
    private final boolean failFast;
    private final boolean disableModuleSystem;
    private final SuperJavaTracer tracer;
    private final boolean incremental;
    private final Set<Path> incrementalModifiedFiles = new HashSet<>();

    public ExecutorContext(int maxParallelExecutions,
                           int maxChunkSize,
                           @NotNull List<DiagnosticListener> diagnosticListeners,
                           @NotNull Classpath classpath,
                           @NotNull Path classesInputDir,
                           @NotNull Path classesOutputDir,
                           @NotNull Path resourcesInputDir,
                           @NotNull Path resourcesOutputDir,
                           @NotNull Set<DefaultSourceDir> sourceResourceDirs,
                           @NotNull Set<SuperJavaComponent> components,
                           boolean failFast,
                           boolean disableModuleSystem,
                           @NotNull SuperJavaTracer tracer,
                           boolean incremental,
                           @NotNull Set<Path> incrementalModifiedFiles) {
        this.maxParallelExecutions = maxParallelExecutions;
        this.maxChunkSize = maxChunkSize;
        // Copies the elements, so the caller's list stays separate from this one.
        this.diagnosticListeners.addAll(diagnosticListeners);
        this.classpath = classpath;
        this.classesInputDir = classesInputDir;
        this.classesOutputDir = classesOutputDir;
        this.resourcesInputDir = resourcesInputDir;
        this.resourcesOutputDir = resourcesOutputDir;
        this.sourceResourceDirs.addAll(sourceResourceDirs);
        this.components.addAll(components);
        this.failFast = failFast;
        this.disableModuleSystem = disableModuleSystem;
        this.tracer = tracer;
        this.incremental = incremental;
        this.incrementalModifiedFiles.addAll(incrementalModifiedFiles);
    }

    int getMaxParallelExecutions() {
        return this.maxParallelExecutions;
    }

    int getMaxChunkSize() {
        return this.maxChunkSize;
    }

    @NotNull
    List<DiagnosticListener> getDiagnosticListeners() {
        // Returns the owned list, not a copy.
        return this.diagnosticListeners;
    }

    @NotNull
    Classpath getClasspath() {
        return this.classpath;
    }

    @NotNull
    Path getClassesInputDir() {
        return this.classesInputDir;
    }

    @NotNull
    Path getClassesOutputDir() {
        return this.classesOutputDir;
    }

    @NotNull
    Path getResourcesInputDir() {
        return this.resourcesInputDir;
    }

    @NotNull
    Path getResourcesOutputDir() {
        return this.resourcesOutputDir;
    }

    @NotNull
    Set<SuperJavaComponent> getComponents() {
        // This is the same set Executor reads to build its dependency graphs.
        return this.components;
    }

    boolean isFailFast() {
        return this.failFast;
    }

    boolean isDisableModuleSystem() {
        return this.disableModuleSystem;
    }

    @NotNull
    Set<DefaultSourceDir> getSourceResourceDirs() {
        return this.sourceResourceDirs;
    }

    @NotNull
    SuperJavaTracer getTracer() {
        return this.tracer;
    }

    boolean isIncremental() {
        return this.incremental;
    }

    @NotNull
    Set<Path> getIncrementalModifiedFiles() {
        return this.incrementalModifiedFiles;
    }

    @Override
    public String toString() {
        // Components are shown by ID only, and every collection is joined with ", ".
        return String.format("Classpath: '%s', classes input dir: '%s',classes output dir: '%s', " +
                "resources input dir: '%s',resources output dir: '%s', source resources dir: [%s], " +
                "enabled components: [%s], max parallel executions: '%d', max parallel class files chunk size: %d, " +
                "disable module system: %b, fail fast: '%b', incremental: '%b', incremental modified files: '[%s]'",
                this.classpath.toString(),
                this.classesInputDir.toString(),
                this.classesOutputDir.toString(),
                this.resourcesInputDir.toString(),
                this.resourcesOutputDir.toString(),
                this.sourceResourceDirs.stream().map(Object::toString).collect(Collectors.joining(", ")),
                this.components.stream().map(SuperJavaComponent::getId).collect(Collectors.joining(", ")),
                this.maxParallelExecutions,
                this.maxChunkSize,
                this.disableModuleSystem,
                this.failFast,
                this.incremental,
                this.incrementalModifiedFiles.stream().map(Path::toString).collect(Collectors.joining(", ")));
    }
}
