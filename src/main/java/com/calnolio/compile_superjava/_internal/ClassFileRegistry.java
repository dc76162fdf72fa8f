/*
 * Holds in memory the class files of one execution and queues the file changes made during it. The
 * constructor reads every class file under the classes input dir into writable entries, flagged by
 * the incremental change set. Lookups first check those entries and the created classes, then read
 * class path and JDK class files through the SuperJava class loader and cache the result. Creating
 * or deleting a resource only records a writer or deleter per target path. start() runs every
 * entry that needs writing on an executor and waits for them, and stop() cancels those writes.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.SourceDir;
import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * The virtual file system of one execution: the input class files, the classes created during the
 * execution, read-only classes of the class path and the JDK, and the pending writes and deletions
 * of resources. Nothing is written before start().
 */
final class ClassFileRegistry {
    private static final Logger LOGGER = LogManager.getLogger(ClassFileRegistry.class);
    private static final String MODULE_INFO = "module-info";
    private static final String CLASS_FILE_EXTENSION = ".class";
    /**
     * Finds the JDK's own modules; used both to read module descriptors and to map packages to
     * modules.
     */
    private static final ModuleFinder SYSTEM_MODULE_FINDER = ModuleFinder.ofSystem();

    /**
     * Supplies the content of a resource when it is written.
     */
    @FunctionalInterface
    interface ResourceStreamSupplier {
        @NotNull
        InputStream get() throws IOException;
    }

    private final SuperJavaClassLoader classLoader;
    private final ExecutorContext context;
    private final SuperJavaTracer tracer;
    /**
     * Absolute, normalized paths of the modified class files; empty when the execution is not
     * incremental.
     */
    private final Set<Path> modifiedFiles;
    /**
     * The parent directories of modified files. A class counts as being in a modified package when
     * its file sits in one of these directories.
     */
    private final Set<Path> modifiedPackages;
    /**
     * Input classes in the sorted order they were read; created classes are not added here.
     */
    private final List<WritableVirtualClass> inputClasses = new ArrayList<>();
    /**
     * Input and created classes by internal name.
     */
    private final Map<String, WritableVirtualClass> classes = new ConcurrentHashMap<>();
    /**
     * Cache of class path and JDK lookups by internal name. An empty Optional records a class that
     * was not found, so that class is not searched for again.
     */
    private final Map<String, Optional<AbstractVirtualClass>> readOnlyClasses = new ConcurrentHashMap<>();
    /**
     * Cache of JDK module descriptors by module name; empty for an unknown module.
     */
    private final Map<String, Optional<AbstractVirtualClass>> systemModules = new ConcurrentHashMap<>();
    /**
     * Pending resource writes and deletions by target path; a later change replaces an earlier one.
     */
    private final Map<Path, WritableVirtualFile> pendingFiles = new ConcurrentHashMap<>();
    /**
     * Futures of the submitted writes in submission order; start() fills it and stop() cancels its
     * entries.
     */
    private final Map<WritableVirtualFile, Future<?>> writes = new LinkedHashMap<>();

    ClassFileRegistry(@NotNull SuperJavaClassLoader classLoader,
                      @NotNull ExecutorContext context,
                      @NotNull List<ExecutionUnit> executionUnits) throws SuperJavaExecutorException {
        this.classLoader = classLoader;
        this.context = context;
        this.tracer = context.getTracer();
        // Modified files may be given relative to the classes input dir.
        this.modifiedFiles = !context.isIncremental() ? Set.of() : context.getIncrementalModifiedFiles().stream()
                .map(file -> context.getClassesInputDir().resolve(file).toAbsolutePath().normalize())
                .collect(Collectors.toSet());
        // E.g. a modified file /in/p/A.class gives /in/p, so /in/p/B.class counts as being in a
        // modified package.
        this.modifiedPackages = this.modifiedFiles.stream().map(Path::getParent).collect(Collectors.toSet());

        final long startTime = System.nanoTime();
        this.tracer.initializeVirtualFileSystemStart(startTime);
        LOGGER.debug("Initialize virtual file system for {} execution units.", executionUnits.size());
        // Construction fails on the first class file that cannot be read or parsed.
        this.readInputClassFiles();
        this.tracer.initializeVirtualFileSystemEnd(startTime);
    }

