package com.calnolio.compile_superjava.component;

import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_base.name.TypeName;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * Read-side access to loaded class nodes, type nodes, module nodes, field initializers and
 * resources.
 */
public interface FileLoader {

    /**
     * Returns the current state of the ClassNode of the class file with the specified class name.
     * Returns the restored class file, if the class file was already updated.
     *
     * Throws an exception if the given name is null or if
     * a class file with the given name was never loaded before.
     *
     * Note: No changes made to the ClassNode will become effective in any way.
     *
     * @param className Name of the requested class file
     * @return The ClassNode of the requested class file
     */
    @NotNull
    ClassNode getClass(@NotNull String className);

    /**
     * Counterpart of getClass that reports an unknown class through an Optional instead of a
     * non-null result.
     */
    @NotNull
    Optional<ClassNode> getClassIfExists(@NotNull String className);

    /**
     * Returns the current super java state of the class file with the specified class name.
     *
     * Throws an exception if the given name is null or if
     * a class file with the given name was never loaded before.
     *
     * @param className Name of the requested class file
     * @return The SuperJavaClassState of the requested class file
     */
    @NotNull
    SuperJavaClassState getSuperJavaClassState(@NotNull String className);

    /**
     * Returns the field initializer of the specified class.
     *
     * Throws an exception if the given name is null or if
     * a class file with the given name was never loaded before.
     *
     * @param className Name of the requested class file
     * @return The LinkedHashMap containing the field initializer of the requested class file
     */
    @NotNull
    LinkedHashMap<FieldNode, List<AbstractInsnNode>> getFieldsInitializer(@NotNull String className);

    /**
     * Returns the current state of the TypeNode of the specified class file.
     * Returns the restored class file, if the class file was already updated.
     *
     * Throws an exception if the fully qualified name is null or if
     * a class file with the given name was never loaded before.
     *
     * Note: No changes made to the TypeNode will become effective in any way.
     *
     * @param fullyQualifiedName Fully qualified name of the requested class file
     * @return The TypeNode of the requested class file
     */
    @NotNull
    TypeNode getTypeNode(@NotNull String fullyQualifiedName);

    /**
     * Unlike getTypeNode, this returns the wildcard-typed TypeNode.
     */
    @NotNull
    Optional<TypeNode<?>> getTypeNodeIfExists(@NotNull String fullyQualifiedName);

    /**
     * Returns the current state of the TypeNode of the specified class file.
     * Returns the restored class file, if the class file was already updated.
     *
     * Throws an exception if the fully qualified name is null or if
     * a class file with the given name was never loaded before.
     *
     * Note: No changes made to the TypeNode will become effective in any way.
     *
     * @param fullyQualifiedName Fully qualified name of the requested class file
     * @return The TypeNode of the requested class file
     */
    @NotNull
    default TypeNode getTypeNode(@NotNull TypeName fullyQualifiedName) {
        // Both overloads resolve through the same string lookup, so they behave identically for
        // the same name.
        return this.getTypeNode(fullyQualifiedName.fullyQualifiedName());
    }

    /**
     * Returns the current state of the ModuleNode of the specified class file.
     * Returns the restored class file, if the class file was already updated.
     *
     * Throws an exception if the fully qualified name of the module is null or if
     * a module file with the given name was never loaded before.
     *
     * Note: No changes made to the ModuleNode will become effective in any way.
     *
     * @param moduleName Fully qualified name of the requested module file
     * @return The ModuleNode of the requested module file
     */
    @NotNull
    ModuleNode getModuleNode(@NotNull String moduleName);

    @NotNull
    ModuleNode getUnnamedModuleNode();

    @NotNull
    Optional<ClassNode> getModuleDescriptorIfExists(@NotNull String moduleName);

    /**
     * Get the class node of a particular module.
     *
     * @param moduleName The name of the module
     * @return An optional of the class node of the module if it exists
     */
    default @NotNull Optional<ClassNode> getAsmModuleIfExists(@NotNull String moduleName) {
        // This default always throws UnsupportedOperationException, so callers need an
        // implementation that overrides it.
        throw new UnsupportedOperationException("Should be implemented");
    }

    default @NotNull Optional<ClassNode> getAsmModuleOfClassIfExists(@NotNull String className) {
        // This default always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Should be implemented");
    }

    @NotNull
    Optional<InputStream> getResourceIfExists(@NotNull Path path);

    @NotNull
    Set<SourceDir> getSourceResourcesDirs();

    /**
     * The argument is a URL in string form, not a class name. This default always throws
     * UnsupportedOperationException.
     */
    default boolean isClassPartOfCurrentExecution(@NotNull String urlAsString) {
        throw new UnsupportedOperationException("Should be implemented");
    }

}
