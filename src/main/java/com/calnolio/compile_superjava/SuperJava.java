/*
 * Configures and runs the SuperJava bytecode pass through a fluent API. The constructor records
 * the classpath and class directories, defaults both resource directories to the classes input
 * directory, and gathers components from the service loader plus those passed in, keyed by ID.
 * Setters change that state and return the same instance; the enable and disable lists check each
 * other so one ID cannot be in both. execute() stores the Java language level on the shared
 * SuperJavaContext, builds an ExecutorContext from the state at that moment, runs the Executor,
 * logs the elapsed time, reports to the tracer and closes the Executor it created even on failure.
 */
package com.calnolio.compile_superjava;

import com.calnolio.compile_base.util.Classpath;
import com.calnolio.compile_superjava._internal.DefaultSourceDir;
import com.calnolio.compile_superjava._internal.Executor;
import com.calnolio.compile_superjava._internal.ExecutorContext;
import com.calnolio.compile_superjava.component.DiagnosticListener;
import com.calnolio.compile_superjava.component.SourceDir;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The main SuperJava class. It provides the API to run the SuperJava compiler.
 *
 */
@SuppressWarnings("unused")
public final class SuperJava {

    public static final int DEFAULT_MAX_PARALLEL_EXECUTION = 50;
    public static final int DEFAULT_MAX_PARALLEL_CLASS_FILES_CHUNK_SIZE = 1;
    public static final boolean DEFAULT_FAIL_FAST = false;
    public static final boolean DEFAULT_DISABLE_MODULE_SYSTEM = false;

    /**
     * Turns a System.nanoTime difference into seconds: 2_500_000_000 ns / 1e9 = 2.5.
     */
    private static final double NANOS_PER_SECOND = 1e9;
    /**
     * Matches any character other than ASCII letters, digits and underscore; callers use find(),
     * so one such character anywhere rejects the ID, e.g. "my-component" because of the hyphen.
     */
    private static final Pattern ILLEGAL_CHARACTERS_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");
    private static final Logger LOGGER = LogManager.getLogger(SuperJava.class);

    private int maxParallelExecution = DEFAULT_MAX_PARALLEL_EXECUTION;
    private int maxClassFilesChunkSize = DEFAULT_MAX_PARALLEL_CLASS_FILES_CHUNK_SIZE;
    private final List<DiagnosticListener> diagnosticListeners = new ArrayList<>();

    private final Classpath classpath;
    private final Path classesInputDir;
    private final Path classesOutputDir;
    private Path resourcesInputDir;
    private Path resourcesOutputDir;
    private final Set<DefaultSourceDir> sourceResourcesDirs = new HashSet<>();

    /**
     * Every component the constructor found, keyed by getId(); argument handling, ID resolution
     * and context creation all look components up here.
     */
    private final Map<String, SuperJavaComponent> availableComponents;
    private boolean disableModuleSystem = DEFAULT_DISABLE_MODULE_SYSTEM;
    /**
     * Defaults to the feature release of the running JVM, e.g. 17 on a Java 17 runtime.
     */
    private int javaLanguageLevel = Runtime.version().feature();

    /**
     * Null means no explicit enable list was given, and createExecutorContext then selects every
     * available component.
     */
    @Nullable
    private Set<SuperJavaComponent> enabledComponents;
    /**
     * IDs removed from the selected components when the context is built; each
     * setDisabledComponentIds call replaces this set rather than adding to it.
     */
    private Set<String> disabledComponentIds = new HashSet<>();

    private boolean failFast = DEFAULT_FAIL_FAST;
    private SuperJavaTracer tracer = SuperJavaTracer.EMPTY;
    private boolean incremental;
    private final Set<Path> incrementalModifiedFiles = new HashSet<>();

