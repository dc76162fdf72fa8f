/*
 * Declares paired start and end callbacks that a compile-time analysis run can report to, each
 * carrying a timestamp and usually an identifying path, class name, unit ID or round. Every
 * instance method is a default with an empty body, so an implementation overrides only the events
 * it wants and ignores the rest. A tracer matches a Start call to its End call through the shared
 * argument and subtracts the timestamps to get a duration. EMPTY overrides nothing and so records
 * nothing, while createPerformanceTracer returns a tracer bound to a log file.
 */
package com.calnolio.compile_superjava.trace;

import com.calnolio.compile_base.util.Classpath;
import com.calnolio.compile_superjava.component.DiagnosticListener;
import com.calnolio.compile_superjava.component.SourceDir;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.trace._internal.PerformanceTracer;

import java.lang.module.ModuleReference;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Trace interface to log runtime information during the compile-time analysis phase. 
 * </p>
 * <br />
 *
 */
public interface SuperJavaTracer {

	/**
	 * Empty trace object that does not log any information.
	 */
	public static SuperJavaTracer EMPTY = new SuperJavaTracer() {};
	
	/**
	 * Create a default performance tracer instance that will log time information during
	 * code instrumentation.
	 * 
	 * @param logFile    : A path to a file into which logging information can be exported.
	 * @return default performance trace.
	 */
	public static @NotNull SuperJavaTracer createPerformanceTracer(@NotNull Path logFile) {
		// The path goes straight to the PerformanceTracer constructor, and nothing here checks or
		// creates the file, so any handling of a missing or unwritable path is left to that class.
		return new PerformanceTracer(logFile);
	}

	/**
	 * Timestamps are plain longs, and the interface fixes no unit or clock, so a duration is only
	 * meaningful between two values taken from the same source.
	 */
	default void executionStart(long timestamp) {
	}

	/**
	 * This is a separate default overload, not a bridge to the newer one, so an implementation
	 * that overrides only the fourteen-argument version will not see calls made through this one.
	 */
	@Deprecated(forRemoval = true)
	default void executorContextCreated(
		@NotNull Classpath classpath,
		@NotNull Path classesInputDir,
		@NotNull Path classesOutputDir,
		@NotNull Path resourcesInputDir,
		@NotNull Path resourcesOutputDir,
		@NotNull Supplier<Set<SourceDir>> sourceResourcesDirs,
		@NotNull Supplier<List<DiagnosticListener>> diagnosticListeners,
		@NotNull Supplier<Set<SuperJavaComponent>> enabledComponents,
		int maxParallelExecution,
		int maxClassFilesChunkSize,
		boolean disableModuleSystem,
		boolean failFast
	) {}

	/**
	 * The three Supplier parameters let a tracer build the source dirs, listeners and components
	 * only when it reads them, while incrementalModifiedFiles is passed as a ready Set.
	 */
	default void executorContextCreated(
		@NotNull Classpath classpath,
		@NotNull Path classesInputDir,
		@NotNull Path classesOutputDir,
		@NotNull Path resourcesInputDir,
		@NotNull Path resourcesOutputDir,
		@NotNull Supplier<Set<SourceDir>> sourceResourcesDirs,
		@NotNull Supplier<List<DiagnosticListener>> diagnosticListeners,
		@NotNull Supplier<Set<SuperJavaComponent>> enabledComponents,
		int maxParallelExecution,
		int maxClassFilesChunkSize,
		boolean disableModuleSystem,
		boolean failFast,
		boolean incremental,
		@NotNull Set<Path> incrementalModifiedFiles
	) {}


	/**
	 * success is the only outcome flag on any End hook, so it is how a tracer tells a failed run's
	 * end from a normal one.
	 */
	default void executionEnd(boolean success, long timestamp) {
	}
	
	/**
	 * These plural hooks take the input directory as their key, while the singular hooks below
	 * take one class file path, so the two kinds can be nested without clashing.
	 */
	default void readInputClassFilesStart(@NotNull Path input, long timestamp) { 
	}
	
	default void readInputClassFilesEnd(@NotNull Path input, long timestamp) {
	}
	
	default void readInputClassFileStart(@NotNull Path classFile, long timestamp) {
	}
	
	default void readInputClassFileEnd(@NotNull Path classFile, long timestamp) {
	}

	/**
	 * A single file read is split into a disk-read pair and a class-node pair, so a tracer can
	 * tell I/O time apart from the time spent building the node.
	 */
	default void readInputClassFileReadDiskStart(@NotNull Path classFile, long timestamp) {
	}

	default void readInputClassFileReadDiskEnd(@NotNull Path classFile, long timestamp) {
	}

	default void readInputClassFileCreateClassNodeStart(@NotNull Path classFile, long timestamp) {
	}

	default void readInputClassFileCreateClassNodeEnd(@NotNull Path classFile, long timestamp) {
	}