    private void readInputClassFiles() throws SuperJavaExecutorException {
        final Path inputDir = this.context.getClassesInputDir();
        final long startTime = System.nanoTime();
        this.tracer.readInputClassFilesStart(inputDir, startTime);
        final List<Path> classFiles;
        // try-with-resources closes the walk, and sorting makes the order of inputClasses
        // independent of the walk order.
        try (Stream<Path> files = Files.walk(inputDir)) {
            classFiles = files.filter(file -> file.toString().endsWith(CLASS_FILE_EXTENSION) && Files.isRegularFile(file))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new SuperJavaExecutorException(String.format("Failed to read classes input dir '%s'.", inputDir), e);
        }
        for (Path classFile : classFiles) {
            final long fileStartTime = System.nanoTime();
            this.tracer.readInputClassFileStart(classFile, fileStartTime);
            try {
                final ClassNode node = new ClassNode();
                // With no flags, code, debug information and frames all stay in the node.
                new ClassReader(Files.readAllBytes(classFile)).accept(node, 0);
                // Normalized the same way as modifiedFiles, so the contains checks below match.
                final Path path = classFile.toAbsolutePath().normalize();
                final WritableVirtualClass entry = this.createEntry(
                        node, false, this.modifiedFiles.contains(path), this.modifiedPackages.contains(path.getParent()), null);
                this.inputClasses.add(entry);
                this.classes.put(node.name, entry);
            } catch (IOException | RuntimeException e) {
                throw new SuperJavaExecutorException(String.format("Failed to read class file '%s'.", classFile), e);
            }
            this.tracer.readInputClassFileEnd(classFile, fileStartTime);
        }
        this.tracer.readInputClassFilesEnd(inputDir, startTime);
    }

    /**
     * The writer of a class computes its frames at once, which loads types through the context
     * class loader; only the SuperJava class loader sees the classes of this execution.
     */
    @NotNull
    private WritableVirtualClass createEntry(@NotNull ClassNode node, boolean modified, boolean modifiedFile, boolean modifiedPackage,
                                             @Nullable String classPathOverride) {
        final Thread thread = Thread.currentThread();
        final ClassLoader contextClassLoader = thread.getContextClassLoader();
        // Switched only for the duration of the constructor. The finally block restores the
        // previous loader even when the constructor throws.
        thread.setContextClassLoader(this.classLoader);
        try {
            return new WritableVirtualClass(node, this.context.getClassesOutputDir(), modified, this.classLoader,
                    modifiedFile, modifiedPackage, classPathOverride);
        } finally {
            thread.setContextClassLoader(contextClassLoader);
        }
    }

    /**
     * Takes internal and dotted names. The classes of this execution come first, then any class
     * file the class loader can read (class path and JDK).
     */
    @NotNull
    Optional<AbstractVirtualClass> findClass(@NotNull String name) {
        // Dotted names become internal names first, e.g. a.B gives a/B.
        final String internalName = ASMUtils.toAsmInternalName(name);
        final WritableVirtualClass entry = this.classes.get(internalName);
        if (entry != null) {
            return Optional.of(entry);
        }
        // computeIfAbsent caches the result whether or not the class was found, so each missing
        // name is read only once. An I/O failure throws, and then nothing is cached.
        return this.readOnlyClasses.computeIfAbsent(internalName, this::readClass);
    }

    @NotNull
    private Optional<AbstractVirtualClass> readClass(@NotNull String internalName) {
        // getResourceAsStream gives null for a missing file, which maps to empty; the stream is
        // closed after it has been parsed.
        try (InputStream classFile = this.classLoader.getResourceAsStream(internalName + CLASS_FILE_EXTENSION)) {
            return Optional.ofNullable(classFile).map(this::toAbstractVirtualClass);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Failed to read class '%s'.", internalName), e);
        }
    }