    public SuperJava(
            @NotNull Classpath classpath,
            @NotNull Path classesInputDir,
            @NotNull Path classesOutputDir,
            @NotNull SuperJavaComponent... components
    ) {

        // Logs and rethrows so the caller still gets the failure; only unchecked exceptions can
        // arise here, so the constructor declares none.
        try {
            LOGGER.debug("Initialize SuperJava.");

            LOGGER.debug("Classpath: " + classpath.toString());
            this.classpath = classpath;

            LOGGER.debug("Classes input dir: " + classesInputDir.toString());
            this.classesInputDir = classesInputDir;

            LOGGER.debug("Classes output dir: " + classesOutputDir.toString());
            this.classesOutputDir = classesOutputDir;

            // Both resource directories start as the classes input directory, because the output
            // one copies the input value just set; setResourcesInputDir and setResourcesOutputDir
            // replace them.
            this.resourcesInputDir = this.classesInputDir;
            this.resourcesOutputDir = this.resourcesInputDir;

            this.availableComponents = SuperJava.collectAvailableComponents(components);
            // The supplier defers joining the IDs until log4j knows debug output is enabled.
            LOGGER.debug(
                    "SuperJava initialized. Available components: [{}].",
                    () -> this.availableComponents.values()
                            .stream()
                            .map(SuperJavaComponent::getId)
                            .collect(Collectors.joining(", "))
            );
        } catch (Exception e) {
            LOGGER.fatal("SuperJava initialization failed.", e);
            throw e;
        }
    }

    /**
     * @param javaLanguageLevel The version of the Java language specification to which the source code must comply.
     */
    public void setJavaLanguageLevel(int javaLanguageLevel) {
        this.javaLanguageLevel = javaLanguageLevel;
    }

    /**
     * Collects the SuperJavaComponent objects available by specification of the service loader mechanism and
     * the SuperJavaComponent objects passed explicitly.
     *
     * @param components A list of SuperJavaComponent object that is explicitly added to the list of available components.
     * @return A map that contains the IDs and the SuperJavaComponent objects.
     */
    public static @NotNull Map<String, SuperJavaComponent> collectAvailableComponents(
            @NotNull SuperJavaComponent... components
    ) {
        // Service-loaded components come first, then the explicit ones; toMap throws
        // IllegalStateException on a duplicate ID, so an explicit component cannot share an ID
        // with a service-loaded one or with another explicit one.
        return Stream.concat(
                ServiceLoader.load(SuperJavaComponent.class, SuperJava.class.getClassLoader())
                        .stream()
                        .map(ServiceLoader.Provider::get),
                Arrays.stream(components)
        ).peek(component -> {
                    // Each ID is checked as it passes through peek, before collection; one illegal
                    // character aborts the whole collection with IllegalStateException.
                    if (ILLEGAL_CHARACTERS_PATTERN.matcher(component.getId()).find()) {
                        throw new IllegalStateException(
                                String.format("The component ID '%s' contains illegal characters.", component.getId())
                        );
                    }
                })
                .collect(Collectors.toMap(SuperJavaComponent::getId, Function.identity()));
    }

    public @NotNull SuperJava setResourcesInputDir(@NotNull Path inputDir) {
        this.resourcesInputDir = inputDir;
        return this;
    }

    public @NotNull SuperJava setResourcesOutputDir(@NotNull Path outputDir) {
        this.resourcesOutputDir = outputDir;
        return this;
    }

    public @NotNull SuperJava addSourceResourcesDir(@NotNull String sourceId, @NotNull Path dir) {
        // Source IDs get the same character check as component IDs, and an ID already present is
        // rejected with IllegalArgumentException after a scan of the existing directories.
        if (ILLEGAL_CHARACTERS_PATTERN.matcher(sourceId).find()) {
            throw new IllegalStateException(
                    String.format("The source resources directory ID '%s' contains illegal characters.", sourceId)
            );
        }
        for (SourceDir sourceResourcesDir : this.sourceResourcesDirs) {
            if (sourceResourcesDir.getId().equals(sourceId)) {
                throw new IllegalArgumentException(
                        String.format("Sources resources directory with ID '%s' already exists.", sourceId)
                );
            }
        }
        this.sourceResourcesDirs.add(new DefaultSourceDir(sourceId, dir));
        return this;
    }

    public @NotNull SuperJava setMaxParallelExecution(int maxParallelExecution) {
        // The smallest accepted value is 1; zero or negative values are refused.
        if (maxParallelExecution <= 0) {
            throw new IllegalArgumentException("Maximal parallel execution number must be at least 1.");
        }
        this.maxParallelExecution = maxParallelExecution;
        return this;
    }

