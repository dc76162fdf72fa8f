/*
 * Runs a SuperJava post-processing pass once javac finishes compiling, configured by key=value
 * arguments. init registers a task listener. While PARSE events start and no "src" ancestor has
 * been found yet, the listener walks up from the source file; if out/production/super-java-args
 * exists beside that "src" directory, it builds SuperJava from the file's lines. Otherwise
 * SuperJava is built when COMPILATION finishes, from the plugin's command-line arguments. Keys are
 * checked against a known list, except component.<id>.<key> and source.resources.dir.<id> entries,
 * which are passed on to SuperJava.
 */
package com.calnolio.compile_superjava;

import com.calnolio.compile_base.util.Classpath;
import com.calnolio.compile_superjava.component.DefaultDiagnosticListener;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.trace.SuperJavaTracer;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Plugin;
import com.sun.source.util.TaskEvent;
import com.sun.source.util.TaskListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SuperJavaCompilerPlugin implements Plugin {
    public static final Logger LOGGER = LogManager.getLogger(SuperJavaCompilerPlugin.class);

    public static final String PLUGIN_NAME = "superjava";

    // Arguments
    private static final String COMPONENT_PREFIX = "component.";

    /**
     * Only takes effect on the command line, as the whole argument "ignore-args-file=true" in any
     * letter case, because readArguments checks for it before it decides to read the file.
     */
    public static final String ARG_IGNORE_ARGS_FILE = "ignore-args-file";

    public static final String SUPERJAVA_ARGS_FILENAME = "super-java-args";

    /**
     * Resolved against the parent of the "src" directory, so the file is expected at
     * <root>/out/production/super-java-args.
     */
    public static final Path SUPERJAVA_ARGS_RELATIVE_DIR = Path.of("out", "production");

    public static final String ARG_CLASSPATH = "classpath";

    public static final String ARG_CLASSES_INPUT_DIR = "classes.input.dir";

    public static final String ARG_CLASSES_OUTPUT_DIR = "classes.output.dir";

    public static final String ARG_RESOURCES_INPUT_DIR = "resources.input.dir";

    public static final String ARG_RESOURCES_OUTPUT_DIR = "resources.output.dir";

    public static final String ARG_ENABLED_COMPONENTS = "enabled.components";

    public static final String ARG_DISABLED_COMPONENT_IDS = "disabled.component.ids";

    public static final String ARG_MAX_PARALLEL_EXECUTION = "max.parallel.execution";

    public static final String ARG_MAX_PARALLEL_CLASS_FILES_CHUNK_SIZE = "max.parallel.class.files.chunk.size";

    public static final String ARG_FAIL_FAST = "fail.fast";

    public static final String ARG_DISABLE_MODULE_SYSTEM = "disable.module.system";

    public static final String ARG_TRACE_PERFORMANCE_OUTPUT_DIR = "trace.performance.output.dir";

    private static final String ARG_JAVA_LANGUAGE_LEVEL = "java.language.level";

    /**
     * The rest of the key is the source id, which may contain dots: "source.resources.dir.main=/r"
     * adds /r for the source id "main".
     */
    private static final String SOURCE_RESOURCES_DIR_PREFIX = "source.resources.dir.";

    static class SuperJavaTaskListener implements TaskListener {

        private final String[] arguments;

        /**
         * Set as soon as a "src" ancestor is found, even if no arguments file exists there, so
         * later PARSE events skip the walk.
         */
        private boolean srcDirFound;

        /**
         * Set when building from the file threw; it stops runSuperJava from building a second
         * instance from the command-line arguments.
         */
        private boolean argumentsFileRefused;

        /**
         * Stays null until initialize runs, either from the arguments file during parsing or from
         * the command line at the end of compilation.
         */
        @Nullable
        private SuperJava superJava;

        /**
         * Copied into an array when initialize runs, so components added after that never reach
         * the SuperJava instance.
         */
        private final List<SuperJavaComponent> components;

        /**
         * Applied after the tracer built from trace.performance.output.dir, so when both are
         * present this one wins.
         */
        private SuperJavaTracer tracer;

        SuperJavaTaskListener(String[] args) {
            components = new ArrayList<>();
            superJava = null;
            arguments = args;
        }

        @Override
        public void started(TaskEvent event) {
            // Until a "src" directory is found, each PARSE event starts another upward walk from
            // its own source file.
            if (srcDirFound) {
                return;
            }
            if (!TaskEvent.Kind.PARSE.equals(event.getKind())) {
                return;
            }
            loadArgumentsFile(Path.of(event.getSourceFile().toUri()));
        }

        @Override
        public void finished(TaskEvent event) {
            // COMPILATION is the last task event, so SuperJava works on the finished output.
            if (TaskEvent.Kind.COMPILATION.equals(event.getKind())) {
                runSuperJava();
            }
        }

        void addComponent(@NotNull SuperJavaComponent component) {
            this.components.add(component);
        }

        void setTracer(@NotNull SuperJavaTracer tracer) {
            this.tracer = tracer;
        }

        /**
         * Example: for /p/src/main/java/A.java the walk visits /p/src/main/java, /p/src/main and
         * then /p/src, whose name matches. That gives /p/out/production/super-java-args. The
         * nearest "src" ancestor wins, and a "src" directory directly under the filesystem root is
         * skipped because it has no parent.
         */
        private void loadArgumentsFile(@NotNull Path sourceFile) {
            // Assuming the following directory structure:
            //  - root
            //    - out
            //    - src
            //    - ...
            //  -> We search the SuperJava arguments file from './src/any/sources/located/here/source.java'
            Path srcPath = Path.of("src");
            Path parent = sourceFile.getParent();
            while (parent != null) {
                Path sourceParent = parent.getParent();
                if (sourceParent != null && srcPath.equals(parent.getFileName())) {
                    srcDirFound = true;
                    Path superJavaArgumentsFile = sourceParent.resolve(
                            SUPERJAVA_ARGS_RELATIVE_DIR.resolve(Path.of(SUPERJAVA_ARGS_FILENAME)));
                    // If the file is missing, superJava stays null and runSuperJava later falls
                    // back to the command-line arguments.
                    if (Files.exists(superJavaArgumentsFile)) {
                        try {
                            initialize(superJavaArgumentsFile);
                        } catch (RuntimeException e) {
                            argumentsFileRefused = true;
                            throw e;
                        }
                    }
                    return;
                }
                parent = sourceParent;
            }
        }

        /**
         * Runs after COMPILATION. If no arguments file was found, SuperJava is built from the
         * command-line arguments only; after a refused arguments file it does not run, and the
         * refusal fails the javac run. A false result from execute() becomes an exception, which
         * fails the javac run.
         */
        private void runSuperJava() {
            if (argumentsFileRefused) {
                return;
            }
            try {
                if (superJava == null) {
                    initialize(null);
                }
                // initialize either assigns superJava or throws, so it is non-null here.
                assert superJava != null;
                if (!superJava.execute()) {
                    throw new IllegalStateException("SuperJava failed. See output for errors.");
                }
            } catch (IOException e) {
                // TaskListener methods cannot throw checked exceptions, so the IOException is
                // wrapped to fail the javac run.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Throws if it is called a second time. A file found during parsing makes any later call
         * fail, which is why runSuperJava checks for null first.
         */
        private void initialize(@Nullable Path argumentsFile) {
            if (superJava != null) {
                throw new IllegalStateException("SuperJava already initialized.");
            }
            // Arguments come either from the file or from the command line, never a merge of both.
            final Map<String, String> argumentMap = parseArguments(
                    readArguments(arguments, argumentsFile),
                    ARG_CLASSPATH,
                    ARG_CLASSES_INPUT_DIR,
                    ARG_CLASSES_OUTPUT_DIR,
                    ARG_RESOURCES_INPUT_DIR,
                    ARG_RESOURCES_OUTPUT_DIR,
                    ARG_ENABLED_COMPONENTS,
                    ARG_DISABLED_COMPONENT_IDS,
                    ARG_MAX_PARALLEL_EXECUTION,
                    ARG_MAX_PARALLEL_CLASS_FILES_CHUNK_SIZE,
                    ARG_FAIL_FAST,
                    ARG_IGNORE_ARGS_FILE,
                    ARG_DISABLE_MODULE_SYSTEM,
                    ARG_TRACE_PERFORMANCE_OUTPUT_DIR,
                    ARG_JAVA_LANGUAGE_LEVEL
            );
            // The message is built in a supplier, so the map is formatted only when debug logging
            // is enabled.
            LOGGER.debug("SuperJava arguments are: {}.",
                    () -> argumentMap.entrySet().stream()
                            .map(entry -> String.format("'%s' -> '%s'", entry.getKey(), entry.getValue()))
                            .collect(Collectors.joining(", "))
            );
            // classes.input.dir is the only required key, and the output directory defaults to it,
            // so classes are rewritten in place when no output directory is given.
            requireArguments(argumentMap, ARG_CLASSES_INPUT_DIR);
            superJava = new SuperJava(
                    parseClasspath(argumentMap.get(ARG_CLASSPATH)),
                    Path.of(argumentMap.get(ARG_CLASSES_INPUT_DIR)),
                    Path.of(argumentMap.getOrDefault(ARG_CLASSES_OUTPUT_DIR,
                            argumentMap.get(ARG_CLASSES_INPUT_DIR))),
                    components.toArray(new SuperJavaComponent[0])
            );
            superJava.addDiagnosticListener(new DefaultDiagnosticListener());
            // Blank ids are dropped: "a,,b" yields [a, b], and an empty value yields an empty
            // array that is still passed to the setter.
            Optional.ofNullable(argumentMap.get(ARG_ENABLED_COMPONENTS))
                    .map(enabledComponents -> Arrays.stream(enabledComponents.split(","))
                            .filter(componentId -> !componentId.isBlank())
                            .toArray(String[]::new))
                    .ifPresent(superJava::setEnabledComponentIds);
            Optional.ofNullable(argumentMap.get(ARG_DISABLED_COMPONENT_IDS))
                    .map(disabledComponentIds -> Arrays.stream(disabledComponentIds.split(","))
                            .filter(componentId -> !componentId.isBlank())
                            .toArray(String[]::new))
                    .ifPresent(superJava::setDisabledComponentIds);
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which aborts
            // initialization.
            Optional.ofNullable(argumentMap.get(ARG_MAX_PARALLEL_EXECUTION))
                    .ifPresent(maxParallelExecution -> superJava.setMaxParallelExecution(
                            Integer.parseInt(maxParallelExecution)));
            Optional.ofNullable(argumentMap.get(ARG_MAX_PARALLEL_CLASS_FILES_CHUNK_SIZE))
                    .ifPresent(chunkSize -> superJava.setMaxClassFilesChunkSize(Integer.parseInt(chunkSize)));
            Optional.ofNullable(argumentMap.get(ARG_RESOURCES_INPUT_DIR))
                    .ifPresent(path -> superJava.setResourcesInputDir(Path.of(path)));
            Optional.ofNullable(argumentMap.get(ARG_RESOURCES_OUTPUT_DIR))
                    .ifPresent(path -> superJava.setResourcesOutputDir(Path.of(path)));
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
            // including a misspelling, gives false.
            Optional.ofNullable(argumentMap.get(ARG_FAIL_FAST))
                    .ifPresent(failFast -> superJava.setFailFast(Boolean.parseBoolean(failFast)));
            Optional.ofNullable(argumentMap.get(ARG_DISABLE_MODULE_SYSTEM))
                    .ifPresent(disableModuleSystem -> superJava.setDisableModuleSystem(
                            Boolean.parseBoolean(disableModuleSystem)));
            Optional.ofNullable(argumentMap.get(ARG_TRACE_PERFORMANCE_OUTPUT_DIR))
                    .ifPresent(path -> superJava.setSuperJavaTracer(SuperJavaTracer
                            .createPerformanceTracer(Path.of(path))));
            Optional.ofNullable(argumentMap.get(ARG_JAVA_LANGUAGE_LEVEL))
                    .ifPresent(language -> superJava.setJavaLanguageLevel(Integer.parseInt(language)));
            if (this.tracer != null) {
                superJava.setSuperJavaTracer(this.tracer);
            }
            argumentMap.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(COMPONENT_PREFIX))
                    .forEach(entry -> {
                        // Needs at least two dots. "component.x=1" is rejected, while
                        // "component.myComp.level=3" gives the id "myComp" (text before the second
                        // dot) and the key "level".
                        if (entry.getKey().chars().filter(c -> c == '.').count() < 2) {
                            throw new IllegalArgumentException(String.format(
                                    "Invalid formatted component argument: '%s=%s'.",
                                    entry.getKey(),
                                    entry.getValue()
                            ));
                        }
                        final String componentId = entry.getKey().substring(COMPONENT_PREFIX.length(),
                                entry.getKey().indexOf(".", entry.getKey().indexOf(".") + 1));
                        // Everything after the id's dot is the key, so "component.a.b.c" gives the
                        // id "a" and the key "b.c".
                        final String argumentKey = entry.getKey()
                                .substring(COMPONENT_PREFIX.length() + componentId.length() + 1);
                        superJava.setComponentArgument(componentId, argumentKey, entry.getValue());
                    });
            argumentMap.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(SOURCE_RESOURCES_DIR_PREFIX))
                    .forEach(entry -> {
                        final String sourceId = entry.getKey().substring(SOURCE_RESOURCES_DIR_PREFIX.length());
                        superJava.addSourceResourcesDir(sourceId, Path.of(entry.getValue()));
                    });

        }

        @NotNull
        private Map<String, String> parseArguments(@NotNull String[] arguments, @NotNull String... knownKeys) {
            final Map<String, String> argumentMap = new HashMap<>(arguments.length);
            Arrays.stream(arguments).forEach(argument -> {
                // A blank line in the middle of an arguments file has no '=' and fails here.
                if (!argument.contains("=")) {
                    throw new IllegalArgumentException(String.format(
                            "The SuperJava argument '%s' must have the format key=value.",
                            argument
                    ));
                }
                final int delimiterIndex = argument.indexOf("=");
                final String key = argument.substring(0, delimiterIndex);
                // "key=" gives an empty value.
                final String value = delimiterIndex < argument.length() ? argument.substring(delimiterIndex + 1) : "";
                LOGGER.trace("Parse SuperJava argument with key '{}' and value '{}'.", key, value);
                // Prefixed keys skip the known-key check, so any component or source id is
                // accepted here.
                if (!key.startsWith(COMPONENT_PREFIX) && !key.startsWith(SOURCE_RESOURCES_DIR_PREFIX)) {
                    Arrays.stream(knownKeys)
                            .filter(knownKey -> knownKey.equals(key))
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(String.format(
                                    "Unknown SuperJava argument key '%s'.",
                                    key
                            )));
                }
                argumentMap.put(key, value);
            });
            return Collections.unmodifiableMap(argumentMap);
        }

        private void requireArguments(@NotNull Map<String, String> argumentMap, @NotNull String... requiredKeys) {
            Arrays.stream(requiredKeys).forEach(requiredKey -> {
                if (!argumentMap.containsKey(requiredKey)) {
                    throw new IllegalArgumentException(String.format(
                            "A SuperJava argument with the key '%s' is required.",
                            requiredKey
                    ));
                }
            });
        }

        @NotNull
        private Classpath parseClasspath(@Nullable String rawClasspath) {
            // A missing classpath key gives Classpath.EMPTY rather than null.
            if (rawClasspath == null) {
                return Classpath.EMPTY;
            }
            return new Classpath.Builder()
                    .addBySplit(rawClasspath)
                    .build();
        }

        @NotNull
        private String[] readArguments(@NotNull String[] commandLineArguments, @Nullable Path argumentsFile) {
            // Only the command-line arguments are searched for this flag; setting it inside the
            // file cannot disable the file.
            boolean ignoreArgumentsFile = Arrays.stream(commandLineArguments)
                    .anyMatch((ARG_IGNORE_ARGS_FILE + "=true")::equalsIgnoreCase);
            if (argumentsFile != null && !ignoreArgumentsFile && Files.exists(argumentsFile)) {
                LOGGER.debug("Read SuperJava arguments from file '{}'.", argumentsFile.toString());
                try {
                    // Each line becomes one argument; split drops trailing empty strings, so a
                    // final newline does not create an empty argument.
                    return Files.readString(argumentsFile).split("\n");
                } catch (IOException e) {
                    throw new IllegalStateException(String.format(
                            "Failed to load SuperJava arguments file '%s'.",
                            argumentsFile.toString()
                    ), e);
                }
            }
            LOGGER.debug("Read SuperJava arguments from command line.");
            return commandLineArguments;
        }

    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public void init(JavacTask task, String... args) {
        // javac calls init once per task with the options given to the plugin, and these become
        // the command-line arguments.
        task.addTaskListener(new SuperJavaTaskListener(args));
    }

    /**
     * Produces the form that initialize parses back: ("myComp", "level", "3") gives
     * "component.myComp.level=3".
     */
    @NotNull
    public static String getFormattedComponentArgument(
            @NotNull String componentId,
            @NotNull String key,
            @NotNull String value
    ) {
        return String.format("%s%s.%s=%s", COMPONENT_PREFIX, componentId, key, value);
    }

    @NotNull
    public static String getFormattedSourceResourcesDirArgument(@NotNull String sourceId, @NotNull Path resources) {
        return String.format("%s%s=%s", SOURCE_RESOURCES_DIR_PREFIX, sourceId, resources);
    }
}