    @NotNull
    private AbstractVirtualClass toAbstractVirtualClass(@NotNull InputStream classFile) {
        try {
            final ClassNode node = new ClassNode();
            new ClassReader(classFile).accept(node, 0);
            // Class path and JDK classes are wrapped as read-only entries.
            return new AbstractVirtualClass(node);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Takes the URL of a class file in string form, as a class loader's getResource gives it: true
     * for a class file of the classes input dir.
     */
    boolean isClassPartOfCurrentExecution(@NotNull String urlAsString) {
        final URI uri = URI.create(urlAsString);
        // Only file URLs that end in .class and lie under the input dir count. E.g.
        // file:/build/in/a/B.class with input dir /build/in gives true, while a jar: URL gives
        // false because of its scheme.
        return "file".equals(uri.getScheme()) && urlAsString.endsWith(CLASS_FILE_EXTENSION)
                && Path.of(uri).normalize().startsWith(this.context.getClassesInputDir().toAbsolutePath().normalize());
    }

    @NotNull
    TypeNode<ClassNode> loadTypeNode(@NotNull ClassNode node) throws SuperJavaExecutorException {
        final long startTime = System.nanoTime();
        this.tracer.createTypeNodeWithHierarchyStart(node.name, startTime);
        // Only the node's own methods are taken, and the tracer calls time the build.
        final TypeNode<ClassNode> typeNode = TypeNode.of(node);
        this.tracer.createTypeNodeWithHierarchyEnd(node.name, startTime);
        return typeNode;
    }

    @NotNull
    ModuleNode<ClassNode> loadModuleNode(@NotNull ClassNode moduleDescriptor) throws SuperJavaExecutorException {
        // The descriptor must carry a module attribute; otherwise this throws
        // NullPointerException.
        return new ModuleNode<>(moduleDescriptor.module.name);
    }

    @NotNull
    ModuleNode<ClassNode> getUnnamedModuleNode() {
        // A null name marks the unnamed module.
        return new ModuleNode<>(null);
    }

    @NotNull
    private Optional<WritableVirtualClass> findInputModuleDescriptor(@NotNull String moduleName) {
        // A module descriptor's internal name is module-info, so there is at most one input
        // descriptor, and it matches only under its own module name.
        return Optional.ofNullable(this.classes.get(MODULE_INFO))
                .filter(entry -> entry.getNode().module != null && entry.getNode().module.name.equals(moduleName));
    }

    /**
     * The input's module descriptor under its module name, or the descriptor of a JDK module.
     */
    @NotNull
    Optional<AbstractVirtualClass> findModule(@NotNull String moduleName) {
        final Optional<WritableVirtualClass> inputModule = this.findInputModuleDescriptor(moduleName);
        if (inputModule.isPresent()) {
            return Optional.of(inputModule.get());
        }
        // Otherwise falls back to the JDK modules and caches either the descriptor or its absence
        // per name. If a system module has no module-info.class, orElseThrow fails.
        return this.systemModules.computeIfAbsent(moduleName, name -> SYSTEM_MODULE_FINDER.find(name).map(this::readModuleDescriptor));
    }

    @NotNull
    private AbstractVirtualClass readModuleDescriptor(@NotNull ModuleReference module) {
        try (ModuleReader reader = module.open();
             InputStream moduleInfo = reader.open(MODULE_INFO + CLASS_FILE_EXTENSION).orElseThrow()) {
            return this.toAbstractVirtualClass(moduleInfo);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Failed to read module '%s'.", module.descriptor().name()), e);
        }
    }

    /**
     * The module holding the class's package; empty for the unnamed module. The input classes
     * belong to the input's module unless the module system is disabled.
     */
    @NotNull
    Optional<String> findModuleNameOfClass(@NotNull String fullyQualifiedName) throws SuperJavaExecutorException {
        // An input class gets the input descriptor's module name, or empty when the module system
        // is disabled or there is no descriptor.
        if (this.classes.containsKey(ASMUtils.toAsmInternalName(fullyQualifiedName))) {
            return Optional.ofNullable(this.classes.get(MODULE_INFO))
                    .filter(entry -> !this.context.isDisableModuleSystem() && entry.getNode().module != null)
                    .map(entry -> entry.getNode().module.name);
        }
        final int packageEnd = fullyQualifiedName.lastIndexOf('.');
        // E.g. a.b.C gives the package a.b, and C alone gives the unnamed package.
        final String packageName = packageEnd < 0 ? "" : fullyQualifiedName.substring(0, packageEnd);
        // Other classes are matched to the first JDK module that contains the package, so a
        // package outside the JDK gives empty.
        return SYSTEM_MODULE_FINDER.findAll().stream()
                .filter(module -> module.descriptor().packages().contains(packageName))
                .map(module -> module.descriptor().name())
                .findFirst();
    }

    @NotNull
    Optional<InputStream> findResource(@NotNull Path path) {
        final Path file = this.context.getResourcesInputDir().resolve(path);
        // A missing file or a directory gives empty rather than an error. The caller has to close
        // the returned stream.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.newInputStream(file));
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Failed to read resource '%s'.", file), e);
        }
    }

    @NotNull
    SuperJavaClassLoader getClassLoader() {
        return this.classLoader;
    }

    @NotNull
    Set<SourceDir> getSourceDirs() {
        // A read-only view over the context's set, not a copy.
        return Collections.unmodifiableSet(this.context.getSourceResourceDirs());
    }

    @NotNull
    WritableVirtualClass createClassFile(byte @NotNull [] classFile, boolean overwrite, @Nullable String classPathOverride)
            throws SuperJavaExecutorException {
        final ClassNode node = new ClassNode();
        // The bytes are parsed at once, so a malformed class fails here rather than when files are
        // written.
        new ClassReader(classFile).accept(node, 0);
        return this.createClassFile(node, overwrite, classPathOverride);
    }

    @NotNull
    WritableVirtualClass createClassFile(@NotNull ClassNode node, boolean overwrite, @Nullable String classPathOverride)
            throws SuperJavaExecutorException {
        // Without overwrite, a name already taken by an input or created class is rejected; with
        // overwrite, the entry in classes is replaced.
        if (!overwrite && this.classes.containsKey(node.name)) {
            throw new SuperJavaExecutorException(String.format("Class '%s' already exists.", ASMUtils.toFullyQualifiedName(node)));
        }
        // Created classes are marked as modified and as part of no incremental change.
        final WritableVirtualClass entry = this.createEntry(node, true, false, false, classPathOverride);
        this.classes.put(node.name, entry);
        return entry;
    }

    void createResource(@NotNull Path path, @NotNull ResourceStreamSupplier supplier, boolean overwrite) throws SuperJavaExecutorException {
        this.addResourceWrite(this.context.getResourcesOutputDir().resolve(path), supplier, overwrite);
    }

    void createSourceResource(@NotNull SourceDir sourceDir, @NotNull Path path, @NotNull ResourceStreamSupplier supplier,
                              boolean overwrite) throws SuperJavaExecutorException {
        // The cast accepts only DefaultSourceDir; any other SourceDir implementation fails with
        // ClassCastException.
        this.addResourceWrite(((DefaultSourceDir) sourceDir).getFullDirPath().resolve(path), supplier, overwrite);
    }

    private void addResourceWrite(@NotNull Path target, @NotNull ResourceStreamSupplier supplier, boolean overwrite)
            throws SuperJavaExecutorException {
        // Only the disk is checked, not the pending changes, so two creations of the same path in
        // one execution replace each other.
        if (!overwrite && Files.exists(target)) {
            throw new SuperJavaExecutorException(String.format("File '%s' already exists.", target));
        }
        // Nothing touches the disk here; the writer runs only in start().
        this.pendingFiles.put(target, new ResourceFileWriter(target, supplier));
    }

    void deleteResourceFile(@NotNull Path path) throws SuperJavaExecutorException {
        // Deletions skip any existence check, and deleting a path that is pending creation
        // replaces that creation.
        final Path target = resolveBelow(this.context.getResourcesOutputDir(), path);
        this.pendingFiles.put(target, new FileDeleter(target));
    }

    void deleteResourceDir(@NotNull Path path) throws SuperJavaExecutorException {
        final Path target = resolveBelow(this.context.getResourcesOutputDir(), path);
        this.pendingFiles.put(target, new DirectoryDeleter(target));
    }

    void deleteSourceResourceFile(@NotNull SourceDir sourceDir, @NotNull Path path) throws SuperJavaExecutorException {
        final Path target = resolveBelow(((DefaultSourceDir) sourceDir).getFullDirPath(), path);
        this.pendingFiles.put(target, new FileDeleter(target));
    }

    void deleteSourceResourceDir(@NotNull SourceDir sourceDir, @NotNull Path path) throws SuperJavaExecutorException {
        final Path target = resolveBelow(((DefaultSourceDir) sourceDir).getFullDirPath(), path);
        this.pendingFiles.put(target, new DirectoryDeleter(target));
    }

    /**
     * The resources or source directory itself is never deleted.
     */
    @NotNull
    private static Path resolveBelow(@NotNull Path dir, @NotNull Path path) throws SuperJavaExecutorException {
        // E.g. dir /res with path a/.. normalizes to /res and is rejected, while a/b gives
        // /res/a/b.
        final Path target = dir.resolve(path).normalize();
        if (target.equals(dir.normalize())) {
            throw new SuperJavaExecutorException(String.format("The directory '%s' itself can't be deleted.", dir));
        }
        return target;
    }

    /**
     * Not incremental: every input class. Incremental: NONE every input class, PACKAGE those in a
     * package holding a modified file, FILE the modified ones.
     */
    @NotNull
    List<WritableVirtualClass> getClassFiles(@NotNull ExecutionUnit.IncrementalCapability capability) {
        // The capability matters only in incremental mode.
        final Predicate<WritableVirtualClass> selected = switch (capability) {
            case NONE -> entry -> true;
            case PACKAGE -> entry -> entry.getState().isIncrementalModifiedPackage();
            case FILE -> entry -> entry.getState().isIncrementalModifiedFile();
        };
        return this.inputClasses.stream()
                .filter(entry -> !this.context.isIncremental() || selected.test(entry))
                .collect(Collectors.toList());
    }

    @NotNull
    WritableVirtualClass getByClassName(@NotNull String name) {
        // Only input and created classes can be found here; a class path class throws
        // IllegalArgumentException.
        return Optional.ofNullable(this.classes.get(ASMUtils.toAsmInternalName(name)))
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                        "Class '%s' is not part of the current execution and cannot be modified.", name)));
    }

    @NotNull
    WritableVirtualClass getByFileName(@NotNull String moduleName) {
        // Looks up the input module descriptor by module name.
        return this.findInputModuleDescriptor(moduleName)
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                        "Module descriptor of module '%s' is not part of the current execution and cannot be modified.", moduleName)));
    }

    boolean containsClass(@NotNull String moduleName) {
        // True only when the input holds a module-info for that module.
        return this.findInputModuleDescriptor(moduleName).isPresent();
    }

    /**
     * Writes every pending file that needs it on the given pool and waits for all of them.
     */
    void start(@NotNull ExecutorService executor) throws SuperJavaExecutorException {
        final long startTime = System.nanoTime();
        this.tracer.writeModifiedFilesStart(startTime);
        // Classes and pending files are scanned together, and writeNeeded decides which of them
        // are submitted.
        Stream.concat(this.classes.values().stream(), this.pendingFiles.values().stream())
                .filter(WritableVirtualFile::writeNeeded)
                .forEach(file -> this.writes.put(file, executor.submit(() -> {
                    final long fileStartTime = System.nanoTime();
                    this.tracer.writeModifiedFileStart(file.getPath(), fileStartTime);
                    file.write(this.tracer);
                    this.tracer.writeModifiedFileEnd(file.getPath(), fileStartTime);
                    return null;
                })));
        for (Map.Entry<WritableVirtualFile, Future<?>> write : this.writes.entrySet()) {
            try {
                // Waits in submission order. The first failure throws with that write's own cause
                // and leaves later writes running unless stop() cancels them.
                write.getValue().get();
            } catch (ExecutionException e) {
                throw new SuperJavaExecutorException(String.format("Failed to write file '%s'.", write.getKey().getPath()), e.getCause());
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption is wrapped.
                Thread.currentThread().interrupt();
                throw new SuperJavaExecutorException(e);
            }
        }
        this.tracer.writeModifiedFilesEnd(startTime);
    }

    /**
     * Cancels every write that is still pending.
     */
    void stop() {
        // cancel(true) interrupts writes that are still running and has no effect on finished
        // ones.
        this.writes.values().forEach(write -> write.cancel(true));
    }
}
