/*
 * Runs one round of execution units over class files in dependency order, then runs the
 * finalizers. run() schedules each unit whose dependency set is empty, and a scheduled unit
 * becomes an ExecutionUnitTask whose class files are validated or enhanced on the two executors.
 * Each finished class file calls the task's completion consumer. When the last one does, the
 * consumer, under the write lock, strikes the unit from the remaining dependency sets and
 * schedules the units left with none. run() drains the shared future stack, then runs each
 * Finalizer on its own thread, unless fail-fast mode already saw a failure.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Enhancer;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.Finalizer;
import com.calnolio.compile_superjava.component.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Instances are single-use: one run() empties the copied dependency map, and neither the failed
 * flag nor the future stack is ever reset.
 */
final class ParallelExecutionRunner {

    private static final Logger LOGGER = LogManager.getLogger(ParallelExecutionRunner.class);

    /**
     * Passed to the tracer with every event; round 1 takes each unit's class files from the
     * registry instead of classFiles.
     */
    private final int round;
    /**
     * Class files handed to every unit in rounds after the first; the constructor keeps the
     * caller's list rather than copying it.
     */
    private final List<WritableVirtualClass> classFiles;
    /**
     * Processed after the dependency graph is drained; run() accepts only Finalizer instances
     * here.
     */
    private final List<ExecutionUnit> executionUnits;
    /**
     * Maps each unit not yet scheduled to the units it still waits for. An entry leaves the map
     * right before its unit is scheduled, so each unit is scheduled at most once.
     */
    private final Map<ExecutionUnit, Set<ExecutionUnit>> unitDependencies = new HashMap<>();

    /**
     * Only its write lock is taken, in the completion consumer, so completions arriving from
     * different worker threads edit unitDependencies and schedule dependents one at a time.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set by any failing class file or unit task and never cleared; run() reads it to stop early
     * under fail-fast and to compute its result.
     */
    private final AtomicBoolean failed = new AtomicBoolean(false);
    /**
     * Worker threads push onto this from the completion consumer while run() pops, which relies on
     * the synchronized methods Stack inherits from Vector.
     */
    private final Stack<Future<Void>> futures = new Stack<>();

    /**
     * Supplies the fail-fast and incremental flags, the chunk size and the tracer; runFinalizer
     * has a local of the same name, so it reaches this field as this.context.
     */
    private final ExecutorContext context;
    /**
     * Runs validator work and also the per-class subtasks of parallel enhancers.
     */
    private final ExecutorService validatorExecutor;
    /**
     * Runs sequential enhancer tasks and the coordinating task of each parallel enhancer.
     */
    private final ExecutorService enhancerExecutor;
    private final DefaultFileCreator fileCreator;
    private final FileLoader fileLoader;
    /**
     * Source of the round-1 class file lists, of the class lookups given to finalizers, and of the
     * class loader set during finalization.
     */
    private final ClassFileRegistry classFileRegistry;
    /**
     * Receives the diagnostics of each class file and finalizer, and may be called from several
     * worker threads at once when units run in parallel.
     */
    private final Consumer<List<Diagnostic>> diagnosticsConsumer;

    ParallelExecutionRunner(int round, @NotNull final Map<ExecutionUnit, Set<ExecutionUnit>> unitDependencies,
                            @NotNull final List<ExecutionUnit> executionUnits,
                            @NotNull final List<WritableVirtualClass> classFiles,
                            @NotNull final ExecutorContext context,
                            @NotNull final ExecutorService validatorExecutor,
                            @NotNull final ExecutorService enhancerExecutor,
                            @NotNull final DefaultFileCreator fileCreator,
                            @NotNull final FileLoader fileLoader,
                            final ClassFileRegistry classFileRegistry,
                            @NotNull Consumer<List<Diagnostic>> diagnosticsConsumer) {
        this.round = round;
        this.context = context;
        // Each round gets its own copies of the dependency sets, which are emptied as units
        // complete.
        unitDependencies.forEach((unit, dependencies) -> this.unitDependencies.put(unit, new HashSet<>(dependencies)));
        // A copy, so later changes to the caller's list don't alter which finalizers this round
        // runs.
        this.executionUnits = new ArrayList<>(executionUnits);
        this.classFiles = classFiles;
        this.validatorExecutor = validatorExecutor;
        this.enhancerExecutor = enhancerExecutor;
        this.fileCreator = fileCreator;
        this.fileLoader = fileLoader;
        this.classFileRegistry = classFileRegistry;
        this.diagnosticsConsumer = diagnosticsConsumer;
    }