	/**
	 * All ten module-node hooks from here on are marked for removal, but they stay default no-ops
	 * so that existing implementations overriding them still compile.
	 */
	@Deprecated(forRemoval = true)
	default void collectModuleNodesStart(long timestamp) { }
	@Deprecated(forRemoval = true)
	default void collectModuleNodesEnd(long timestamp) { }

	@Deprecated(forRemoval = true)
	default void collectClassLoaderModuleNodesStart(long timestamp) { }
	@Deprecated(forRemoval = true)
	default void collectClassLoaderModuleNodesEnd(long timestamp) { }

	@Deprecated(forRemoval = true)
	default void collectSystemModuleNodesStart(long timestamp) { }
	@Deprecated(forRemoval = true)
	default void collectSystemModuleNodesEnd(long timestamp) { }

	@Deprecated(forRemoval = true)
	default void collectClassLoaderModuleNodeStart(@NotNull ModuleReference moduleRef, long timestamp) { }
	@Deprecated(forRemoval = true)
	default void collectClassLoaderModuleNodeEnd(@NotNull ModuleReference moduleRef, long timestamp) { }

	@Deprecated(forRemoval = true)
	default void collectSystemModuleNodeStart(@NotNull ModuleReference moduleRef, long timestamp) { }
	@Deprecated(forRemoval = true)
	default void collectSystemModuleNodeEnd(@NotNull ModuleReference moduleRef, long timestamp) { }
	
	default void initializeVirtualFileSystemStart(long timestamp) {
	}
	
	default void initializeVirtualFileSystemEnd(long timestamp) {
	}
	
	default void initializeSuperJavaExecutorStart(long timestamp) {
	}
	
	default void initializeSuperJavaExecutorEnd(long timestamp) {
	}

	default void createSuperJavaClassLoaderStart(long timestamp) {
	}

	default void createSuperJavaClassLoaderEnd(long timestamp) {
	}
	
	/**
	 * A per-file write is split into annotation, verification and disk-write sub-steps, each with
	 * its own pair keyed by the same classFile path.
	 */
	default void writeModifiedFilesStart(long timestamp) {
	}
	
	default void writeModifiedFilesEnd(long timestamp) {
	}
	
	default void writeModifiedFileStart(@NotNull Path classFile, long timestamp) {
	}
	
	default void writeModifiedFileEnd(@NotNull Path classFile, long timestamp) {
	}

	default void writeModifiedFileApplySuperJavaAnnotationsStart(Path classFile, long timestamp) {
	}

	default void writeModifiedFileApplySuperJavaAnnotationsEnd(Path classFile, long timestamp) {
	}

	default void writeModifiedFileVerifyClassStart(@NotNull Path classFile, long timestamp) {
	}

	default void writeModifiedFileVerifyClassEnd(@NotNull Path classFile, long timestamp) {
	}

	default void writeModifiedFileDiskWriteStart(@NotNull Path classFile, long timestamp) {
	}

	default void writeModifiedFileDiskWriteEnd(@NotNull Path classFile, long timestamp) {
	}
	
	
	default void componentsExecutionStart(long timestamp) {
	}
	
	default void componentsExecutionEnd(long timestamp) {
	}
	
	/**
	 * These pairs are keyed by a class name string rather than a Path, so a tracer matching events
	 * by key needs to keep the two key types apart.
	 */
	default void createTypeNodeWithHierarchyStart(@NotNull String className, long timestamp) {
	}
	
	default void createTypeNodeWithHierarchyEnd(@NotNull String className, long timestamp) {
	}

	default void loadClassFileByCreateNewClassNodeStart(@NotNull String cachedClassName, long timestamp) {
	}

	default void loadClassFileByCreateNewClassNodeEnd(@NotNull String cachedClassName, long timestamp) {
	}
	
	/**
	 * Both calls carry the same round number, which serves as the key for pairing them; the
	 * interface sets no starting value or range for round.
	 */
	default void executionRoundStart(int round, long timestamp) {
	}

	default void executionRoundEnd(int round, long timestamp) {
	}
	
	/**
	 * Task hooks repeat the round number, so a tracer can attribute each task to the
	 * executionRound pair that encloses it. Validator and enhancer tasks are keyed by the unit ID
	 * and class name pair, while finalizer tasks are keyed by the unit ID alone.
	 */
	default void validatorTaskStart(@NotNull String unitId, @NotNull String className, int round, long timestamp) {
	}
	
	default void validatorTaskEnd(@NotNull String unitId, String className, int round, long timestamp) {
	}
	
	default void enhancerTaskStart(@NotNull String unitId, String className, int round, long timestamp) {
	}
	
	default void enhancerTaskEnd(@NotNull String unitId, String className, int round, long timestamp) {
	}

	default void finalizerTaskStart(@NotNull String unitId, int round, long timestamp) {
	}

	default void finalizerTaskEnd(@NotNull String unitId, int round, long timestamp) {
	}

}
