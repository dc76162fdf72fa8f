/*
 * Plans and runs the execution units of all configured components. The constructor collects the
 * validators, the enhancers and, when any method hierarchy validators exist, one
 * ClassHierarchyValidator into a dependency graph for parallel runs. It puts the finalizers into
 * one sequential order and checks both graphs for loops. It then builds the class loader, the
 * class file registry, the file loader and creator, and three thread pools. executeComponents runs
 * ParallelExecutionRunner rounds, passing each round's created classes to the next, and starts the
 * registry only when every round succeeded. Its finally block stops the registry and shuts the
 * pools down, so it is meant to be called once per instance.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.MethodHierarchyValidator;
import com.calnolio.compile_superjava.component.SuperJavaComponent;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Executor implements Closeable {
    /**
     * Divides System.nanoTime differences to log durations in seconds, e.g. 2_500_000_000 ns
     * becomes 2.5.
     */
    private static final double NANOS_PER_SECOND = 1e9;
    private static final Logger LOGGER = LogManager.getLogger(Executor.class);

    private final ExecutorService mainExecutor;
    private final ExecutorService enhancersExecutor;
    private final ExecutorService diagnosticExecutor;
    /**
     * Holds one future per diagnostic batch submitted by scheduleDiagnostics; waitForDiagnostics
     * blocks on each before executeComponents returns.
     */
    private final Set<Future<?>> diagnosticFutures = new HashSet<>();

    private final ExecutorContext context;
    private final SuperJavaClassLoader classLoader;
    private final ClassFileRegistry classFileRegistry;
    private final FileLoader fileLoader;
    private final DefaultFileCreator fileCreator;

    /**
     * Maps each validator or enhancer to the set of units that must finish before it; every unit
     * is a key, even with an empty set.
     */
    private final Map<ExecutionUnit, Set<ExecutionUnit>> parallelDependencies;
    /**
     * Finalizers in an order where each comes after all units it depends on.
     */
    private final List<ExecutionUnit> sequentialOrder;

    public Executor(@NotNull ExecutorContext context) throws SuperJavaExecutorException {
        final long startTime = System.nanoTime();
        context.getTracer().initializeSuperJavaExecutorStart(startTime);

        LOGGER.debug("Initialize SuperJava executor.");
        this.context = context;
        logExecutionContext(context);

        final long createDependenciesTime = System.nanoTime();
        LOGGER.debug("Calculate execution dependencies.");
        // A dependency loop throws IllegalStateException here, which escapes the constructor.
        parallelDependencies = calculateExecutionDependencies(context.getComponents());
        // The message is built in a supplier, so the joining work runs only when debug logging is
        // on.
        LOGGER.debug(
                "Parallel execution dependencies: '{}'.",
                () -> parallelDependencies.entrySet()
                        .stream()
                        .map(entry -> entry.getKey().getId() + " -> ["
                                + entry.getValue().stream().map(ExecutionUnit::getId).collect(Collectors.joining(", "))
                                + "]")
                        .collect(Collectors.joining("; ")));
        sequentialOrder = calculateFinalizerOrder(context.getComponents());
        LOGGER.debug(
                "Sequential execution dependencies: '{}'.",
                () -> sequentialOrder.stream().map(ExecutionUnit::getId).collect(Collectors.joining(", ")));
        LOGGER.debug(
                "Execution dependencies calculated. Took {} seconds.",
                () -> (System.nanoTime() - createDependenciesTime) / NANOS_PER_SECOND);

        this.classLoader = SuperJavaClassLoader.create(context);
        // Parallel units come first, in HashMap key order, followed by the finalizers in their
        // computed order.
        final List<ExecutionUnit> unitsQueue =
                Stream.concat(this.parallelDependencies.keySet().stream(), this.sequentialOrder.stream())
                        .collect(Collectors.toList());
        this.classFileRegistry = new ClassFileRegistry(this.classLoader, context, unitsQueue);
        this.fileLoader = new DefaultFileLoader(this.classFileRegistry);
        this.fileCreator = new DefaultFileCreator(this.classFileRegistry, this.classLoader);

        // The main pool has exactly maxParallelExecutions threads; newFixedThreadPool rejects a
        // value below one.
        this.mainExecutor = Executors.newFixedThreadPool(
                context.getMaxParallelExecutions(),
                new NamedThreadFactory("SuperJavaMainExecutor", this.classLoader));
        // A single thread runs tasks submitted here one at a time, in submission order.
        this.enhancersExecutor =
                Executors.newSingleThreadExecutor(new NamedThreadFactory("SuperJavaEnhancersExecutor", classLoader));
        // A single thread delivers diagnostic batches to listeners one batch at a time, in the
        // order they were scheduled.
        this.diagnosticExecutor = Executors.newSingleThreadExecutor(
                new NamedThreadFactory("SuperJavaEnhancersDiagnosticCallback", classLoader));

        LOGGER.debug("SuperJava executor initialized. Took {} seconds.",
                () -> (System.nanoTime() - startTime) / NANOS_PER_SECOND);
        context.getTracer().initializeSuperJavaExecutorEnd(startTime);
    }

    @Override
    public void close() throws IOException {
        if (this.classLoader != null) {
            this.classLoader.close();
        }
    }

    /**
     * Runs rounds until a round creates no new class files. The files created in one round are
     * handed to the next. Returns false if any round failed or an exception occurred. The
     * class file registry is stopped and the pools are shut down on every path.
     */
    public boolean executeComponents() {
        // Declared outside the try, so the catch block can name the round that failed.
        int round = 1;

        try {
            final long executionStart = System.nanoTime();
            context.getTracer().componentsExecutionStart(executionStart);
            boolean result = true;
            // The first round receives an empty list of created files.
            List<WritableVirtualClass> createdFiles = new ArrayList<>();

            do {
                final long startTime = System.nanoTime();
                this.context.getTracer().executionRoundStart(round, startTime);
                LOGGER.debug("Start {}. execution round.", round);
                final ParallelExecutionRunner executionRunner = new ParallelExecutionRunner(
                        round,
                        this.parallelDependencies,
                        this.sequentialOrder,
                        createdFiles,
                        this.context,
                        this.mainExecutor,
                        this.enhancersExecutor,
                        this.fileCreator,
                        this.fileLoader,
                        this.classFileRegistry,
                        this::scheduleDiagnostics);
                // When a round fails without fail fast, later rounds still run, but the result
                // stays false.
                if (!executionRunner.run()) {
                    result = false;
                    if (this.context.isFailFast()) {
                        LOGGER.debug(
                                "Execution stopped after round {}, because fail fast is active and the execution failed.",
                                round);
                        // Leaving here skips both the created-files snapshot and the tracer's
                        // round end for this round.
                        break;
                    }
                }

                // The snapshot is copied and the creator cleared, so each round counts only its
                // own new classes. For example, if round 1 creates 2 classes, round 2 gets those
                // 2; if round 2 creates 0, the loop ends after round 2.
                createdFiles = new ArrayList<>(this.fileCreator.snapshotCreatedClasses());
                this.fileCreator.clearCreatedClasses();
                LOGGER.debug(
                        "Execution round {} finished. {} new class file(s) created.", round, createdFiles.size());
                this.context.getTracer().executionRoundEnd(round, startTime);
                round++;
            } while (!createdFiles.isEmpty());

            this.context.getTracer().componentsExecutionEnd(executionStart);

            if (result) {
                // The class file registry only starts when no round failed.
                this.classFileRegistry.start(this.mainExecutor);
            }

            // A listener that threw surfaces here as an ExecutionException and is handled by the
            // catch below.
            waitForDiagnostics();
            return result;
        } catch (SuperJavaExecutorException | InterruptedException | ExecutionException e) {
            LOGGER.fatal(String.format("Execution round %d failed because of an exception.", round), e);
            final String exceptionMessage = getRootCauseMessage(e);
            this.context.getDiagnosticListeners().forEach(listener ->
                    listener.report(DefaultDiagnostic.error(
                            String.format("An exception occurred: '%s'. See log for details.", exceptionMessage)).build()));
            return false;
        } finally {
            // Runs on success, on failure and on exception alike.
            this.classFileRegistry.stop();
            shutdownExecutors();
        }
    }

    /**
     * Units are keyed by ID in a HashMap, so validators and enhancers share one ID space, and a
     * later unit with a repeated ID replaces the earlier one. A loop check starts from every unit.
     */
    @NotNull
    static Map<ExecutionUnit, Set<ExecutionUnit>> calculateExecutionDependencies(
            @NotNull Set<SuperJavaComponent> components) {
        final List<MethodHierarchyValidator> methodHierarchyValidators = new ArrayList<>();
        final Map<String, ExecutionUnit> executionUnits = new HashMap<>();
        components.forEach(component -> {
            component.getValidators().forEach(validator ->
                    executionUnits.put(validator.getId(), validator));
            component.getEnhancers().forEach(enhancer ->
                    executionUnits.put(enhancer.getId(), enhancer));
            methodHierarchyValidators.addAll(component.getMethodHierarchyValidators());
        });

        if (!methodHierarchyValidators.isEmpty()) {
            final ClassHierarchyValidator classHierarchyValidator =
                    new ClassHierarchyValidator(methodHierarchyValidators);
            executionUnits.put(classHierarchyValidator.getId(), classHierarchyValidator);
        }

        final Map<ExecutionUnit, Set<ExecutionUnit>> executionGraph = buildDependencyGraph(executionUnits);

        executionGraph.keySet().forEach(executionUnit -> detectLoop(executionUnit, executionUnit, executionGraph, new HashSet<>()));

        return executionGraph;
    }

    /**
     * Collectors.toMap throws IllegalStateException when two finalizers share an ID. The method
     * then repeatedly takes every unit whose predecessor set is empty, appends it, and removes it
     * from the graph and from all remaining sets. For example, if A runs after B and C has no
     * ordering, one pass yields B and C in HashMap order, and the next pass yields A.
     */
    @NotNull
    static List<ExecutionUnit> calculateFinalizerOrder(@NotNull Set<SuperJavaComponent> components) {
        final Map<ExecutionUnit, Set<ExecutionUnit>> executionGraph =
                buildDependencyGraph(components.stream()
                        .flatMap(component -> component.getFinalizers().stream())
                        .collect(Collectors.toMap(ExecutionUnit::getId, Function.identity())));

        // The loop check must come first: with a loop, no entry would ever have an empty set, and
        // the while loop below would never end.
        executionGraph.keySet().forEach(executionUnit -> detectLoop(executionUnit, executionUnit, executionGraph, new HashSet<>()));

        final List<ExecutionUnit> finalizerOrder = new ArrayList<>();
        while (!executionGraph.isEmpty()) {
            // Entries are collected before the map is changed, so the graph is not modified while
            // its entry set is streamed. A unit whose set becomes empty during this pass is picked
            // up in the next one.
            final List<Map.Entry<ExecutionUnit, Set<ExecutionUnit>>> processableFinalizers = new ArrayList<>(
                    executionGraph.entrySet().stream()
                            .filter(entry -> entry.getValue().isEmpty())
                            .collect(Collectors.toList()));

            processableFinalizers.forEach(completedFinalizer -> {
                finalizerOrder.add(completedFinalizer.getKey());
                executionGraph.remove(completedFinalizer.getKey());
                executionGraph.forEach((finalizer, runAfterFinalizers) -> runAfterFinalizers.remove(completedFinalizer.getKey()));
            });
        }

        return finalizerOrder;
    }

    @Nullable
    private String getRootCauseMessage(@NotNull Throwable t) {
        // Walks to the deepest cause; if there is no cause, t's own message is used. The result
        // can be null, which String.format prints as "null".
        Throwable rootCause = t.getCause();
        while (rootCause != null && rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }

        return rootCause != null ? rootCause.getMessage() : t.getMessage();
    }

    /**
     * Passed to each runner as its diagnostic callback. Empty lists are skipped, and each
     * non-empty batch becomes one task that reports every diagnostic to each listener in list
     * order.
     */
    private void scheduleDiagnostics(@NotNull List<Diagnostic> diagnostics) {
        if (!diagnostics.isEmpty()) {
            LOGGER.debug("Schedule {} new diagnostics.", diagnostics.size());
            this.diagnosticFutures.add(
                    this.diagnosticExecutor.submit(() ->
                            this.context.getDiagnosticListeners().forEach(listener ->
                                    diagnostics.forEach(listener::report))));
        }
    }

    /**
     * The value set of each unit holds the units that must run before it. runAfter(x) adds x to
     * the unit's own set, and runBefore(y) adds the unit to y's set. Unknown IDs are logged and
     * ignored. The same ordering declared from both sides is recorded once; loops are found by
     * detectLoop.
     */
    @NotNull
    private static Map<ExecutionUnit, Set<ExecutionUnit>> buildDependencyGraph(
            @NotNull Map<String, ? extends ExecutionUnit> executionUnits) {
        final Map<ExecutionUnit, Set<ExecutionUnit>> executionGraph = new HashMap<>();
        // Every unit starts with an empty set, so units that declare no ordering are still keys of
        // the graph.
        executionUnits.forEach((id, executionUnit) -> executionGraph.put(executionUnit, new HashSet<>()));

        final BiConsumer<ExecutionUnit, Set<ExecutionUnit>> addDependency = (executionUnit, dependencies) -> {
            // The same ordering may be declared from both sides; it is recorded once.
            if (dependencies.contains(executionUnit)) {
                return;
            }
            dependencies.add(executionUnit);
        };

        executionUnits.forEach((id, executionUnit) -> {
            executionUnit.runAfter().forEach(otherId -> {
                if (!executionUnits.containsKey(otherId)) {
                    LOGGER.warn(String.format("Execution unit with ID '%s' can't run after '%s', because " +
                            "there is no validator or enhancer with this ID.", id, otherId));
                    return;
                }
                // For example, if A.runAfter() contains "B", then B is added to A's set.
                addDependency.accept(executionUnits.get(otherId), executionGraph.get(executionUnit));
            });
            executionUnit.runBefore().forEach(otherId -> {
                if (!executionUnits.containsKey(otherId)) {
                    LOGGER.warn(String.format("Execution unit with ID '%s' can't run before '%s', because " +
                            "there is no validator or enhancer with this ID.", id, otherId));
                    return;
                }
                // For example, if A.runBefore() contains "C", then A is added to C's set.
                addDependency.accept(executionUnit, executionGraph.get(executionUnits.get(otherId)));
            });
        });

        return executionGraph;
    }

    private void shutdownExecutors() {
        // shutdownNow interrupts running tasks and returns queued ones. The asserts, active only
        // with assertions enabled, check that nothing was left queued.
        final List<Runnable> mainTasks = this.mainExecutor.shutdownNow();
        final List<Runnable> enhancerTasks = this.enhancersExecutor.shutdownNow();
        assert mainTasks.size() + enhancerTasks.size() == 0 :
                String.format("Sill %d remaining tasks.", mainTasks.size() + enhancerTasks.size());

        final List<Runnable> callbackTasks = this.diagnosticExecutor.shutdownNow();
        assert callbackTasks.size() == 0 : String.format("Still %d remaining callbacks.", callbackTasks.size());
    }

    private void waitForDiagnostics() throws ExecutionException, InterruptedException {
        LOGGER.debug("Wait for {} diagnostic callback tasks.", this.diagnosticFutures.size());
        // Futures are awaited in HashSet order; the first one that fails throws, and the rest are
        // not awaited.
        for (final Future<?> future : this.diagnosticFutures) {
            future.get();
        }
    }

    /**
     * Follows predecessor sets depth first and throws when a path returns to the start unit. Units
     * are compared by ID. Each unit is followed once per start, so a loop that does not pass the
     * start unit ends the search; it is found from one of its own units. Recursion depth grows
     * with the length of a dependency chain.
     */
    private static void detectLoop(@NotNull ExecutionUnit startExecutionUnit,
                                   @NotNull ExecutionUnit current,
                                   @NotNull Map<ExecutionUnit, Set<ExecutionUnit>> executionGraph,
                                   @NotNull Set<ExecutionUnit> visited) {
        // Every unit is a key of the graph, so the lookup is not null for any unit reached. For
        // example, if A runs after B and B runs after A, then starting from A, B is visited, B's
        // set holds A, and the exception is thrown.
        executionGraph.get(current).forEach(next -> {
            if (next.getId().equals(startExecutionUnit.getId())) {
                throw new IllegalStateException(
                        String.format("Loop in execution dependencies detected, which starts from execution unit ID '%s'.",
                                startExecutionUnit.getId()));
            }
            if (visited.add(next)) {
                detectLoop(startExecutionUnit, next, executionGraph, visited);
            }
        });
    }

    private static void logExecutionContext(@NotNull ExecutorContext context) {
        // Together with the supplier, this keeps the long context string from being built unless
        // debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Execution context: {}", context::toString);
        }
    }
}
