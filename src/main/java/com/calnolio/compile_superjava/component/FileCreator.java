package com.calnolio.compile_superjava.component;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;

/**
 * The FileCreator interface defines methods that allow writing files into the project.
 */
public interface FileCreator {

    /**
     * Writes the raw binary data of a class file into the classes directory of the project after which a
     * {@link ClassNode ClassNode} is returned.
     * <br><br>
     * The raw binary data must represent the fully compiled class along with the <b>super java packages</b>.
     *
     * @param classData the raw binary data
     * @param overwriteIfExists if true and a file already exists, the file will be overwritten
     * @param classPathOverride if not null, then this value will be the path of the resulting class.
     *                          Otherwise, the java package and class name will determine the path.
     * @return the {@link ClassNode ClassNode} of the newly generated class
     */
    @NotNull ClassNode writeClassFile(@NotNull byte @NotNull [] classData, boolean overwriteIfExists, @Nullable String classPathOverride);

    /**
     * Writes to file a class node in the classesPaths directory of the project after which a
     * {@link ClassNode ClassNode} that the contents of the given {@link ClassNode ClassNode} is returned.
     *
     * @param classNode a class node of a class
     * @param overwriteIfExists if true and a file already exists, the file will be overwritten
     * @param classPathOverride if not null, then this value will be the path of the resulting class.
     *                          Otherwise, the java package and class name will determine the path.
     * @return the {@link ClassNode ClassNode} of the newly generated class, i.e the {@link ClassNode ClassNode} passed
     * in
     */
    @NotNull ClassNode writeClassFile(@NotNull ClassNode classNode, boolean overwriteIfExists, @Nullable String classPathOverride);

    /**
     * Writes the data in the specified input stream to the resources directory of the project.
     * The method will try to create directories necessary to create a file where the specified path specifies.
     *
     * @param resourcePath a path to a file
     * @param resourceData an InputStream supplier containing the data of a resource, if no longer needed, then the
     *                     InputStream will be closed by the creator
     * @param overwriteIfExists if true and a file already exists, the file will be overwritten
     */
    void writeResource(@NotNull Path resourcePath, @NotNull Supplier<InputStream> resourceData, boolean overwriteIfExists);

    /**
     * Writes the data in the specified input stream to the resources directory of the project.
     * The method will try to create directories necessary to create a file where the specified path specifies.
     * <b>Note:</b> The {@link InputStream} will be closed when this method returns.
     *
     * @param resourcePath a path to a file
     * @param resourceData an InputStream containing the data of a resource, will be closed by the creator
     * @param overwriteIfExists if true and a file already exists, the file will be overwritten
     * @return the path of the newly created file
     * @deprecated Use {@link #writeResource(Path, Supplier, boolean)} instead
     */
    @Deprecated(forRemoval = true)
    Path writeResource(@NotNull Path resourcePath, @NotNull InputStream resourceData, boolean overwriteIfExists);

    /**
     * Writes the data in the specified input stream to the resources directory of the project.
     * The method will try to create directories necessary to create a file where the specified path specifies.
     *
     * @param sourceDir the source dir to write the resource to
     * @param relativeResourcePath a relative path to a file within the source dir
     * @param resourceData an InputStream supplier containing the data of a resource, if no longer needed, then the
     *                     InputStream will be closed by the creator
     * @param overwriteIfExists if true and a file already exists, the file will be overwritten
     */
    void writeSourceResource(@NotNull SourceDir sourceDir, @NotNull Path relativeResourcePath, @NotNull Supplier<InputStream> resourceData, boolean overwriteIfExists);

    /**
     * Deletes the resource at the given path.
     * If the path represents a directory, then that directory will be deleted recursively, unless it is the resources
     * directory.
     * If the path represents a file, then it will be deleted.
     * <p>
     * If the resource does not exist, then nothing will happen.
     *
     * @param resourcePath the path of the resource to delete
     * @deprecated Use {@link #deleteResourceFile(Path)} or {@link #deleteResourceDir(Path)} instead
     */
    @Deprecated
    default void deleteResource(@NotNull Path resourcePath) {
        // This default always throws UnsupportedOperationException, even for a path that does not
        // exist. It is independent of deleteResourceFile and deleteResourceDir: overriding those
        // does not make this deprecated call work.
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the resource file at the given path.
     * <p>
     * If the resource does not exist, then nothing will happen.
     *
     * @param resourcePath the path of the resource to delete
     */
    default void deleteResourceFile(@NotNull Path resourcePath) {
        // The documented no-op for a missing file is left to implementations. This default throws
        // UnsupportedOperationException for every path.
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the resource directory at the given path.
     * <p>
     * If the resource does not exist, or it is not a directory, then nothing will happen.
     *
     * @param resourcePath the path of the resource directory to delete
     * @see #deleteResourceFile(Path)
     */
    default void deleteResourceDir(@NotNull Path resourcePath) {
        // Missing paths and paths that are not directories are documented as no-ops. This default
        // still throws UnsupportedOperationException unless it is overridden.
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the source resource at the given path within the given source dir.
     * If the path represents a directory, then that directory will be deleted recursively, unless it is the resources
     * directory.
     * If the path represents a file, then it will be deleted.
     * <p>
     * If the resource does not exist, then nothing will happen.
     *
     * @param sourceDir the source dir
     * @param relativeResourcePath the path of the resource to delete
     * @deprecated Use {@link #deleteSourceResourceFile(SourceDir, Path)} or
     * {@link #deleteSourceResourceDir(SourceDir, Path)} instead
     */
    @Deprecated
    default void deleteSourceResource(@NotNull SourceDir sourceDir, @NotNull Path relativeResourcePath) {
        // The source-dir deletions form a separate family from the resource deletions.
        // Implementing one family leaves the other throwing UnsupportedOperationException, and
        // this deprecated variant throws independently of its replacements.
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the source resource file at the given path within the given source dir.
     * <p>
     * If the resource does not exist, then nothing will happen.
     *
     * @param sourceDir the source dir
     * @param relativeResourcePath the path of the resource to delete
     */
    default void deleteSourceResourceFile(@NotNull SourceDir sourceDir, @NotNull Path relativeResourcePath) {
        // This default throws UnsupportedOperationException for any path, including one that does
        // not exist.
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the source resource directory at the given path within the given source dir.
     * <p>
     * If the resource does not exist, then nothing will happen.
     *
     * @param sourceDir the source dir
     * @param relativeResourcePath the path of the resource directory to delete
     * @see #deleteSourceResourceFile(SourceDir, Path)
     */
    default void deleteSourceResourceDir(@NotNull SourceDir sourceDir, @NotNull Path relativeResourcePath) {
        // This default throws UnsupportedOperationException whether or not the path exists or is a
        // directory.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a new class file with the given parameters whose super java state is <b>enhanced</b> - meaning that
     * the super java packages are implicitly present and modifiable.
     *
     * @param version see {@link ClassNode#version ClassNode.version}
     * @param name see {@link ClassNode#name ClassNode.name}
     * @param access see {@link ClassNode#access ClassNode.access}
     * @param signature see {@link ClassNode#signature ClassNode.signature}
     * @param parent see {@link ClassNode#superName ClassNode.superName}
     * @param interfaces see {@link ClassNode#interfaces ClassNode.interfaces}
     * @return a {@link ClassModifier ClassModifier} representing the newly generated class file.
     */
    @NotNull ClassModifier createClass(int version, @NotNull String name, int access, @Nullable String signature, @Nullable String parent, @Nullable String @Nullable [] interfaces);
}