    /**
     * Returns true when no class file or finalizer produced error diagnostics. An interrupt of the
     * calling thread ends it with InterruptedException. A task that ends with any exception other
     * than FatalErrorException surfaces here as ExecutionException, and the finalizers are then
     * not run.
     */
    boolean run() throws InterruptedException, ExecutionException {
        // Units with an empty dependency set are ready at once. Example: A and B with no
        // dependencies and C depending on {A, B} give the roots A and B, while C waits until both
        // complete.
        final List<ExecutionUnit> fakeRoots =
                unitDependencies.entrySet()
                                .stream()
                                .filter(dependencies -> dependencies.getValue().isEmpty())
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toUnmodifiableList());

        // All roots leave the map before any is scheduled. If B stayed in the map while A, having
        // no class files, completed inside schedule(), the consumer would find B's empty set and
        // schedule B a second time.
        fakeRoots.forEach(unitDependencies::remove);
        fakeRoots.forEach(this::schedule);

        // Validator tasks and sequential enhancer tasks schedule a unit's dependents from inside
        // the task that completes its last class file. A parallel enhancer's future waits for its
        // subtasks unless a fail-fast failure ends it early. New futures are therefore pushed
        // before the future that caused them is done.
        while (!futures.empty()) {
            checkInterrupted();

            // In fail-fast mode a failure stops the waiting; futures still on the stack are left
            // running and are not awaited.
            if (failed.get() && context.isFailFast()) {
                break;
            }

            // get() blocks until the task ends and rethrows its exception wrapped in
            // ExecutionException. LIFO order doesn't matter, because every future is awaited.
            futures.pop().get();
        }

        // Holds only when every scheduled unit finished all its class files; a unit left here was
        // never unblocked, which fail-fast allows after a failure.
        assert unitDependencies.isEmpty() || (failed.get() && context.isFailFast()) : String.format("There are remaining parallel executions units: '%s'.",
                                                          unitDependencies.keySet()
                                                                          .stream()
                                                                          .map(ExecutionUnit::getId)
                                                                          .collect(Collectors.joining(", ")));

        // Without fail-fast the finalizers run even after earlier failures, and each finalizer's
        // result is still recorded.
        if (!failed.get() || !context.isFailFast()) {
            for (ExecutionUnit executionUnit : executionUnits) {
                if (!(executionUnit instanceof Finalizer)) {
                    // Any other type aborts the run here, possibly after earlier finalizers have
                    // already run.
                    throw new IllegalStateException(
                            String.format("Unknown execution unit type '%s'.", executionUnit.getClass().getName()));
                }

                // Finalizers run one after another, in list order, on the thread that called
                // run().
                boolean result = runFinalizer((Finalizer) executionUnit);

                if (!result) {
                    failed.set(true);
                    // Under fail-fast the first failing finalizer stops the rest.
                    if (context.isFailFast()) {
                        break;
                    }
                }
            }
        }

