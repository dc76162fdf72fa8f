/*
 * Writes generated class files and resources into the ClassFileRegistry and keeps track of the
 * classes written through this creator. Each class write goes through recordCreatedClass, which
 * lists the stored entry and registers it with the SuperJavaClassLoader under the same class path
 * override. Registry failures, which arrive as SuperJavaExecutorException, are rethrown as
 * IllegalArgumentException with the cause attached; resource failures name the path involved.
 * createClass only starts a new class in memory and returns a ClassModifier for it. The owner
 * reads the written classes through snapshotCreatedClasses and resets the list with
 * clearCreatedClasses.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ImprovedClassWriter;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.FileCreator;
import com.calnolio.compile_superjava.component.SourceDir;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

public final class DefaultFileCreator implements FileCreator {

    @NotNull
    private final ClassFileRegistry store;

    @NotNull
    private final SuperJavaClassLoader classLoader;

    /**
     * Holds one entry per class internal name, in write order, except that rewriting a class moves
     * its entry to the end.
     */
    @NotNull
    private final List<WritableVirtualClass> createdClasses;

    DefaultFileCreator(@NotNull ClassFileRegistry store,
                              @NotNull SuperJavaClassLoader classLoader) {
        this.store = store;
        this.classLoader = classLoader;
        this.createdClasses = new ArrayList<>();
    }

    @NotNull
    @Override
    public ClassNode writeClassFile(@NotNull byte[] compiledClass, boolean overwrite, @Nullable String classPathOverride) {
        try {
            // The same override path goes to the registry and, through recordCreatedClass, to the
            // class loader.
            return this.recordCreatedClass(this.store.createClassFile(compiledClass, overwrite, classPathOverride), classPathOverride);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException("Failed to create class file.", e);
        }
    }

    @NotNull
    @Override
    public ClassNode writeClassFile(@NotNull ClassNode clazz, boolean overwrite, @Nullable String classPathOverride) {
        try {
            return this.recordCreatedClass(this.store.createClassFile(clazz, overwrite, classPathOverride), classPathOverride);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException("Failed to create class file.", e);
        }
    }

    @NotNull
    private ClassNode recordCreatedClass(@NotNull WritableVirtualClass entry, @Nullable String classPathOverride) {
        // The entry is recorded before the class loader registration. If registration throws, the
        // class stays stored and listed in createdClasses. A class written again in this round
        // replaces its earlier version.
        this.createdClasses.removeIf(created -> created.getNode().name.equals(entry.getNode().name));
        this.createdClasses.add(entry);
        this.classLoader.registerClass(entry, classPathOverride);
        return entry.getNode();
    }

    @Override
    public Path writeResource(@NotNull Path resourcePath,
                              @NotNull InputStream content,
                              boolean overwrite) {
        // The stream is wrapped in a supplier that returns that same stream on each call; the
        // returned path is Path.of("") whatever resourcePath is.
        this.writeResource(resourcePath, () -> content, overwrite);
        return Path.of("");
    }

    @Override
    public void writeResource(@NotNull Path resourcePath,
                              @NotNull Supplier<InputStream> content,
                              boolean overwrite) {
        try {
            // If the caller's supplier yields null, requireNonNull throws a NullPointerException
            // when the registry asks for the content, so null is never passed on.
            this.store.createResource(resourcePath, () -> Objects.requireNonNull(content.get()), overwrite);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException(String.format("Failed to create resource file '%s'.", resourcePath.toString()), e);
        }
    }

    @Override
    public void writeSourceResource(@NotNull SourceDir sourceDir,
                                    @NotNull Path path,
                                    @NotNull Supplier<InputStream> content,
                                    boolean overwrite) {
        try {
            this.store.createSourceResource(sourceDir, path, () -> Objects.requireNonNull(content.get()), overwrite);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException(String.format("Failed to create source resource file '%s' in source directory with ID '%s'.", path.toString(), sourceDir.getId()), e);
        }
    }

    @Override
    public void deleteResource(@NotNull Path path) {
        // deleteResource and deleteSourceResource are plain aliases of their ...File variants.
        this.deleteResourceFile(path);
    }

    @Override
    public void deleteResourceFile(@NotNull Path path) {
        try {
            this.store.deleteResourceFile(path);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException(String.format("Failed to delete resource file '%s'.", path), e);
        }
    }

    @Override
    public void deleteResourceDir(@NotNull Path path) {
        try {
            this.store.deleteResourceDir(path);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException(String.format("Failed to delete resource directory '%s'.", path), e);
        }
    }

    @Override
    public void deleteSourceResource(@NotNull SourceDir sourceDir, @NotNull Path path) {
        this.deleteSourceResourceFile(sourceDir, path);
    }

    @Override
    public void deleteSourceResourceFile(@NotNull SourceDir sourceDir, @NotNull Path path) {
        try {
            this.store.deleteSourceResourceFile(sourceDir, path);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException(String.format("Failed to delete source resource file '%s' in source directory with ID '%s'.", path, sourceDir.getId()), e);
        }
    }

    @Override
    public void deleteSourceResourceDir(@NotNull SourceDir sourceDir, @NotNull Path path) {
        try {
            this.store.deleteSourceResourceDir(sourceDir, path);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException(String.format("Failed to delete source resource directory '%s' in source directory with ID '%s'.", path, sourceDir.getId()), e);
        }
    }

    @NotNull
    @Override
    public ClassModifier createClass(int version, @NotNull String name, int access, @Nullable String signature, @Nullable String superName, @Nullable String[] interfaces) {
        ClassWriter classWriter = new ImprovedClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

        // Classes get ACC_SUPER; interfaces must not have it.
        access = (access & Opcodes.ACC_INTERFACE) == 0 ? access | Opcodes.ACC_SUPER : access;

        // A null superclass defaults to the internal name of SuperJavaCommons.TYPE_OBJECT before
        // the header is written.
        superName = superName == null ? SuperJavaCommons.TYPE_OBJECT.getInternalName() : superName;

        // The header is written before the modifier exists, so createCurrentClassNode can parse it
        // at once. The modifier starts as modified, with a fresh state built from the name.
        // Nothing is stored in the registry or in createdClasses here.
        classWriter.visit(version, access, name, signature, superName, interfaces);
        return DefaultClassModifier.createModified(
                classWriter, name, signature, DefaultSuperJavaClassState.createFromName(name, false, false));
    }

    @NotNull
    List<WritableVirtualClass> snapshotCreatedClasses() {
        // Collections.unmodifiableList gives a read-only view, not a copy, so a later write or
        // clearCreatedClasses changes what a held snapshot shows.
        return Collections.unmodifiableList(this.createdClasses);
    }

    void clearCreatedClasses() {
        this.createdClasses.clear();
    }
}