    public @NotNull SuperJava setMaxClassFilesChunkSize(int maxClassFilesChunkSize) {
        if (maxClassFilesChunkSize <= 0) {
            throw new IllegalArgumentException("Maximal parallel class files chunk size must be at least 1.");
        }
        this.maxClassFilesChunkSize = maxClassFilesChunkSize;
        return this;
    }

    public @NotNull SuperJava addDiagnosticListener(@NotNull DiagnosticListener listener) {
        // Listeners keep insertion order and are handed to the ExecutorContext and the tracer as
        // this list.
        this.diagnosticListeners.add(listener);
        return this;
    }

    public @NotNull SuperJava setComponentArgument(
            @NotNull String componentId,
            @NotNull String argumentName,
            @NotNull String argumentValue
    ) {
        LOGGER.debug(
                "Set argument '{}={}' for component with id '{}'.",
                argumentName, argumentValue, componentId);
        // An unknown component ID only produces an info log and the argument is dropped; the value
        // goes to the component instance held in the available map, so it applies whether or not
        // that component later ends up active.
        Optional.ofNullable(this.availableComponents.get(componentId))
                .ifPresentOrElse(
                        component -> component.handleArgument(argumentName, argumentValue),
                        () -> LOGGER.info(
                                "Component with ID '{}' is not available. " +
                                        "Could not set argument '{}' to '{}'.",
                                componentId, argumentName, argumentValue)
                );

        return this;
    }

    /**
     * Every ID is checked against the disabled set before anything changes, so a conflict throws
     * and leaves the enable list untouched; e.g. after setDisabledComponentIds("a"),
     * setEnabledComponentIds("a", "b") throws. Otherwise the enable list is replaced by the
     * resolved components, and unknown IDs are logged and dropped.
     */
    public @NotNull SuperJava setEnabledComponentIds(@NotNull String... ids) {
        Arrays.stream(ids).forEach(id -> this.disabledComponentIds.stream()
                .filter(disabledId -> disabledId.equals(id)).findAny()
                .ifPresent(disabledId -> {
                    throw new IllegalArgumentException(
                            String.format("Component with ID '%s' was explicit disabled and can therefore not be explicit activated.", id)
                    );
                }));
        this.enabledComponents = this.resolveComponents(ids);
        return this;
    }

    /**
     * The conflict check is skipped while no enable list exists; with enable list {a}, disabling
     * "a" throws. Unknown IDs are dropped by resolveComponents, so the stored set holds only IDs
     * of available components.
     */
    public @NotNull SuperJava setDisabledComponentIds(@NotNull String... ids) {
        Arrays.stream(ids).forEach(id -> {
            if (this.enabledComponents == null) {
                return;
            }
            this.enabledComponents.stream().filter(component -> component.getId().equals(id))
                    .findAny()
                    .ifPresent(component -> {
                        throw new IllegalArgumentException(
                                String.format("Component with ID '%s' was explicit activated and can therefore not be explicit disabled.", id)
                        );
                    });
        });
        this.disabledComponentIds = this.resolveComponents(ids).stream()
                .map(SuperJavaComponent::getId)
                .collect(Collectors.toSet());
        return this;
    }

    public @NotNull SuperJava setFailFast(boolean failFast) {
        this.failFast = failFast;
        return this;
    }

    public @NotNull SuperJava setDisableModuleSystem(boolean disableModuleSystem) {
        this.disableModuleSystem = disableModuleSystem;

        return this;
    }

    public @NotNull SuperJava setSuperJavaTracer(@NotNull SuperJavaTracer tracer) {
        this.tracer = tracer;
        return this;
    }

    public @NotNull SuperJava setIncremental(boolean incremental) {
        this.incremental = incremental;
        return this;
    }

    public @NotNull SuperJava addIncrementalModifiedFile(@NotNull Path file) {
        this.incrementalModifiedFiles.add(file);
        return this;
    }