        return !failed.get();
    }


    /**
     * Wraps a ready unit in a task and submits it. run() calls this for roots, and the completion
     * consumer calls it for dependents while holding the write lock.
     */
    private void schedule(@NotNull final ExecutionUnit executionUnit) {
        // Create completion consumer
        Consumer<ExecutionUnitTask<?>> completionConsumer = createCompletionConsumer();
        // Round 1 restricts the class files to those selected by the unit's incremental build capability.
        ExecutionUnitTask<?> task =
                new ExecutionUnitTask<>(executionUnit, round == 1 ?
                        classFileRegistry.getClassFiles(executionUnit.getIncrementalBuildCapability()) : classFiles,
                        completionConsumer);

        // Schedule the work depending on its concrete sub type.
        if (task.unit instanceof Enhancer) {
            //noinspection unchecked
            futures.add(submitEnhancer((ExecutionUnitTask<Enhancer>) task));
        } else if (task.unit instanceof Validator) {
            //noinspection unchecked
            futures.addAll(scheduleValidator((ExecutionUnitTask<Validator>) task));
        } else {
            // Only Enhancer and Validator units can be scheduled; a Finalizer placed in the
            // dependency map ends up here.
            throw new IllegalStateException(
                    String.format("Unknown parallel execution unit sub type '%s'.",
                                  task.unit.getClass().getName()));
        }

        // A unit without class files completes at once, so its dependents are still scheduled.
        if (task.classFiles.isEmpty()) {
            // When reached from the completion consumer, this nested completion re-acquires the
            // write lock on the same thread, which ReentrantReadWriteLock allows.
            task.complete();
        }
    }


    /**
     * Builds the callback that counts down a task's class files and, on the last one, releases and
     * schedules the units whose dependencies have now all finished.
     */
    @NotNull
    private Consumer<ExecutionUnitTask<?>> createCompletionConsumer() {
        // Invoked once per class file, or once for a unit without class files. decrementAndGet
        // lets exactly one caller see zero, so the unit's dependents are released once.
        return task -> {
            // An empty task starts at zero and completes once, so it takes 0 directly instead of
            // decrementing to -1. Example: a unit with 3 class files sees 2, 1 and 0, and only the
            // caller that sees 0 goes on.
            int remaining = task.classFiles.isEmpty() ? 0 : task.remaining.decrementAndGet();
            LOGGER.trace("Execution unit with ID '{}' has {} remaining execution.",
                         task.unit.getId(),
                         remaining);
            if (remaining == 0) {
                // unitDependencies is a plain HashMap, and each completion both edits its sets and
                // schedules units, so completions must not overlap.
                ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
                writeLock.lock();
                try {
                    LOGGER.debug("The execution unit with ID '{}' finished for this execution round.",
                                 task.unit.getId());
                    // A unit is removed from the map before it is scheduled, so a finishing unit
                    // must no longer be a key.
                    assert !unitDependencies.containsKey(task.unit);

                    // Units are collected first and removed after forEach, since removing from the
                    // HashMap during forEach would throw ConcurrentModificationException. All of them
                    // leave the map before the first is scheduled, as a unit without class files
                    // completes inside schedule() and must not find the others still waiting.
                    Set<ExecutionUnit> newExecutionUnits = new HashSet<>();
                    unitDependencies.forEach((newExecutionUnit, dependencies) -> {
                        LOGGER.debug(
                                "Remove dependency to execution unit with ID '{}' " + "from execution unit with ID '{}'.",
                                task.unit.getId(),
                                newExecutionUnit.getId());
                        // Removing the unit from a set that never held it changes nothing.
                        // Example: with C waiting on {A, B}, A finishing leaves {B}, and B
                        // finishing leaves {} and makes C ready.
                        dependencies.remove(task.unit);
                        if (dependencies.isEmpty()) {
                            newExecutionUnits.add(newExecutionUnit);
                        } else {
                            LOGGER.debug("The Execution unit '{}' waits for the finishing of the execution units with " +
                                         "IDs: '{}'.",
                                         newExecutionUnit::getId,
                                         () -> dependencies.stream()
                                                           .map(ExecutionUnit::getId)
                                                           .collect(Collectors.joining(", ")));
                        }
                    });
                    newExecutionUnits.forEach(unitDependencies::remove);
                    newExecutionUnits.forEach(executionUnit -> {
                        LOGGER.debug("All depended execution units of the execution unit with ID '{}' are finished. " +
                                     "This execution unit will be scheduled now.",
                                     executionUnit.getId());
                        // Scheduling happens while the lock is held, so a completion on another
                        // thread waits until all newly ready units are submitted.
                        schedule(executionUnit);
                    });
                } finally {
                    writeLock.unlock();
                }
            }
        };
    }


    /**
     * Thread.interrupted() clears the flag it reads, so the interrupt is carried on as an
     * InterruptedException that ends run().
     */
    private void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }


    /**
     * Returns one future for a sequential validator or one per class file for a parallel one. An
     * empty class file list gives an empty list under PARALLEL and a task that loops over nothing
     * under SEQUENTIAL.
     */
    @NotNull
    private List<Future<Void>> scheduleValidator(@NotNull final ExecutionUnitTask<Validator> task) {
        LOGGER.debug("Schedule validator with ID '{}' for {} class files with order '{}'.",
                     task.unit.getId(),
                     task.classFiles.size(),
                     task.unit.getExecutionOrder());

        switch (task.unit.getExecutionOrder()) {
            case PARALLEL:
                return submitParallelValidators(task);
            case SEQUENTIAL:
                return List.of(submitValidatorTask(task));
            default:
                throw new IllegalStateException(String.format("Unknown execution order '%s'.",
                                                              task.unit.getExecutionOrder()));
        }

    }


    /**
     * Validates the task's class files one after another in a single executor task, completing
     * each file before the next one starts.
     */
    @NotNull
    private Future<Void> submitValidatorTask(@NotNull final ExecutionUnitTask<Validator> task) {
        return validatorExecutor.submit(() -> {
            boolean success = true;

            for (WritableVirtualClass classFileEntry : task.classFiles) {
                // Under fail-fast the loop stops at the first failing class. Files left unvisited
                // are never completed, so remaining stays above zero and the unit's dependents are
                // not scheduled.
                if (context.isFailFast() && !success) {
                    break;
                }

                // Each class gets a new wrapper, so its diagnostics cover this file only. State
                // and field instructions are passed as method references on the entry.
                DefaultClassFileToValidate classToValidate =
                        new DefaultClassFileToValidate(classFileEntry.getNode(), fileLoader,
                                                       classFileEntry::getState,
                                                       classFileEntry::getFieldInstructions, this.context.isIncremental());
                String classFileName = classFileEntry.getNode().name;
                long startTime = System.nanoTime();
                // Both tracer events get the same start time, and the end event sits in finally,
                // so it is recorded even if validate throws.
                context.getTracer().validatorTaskStart(task.unit.getId(), classFileName, round, startTime);
                try {
                    LOGGER.debug("Run validator '{}' for class '{}'.", task.unit.getId(), classFileName);
                    // A FatalErrorException must come with its error diagnostic already recorded,
                    // which the assert checks; the failure is then found from the diagnostics
                    // below. Any other exception leaves the lambda before complete(), so the unit
                    // never reaches zero and run() gets the exception through Future.get().
                    task.unit.validate(classToValidate);
                } catch (FatalErrorException e) {
                    assert classToValidate.getDiagnostics().contains(e.getErrorDiagnostic());
                } finally {
                    context.getTracer().validatorTaskEnd(task.unit.getId(), classFileName, round, startTime);
                }

                // Diagnostics are passed on for every class, whether it failed or not.
                diagnosticsConsumer.accept(classToValidate.getDiagnostics());

                boolean result = !classToValidate.hasErrorDiagnostics();

                if (!result) {
                    success = false;
                    LOGGER.debug("Validator with ID '{}' for class '{}' failed ({} diagnostic(s)).",
                                 task.unit.getId(),
                                 classFileName,
                                 classToValidate.getDiagnostics().size());
                } else {
                    LOGGER.debug("Validator with ID '{}' for class '{}' was successfully ({} diagnostic(s)).",
                                 task.unit.getId(),
                                 classFileName,
                                 classToValidate.getDiagnostics().size());
                }
                // Completes this class file even after a failure, so without fail-fast a failing
                // unit still releases its dependents.
                task.complete();
            }

            if (!success) {
                // The shared flag is set once per task, after the loop.
                failed.set(true);
            }

            return null;
        });
    }

    /**
     * Submits one validator task per class file. The chunk loops only group the submissions, and
     * each file still gets its own future.
     */
    @NotNull
    private List<Future<Void>> submitParallelValidators(@NotNull final ExecutionUnitTask<Validator> task) {
        // Submit work for parallel execution
        final List<Future<Void>> futures = new ArrayList<>();
        // Example: 5 files with chunk size 2 visit i = 0,1, then 2,3, then 4, giving 5 futures.
        // getMaxChunkSize() must be at least 1, since i only advances inside the inner loop.
        for (int i = 0; i < task.classFiles.size(); ) {
            for (int j = 0; j < context.getMaxChunkSize() && i < task.classFiles.size(); j++) {
                // i advances here, so each iteration gets its own effectively final entry for the
                // lambda to capture.
                WritableVirtualClass classFileEntry = task.classFiles.get(i++);

                Future<Void> future = validatorExecutor.submit(() -> {
                    DefaultClassFileToValidate classToValidate =
                            new DefaultClassFileToValidate(classFileEntry.getNode(), fileLoader,
                                                           classFileEntry::getState,
                                                           classFileEntry::getFieldInstructions,
                                                           this.context.isIncremental());
                    String classFileName = classFileEntry.getNode().name;
                    long startTime = System.nanoTime();
                    context.getTracer()
                           .validatorTaskStart(task.unit.getId(), classFileName, round, startTime);
                    try {
                        LOGGER.debug("Run validator '{}' for class '{}'.", task.unit.getId(), classFileName);
                        task.unit.validate(classToValidate);
                    } catch (FatalErrorException e) {
                        assert classToValidate.getDiagnostics().contains(e.getErrorDiagnostic());
                    } finally {
                        context.getTracer()
                               .validatorTaskEnd(task.unit.getId(), classFileName, round, startTime);
                    }

                    diagnosticsConsumer.accept(classToValidate.getDiagnostics());

                    boolean result = !classToValidate.hasErrorDiagnostics();

                    if (!result) {
                        // Each class reports failure on its own and does not stop the others;
                        // fail-fast is not checked inside a parallel validator.
                        failed.set(true);
                        LOGGER.debug("Validator '{}' for class '{}' failed ({} diagnostic(s)).",
                                     task.unit.getId(),
                                     classFileName,
                                     classToValidate.getDiagnostics().size());
                    } else {
                        LOGGER.debug("Validator '{}' for class '{}' was successfully ({} diagnostic(s)).",
                                     task.unit.getId(),
                                     classFileName,
                                     classToValidate.getDiagnostics().size());
                    }
                    // Whichever class file finishes last, on any thread, brings remaining to zero
                    // and releases the dependents.
                    task.complete();

                    return null;
                });

                futures.add(future);
            }
        }
        return futures;
    }


    /**
     * Unlike validators, both orders yield a single future, because the parallel case wraps its
     * per-class futures in one coordinating task.
     */
    @NotNull
    private Future<Void> submitEnhancer(@NotNull final ExecutionUnitTask<Enhancer> task) {
        LOGGER.debug("Schedule enhancer with ID '{}' for {} class files with order '{}'.",
                     task.unit.getId(),
                     task.classFiles.size(),
                     task.unit.getExecutionOrder());

        switch (task.unit.getExecutionOrder()) {
            case PARALLEL:
                return submitParallelEnhancers(task);
            case SEQUENTIAL:
                return submitEnhancerTask(task);
            default:
                throw new IllegalStateException(String.format("Unknown execution order '%s'.",
                                                              task.unit.getExecutionOrder()));
        }
    }


    /**
     * Sequential counterpart of submitValidatorTask, with the same fail-fast stop and per-file
     * completion. Its wrapper also receives the file's modifier and the file creator.
     */
    @NotNull
    private Future<Void> submitEnhancerTask(@NotNull final ExecutionUnitTask<Enhancer> task) {
        return enhancerExecutor.submit(() -> {
            boolean success = true;
            for (WritableVirtualClass classFileEntry : task.classFiles) {
                if (context.isFailFast() && !success) {
                    break;
                }

                DefaultClassFileToEnhance classToEnhance =
                        new DefaultClassFileToEnhance(classFileEntry.getNode(), fileLoader,
                                                      classFileEntry.getModifier(), fileCreator,
                                                      classFileEntry::getState, classFileEntry::getFieldInstructions,
                                                      this.context.isIncremental());
                String classFileName = classFileEntry.getNode().name;
                long startTime = System.nanoTime();
                context.getTracer().enhancerTaskStart(task.unit.getId(), classFileName, round, startTime);
                try {
                    LOGGER.debug("Run enhancer with ID '{}' for class '{}'.", task.unit.getId(), classFileName);
                    task.unit.enhance(classToEnhance);
                } catch (FatalErrorException e) {
                    assert classToEnhance.getDiagnostics().contains(e.getErrorDiagnostic());
                } finally {
                    context.getTracer().enhancerTaskEnd(task.unit.getId(), classFileName, round, startTime);
                }

                diagnosticsConsumer.accept(classToEnhance.getDiagnostics());

                boolean result = !classToEnhance.hasErrorDiagnostics();

                if (!result) {
                    success = false;
                    LOGGER.debug("Enhancer with ID '{}' for class '{}' failed ({} diagnostic(s)).",
                                 task.unit.getId(),
                                 classFileName,
                                 classToEnhance.getDiagnostics().size());
                } else {
                    LOGGER.debug("Enhancer with ID '{}' for class '{}' was successfully ({} diagnostic(s)).",
                                 task.unit.getId(),
                                 classFileName,
                                 classToEnhance.getDiagnostics().size());
                }

                // As for validators, a fail-fast break leaves later files uncompleted, so the
                // dependents of this enhancer are not released.
                task.complete();
            }

            if (!success) {
                failed.set(true);
            }

            return null;
        });
    }

    /**
     * Returns the future of a coordinating task on enhancerExecutor. That task submits one subtask
     * per class file and waits for them, so run() sees the unit's work done only when the
     * coordinator ends.
     */
    @NotNull
    private Future<Void> submitParallelEnhancers(@NotNull final ExecutionUnitTask<Enhancer> task) {
        return enhancerExecutor.submit(() -> {

            try {
                Set<Future<Boolean>> futureSet = new HashSet<>();
                for (int i = 0; i < task.classFiles.size(); ) {
                    for (int j = 0; j < context.getMaxChunkSize() && i < task.classFiles.size(); j++) {
                        WritableVirtualClass classFileEntry = task.classFiles.get(i++);
                        // Subtasks run on validatorExecutor, so they don't compete for
                        // enhancerExecutor threads with the coordinating task blocked on them
                        // below.
                        Future<Boolean> future = validatorExecutor.submit(() -> {
                            DefaultClassFileToEnhance classToEnhance =
                                    new DefaultClassFileToEnhance(classFileEntry.getNode(), fileLoader,
                                                                  classFileEntry.getModifier(), fileCreator,
                                                                  classFileEntry::getState,
                                                                  classFileEntry::getFieldInstructions,
                                                                  this.context.isIncremental());
                            String classFileName = classFileEntry.getNode().name;
                            long startTime = System.nanoTime();
                            context.getTracer()
                                   .enhancerTaskStart(task.unit.getId(), classFileName, round, startTime);
                            try {
                                LOGGER.debug("Run enhancer with ID '{}' for class '{}'.",
                                             task.unit.getId(),
                                             classFileName);
                                task.unit.enhance(classToEnhance);
                            } catch (FatalErrorException e) {
                                assert classToEnhance.getDiagnostics().contains(e.getErrorDiagnostic());
                            } finally {
                                context.getTracer()
                                       .enhancerTaskEnd(task.unit.getId(), classFileName, round, startTime);
                            }

                            diagnosticsConsumer.accept(classToEnhance.getDiagnostics());

                            boolean result = !classToEnhance.hasErrorDiagnostics();

                            if (!result) {
                                // Unlike sequential enhancer tasks, the flag is set per failing
                                // class, at once.
                                failed.set(true);
                                LOGGER.debug("Enhancer with ID '{}' for class '{}' failed ({} diagnostic(s)).",
                                             task.unit.getId(),
                                             classFileName,
                                             classToEnhance.getDiagnostics().size());
                            } else {
                                LOGGER.debug("Enhancer with ID '{}' for class '{}' was successfully ({} diagnostic(s)).",
                                             task.unit.getId(),
                                             classFileName,
                                             classToEnhance.getDiagnostics().size());
                            }
                            task.complete();

                            // The returned result lets the coordinating task see this class's
                            // failure without reading the shared flag.
                            return result;
                        });

                        futureSet.add(future);
                    }
                }

                // Waits in HashSet iteration order, not submission order. Under fail-fast the
                // first failed result ends the wait, and the remaining subtasks keep running on
                // their own.
                for (Future<Boolean> booleanFuture : futureSet) {
                    boolean result = booleanFuture.get();
                    if (!result && context.isFailFast()) {
                        return null;
                    }
                }

                return null;
            } catch (ExecutionException | InterruptedException e) {
                // A subtask's exception, or an interrupt while waiting, is rethrown unchecked, and
                // run() then receives it as an ExecutionException from this task's future.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Runs one finalizer synchronously on the calling thread and reports whether it left no error
     * diagnostics. Its context resolves a class name or a file name to the modifier of the
     * registry entry, and can ask whether the registry holds a class.
     */
    private boolean runFinalizer(@NotNull final Finalizer finalizer) {
        // This local shadows the context field, so the executor context is reached through
        // this.context below.
        DefaultFinalizeContext context =
                new DefaultFinalizeContext(fileLoader,
                                           fileCreator,
                                           fileName -> classFileRegistry.getByClassName(fileName).getModifier(),
                                           classFileRegistry::containsClass,
                                           fileName -> classFileRegistry.getByFileName(fileName).getModifier(),
                                           this.context.isIncremental());

        long startTime = System.nanoTime();
        this.context.getTracer().finalizerTaskStart(finalizer.getId(), round, startTime);
        // As on the executors' threads, frame computation must see the classes of this execution.
        final Thread thread = Thread.currentThread();
        final ClassLoader contextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(classFileRegistry.getClassLoader());
        try {
            LOGGER.debug("Run finalizer with ID '{}'.", finalizer.getId());
            finalizer.finalizeExecutionRound(context);
        } catch (FatalErrorException e) {
            // Same contract as for units: a fatal error must already be among the diagnostics.
            assert context.getDiagnostics().contains(e.getErrorDiagnostic());
        } finally {
            // Restored in finally, so the caller's class loader comes back even if the finalizer
            // throws.
            thread.setContextClassLoader(contextClassLoader);
            this.context.getTracer()
                        .finalizerTaskEnd(finalizer.getId(), round, startTime);
        }

        diagnosticsConsumer.accept(context.getDiagnostics());

        // This does not set the failed flag; run() does that from the returned value.
        boolean result = !context.hasErrorDiagnostics();

        if (!result) {
            LOGGER.debug("Finalizer with ID '{}' failed ({} diagnostic(s)).",
                         finalizer.getId(),
                         context.getDiagnostics().size());
        } else {
            LOGGER.debug("Finalizer with ID '{}' was successfully ({} diagnostic(s)).",
                         finalizer.getId(),
                         context.getDiagnostics().size());
        }

        return result;
    }


    /**
     * Binds a unit to the class files it handles in this round and counts how many of them are
     * still to complete.
     */
    private static final class ExecutionUnitTask<T extends ExecutionUnit> {

        private final T unit;
        private final AtomicInteger remaining;
        private final Consumer<ExecutionUnitTask<?>> completionConsumer;
        private final List<WritableVirtualClass> classFiles;

        private ExecutionUnitTask(@NotNull final T unit,
                                  @NotNull final List<WritableVirtualClass> classFiles,
                                  @NotNull final Consumer<ExecutionUnitTask<?>> completionConsumer) {
            this.unit = unit;
            this.classFiles = classFiles;
            // Starts at the number of class files, and each completion lowers it by one through
            // the consumer. An empty list never decrements and completes once at zero.
            this.remaining = new AtomicInteger(classFiles.size());
            this.completionConsumer = completionConsumer;
        }

        /**
         * Must be called once per class file, or once for an empty list; an extra call would push
         * remaining below zero, and a missing one keeps the dependents waiting.
         */
        private void complete() {
            this.completionConsumer.accept(this);
        }
    }

}