    /**
     * Starts the compiling process to enhance the program to comply with all SuperJava features.
     *
     * @return The status of the process, whether it was successfully or not.
     * @throws IOException If an I/O error occurs.
     */
    public boolean execute() throws IOException {
        // Stays null until construction succeeds, so the finally block closes only an Executor
        // that exists.
        Executor executor = null;
        try {
            var startTime = System.nanoTime();
            this.tracer.executionStart(startTime);

            LOGGER.info("Execution of SuperJava started.");

            // The level goes into the shared SuperJavaContext before the Executor is created.
            SuperJavaContext.getInstance().setJavaLanguageLevel(this.javaLanguageLevel);

            // Built from the configuration at this moment; setters called afterwards affect only a
            // later execute().
            var executorContext = this.createExecutorContext();
            executor = new Executor(executorContext);

            boolean success = executor.executeComponents();
            if (success) {
                // The suppliers compute the elapsed seconds only when the message is actually
                // logged.
                LOGGER.info(
                        "Execution of SuperJava was successful. Took {} seconds.",
                        () -> (System.nanoTime() - startTime) / NANOS_PER_SECOND
                );
            } else {
                LOGGER.fatal(
                        "Execution of SuperJava failed. Took {} seconds.",
                        () -> (System.nanoTime() - startTime) / NANOS_PER_SECOND
                );
            }

            // Reached only on a normal return; an exception skips executionEnd and goes to the
            // catch below.
            this.tracer.executionEnd(success, startTime);

            return success;
        } catch (Exception e) {
            LOGGER.fatal("An exception occurred during the execution of SuperJava.", e);
            throw e;
        } finally {
            if (executor != null) {
                executor.close();
            }
        }
    }

    /**
     * @param ids A list of SuperJavaComponent IDs to resolve. IDs without an available component are logged and
     *            skipped.
     * @return The available SuperJavaComponent objects for the given IDs.
     */
    private @NotNull Set<SuperJavaComponent> resolveComponents(@NotNull String... ids) {
        // Unknown IDs are filtered out with an info message listing the available ones, e.g. 'a',
        // 'b'; repeated IDs collapse because the result is a set.
        return Arrays.stream(ids)
                .filter(id -> {
                    var component = this.availableComponents.get(id);
                    if (component == null) {
                        var availableIds = this.availableComponents.keySet().stream()
                                .map(key -> "'" + key + "'")
                                .collect(Collectors.joining(", "));
                        LOGGER.info(
                                "SuperJava component with ID '{}' is not available. " +
                                        "Available component IDs are: {}.",
                                id, availableIds);
                        return false;
                    } else {
                        return true;
                    }
                })
                .map(this.availableComponents::get)
                .collect(Collectors.toSet());
    }

    /**
     * @return The ExecutorContext that describes the program that should be compiled.
     */
    private @NotNull ExecutorContext createExecutorContext() {
        // Without an enable list all available components are copied into a new set. Disabled IDs
        // are then removed: with available {a, b, c}, no enable list and disabled {b}, the active
        // set is {a, c}.
        var selectedComponents = (this.enabledComponents == null)?new HashSet<>(this.availableComponents.values()):this.enabledComponents;
        var activeComponents = selectedComponents.stream()
                .filter(component -> this.disabledComponentIds.stream().noneMatch(disabledId -> disabledId.equals(component.getId())))
                .collect(Collectors.toSet());

        // The tracer gets the explicit enable list (empty when none was set) rather than the
        // active set, and read-only views behind suppliers, which are built only when called.
        this.tracer.executorContextCreated(
                this.classpath,
                this.classesInputDir,
                this.classesOutputDir,
                this.resourcesInputDir,
                this.resourcesOutputDir,
                () -> Collections.unmodifiableSet(this.sourceResourcesDirs),
                () -> Collections.unmodifiableList(this.diagnosticListeners),
                () -> (this.enabledComponents != null) ? Collections.unmodifiableSet(this.enabledComponents) : Set.of(),
                this.maxParallelExecution,
                this.maxClassFilesChunkSize,
                this.disableModuleSystem,
                this.failFast,
                this.incremental,
                this.incrementalModifiedFiles
        );

        // Only the active components reach the Executor; the enable and disable lists themselves
        // are not passed on.
        return new ExecutorContext(
                this.maxParallelExecution,
                this.maxClassFilesChunkSize,
                this.diagnosticListeners,
                this.classpath,
                this.classesInputDir,
                this.classesOutputDir,
                this.resourcesInputDir,
                this.resourcesOutputDir,
                this.sourceResourcesDirs,
                activeComponents,
                this.failFast,
                this.disableModuleSystem,
                this.tracer,
                this.incremental,
                this.incrementalModifiedFiles
        );
    }
}
