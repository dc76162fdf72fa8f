/*
 * Answers class, module and resource queries by delegating to the ClassFileRegistry. Found virtual
 * classes are turned into their ASM ClassNode, SuperJavaClassState or field initializer map.
 * Methods ending in IfExists return an empty Optional for an unknown name, while the plain lookups
 * throw IllegalArgumentException naming the class or module. Registry failures while loading type
 * or module nodes, or while resolving a class's module, are rethrown as IllegalArgumentException
 * with the cause attached.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.SourceDir;
import com.calnolio.compile_superjava.component.SuperJavaClassState;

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

public final class DefaultFileLoader implements FileLoader {

    @NotNull
    private final ClassFileRegistry store;

    DefaultFileLoader(@NotNull ClassFileRegistry store) {
        this.store = store;
    }

    @Override
    @NotNull
    public ClassNode getClass(@NotNull String internalName) {
        return this.store.findClass(internalName)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Class '%s' not found.", internalName)))
                .getNode();
    }

    @Override
    @NotNull
    public Optional<ClassNode> getClassIfExists(@NotNull String internalName) {
        return this.store.findClass(internalName).map(AbstractVirtualClass::getNode);
    }

    @Override
    @NotNull
    public SuperJavaClassState getSuperJavaClassState(@NotNull String internalName) {
        return this.store.findClass(internalName)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Class '%s' not found.", internalName)))
                .getState();
    }

    @Override
    @NotNull
    public LinkedHashMap<FieldNode, List<AbstractInsnNode>> getFieldsInitializer(@NotNull String internalName) {
        // Being a LinkedHashMap, the result iterates fields in the order the registry inserted
        // them.
        return this.store.findClass(internalName)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Class '%s' not found.", internalName)))
                .getFieldInstructions();
    }

    @NotNull
    @Override
    public TypeNode getTypeNode(@NotNull String internalName) {
        // Delegates to getTypeNodeIfExists, so a missing class and a failed load both end as
        // IllegalArgumentException, with different messages.
        return this.getTypeNodeIfExists(internalName).orElseThrow(() ->
                new IllegalArgumentException(String.format("Class '%s' not found.", internalName)));
    }

    @NotNull
    @Override
    public Optional<TypeNode<?>> getTypeNodeIfExists(@NotNull String internalName) {
        return this.store.findClass(internalName)
                .map(AbstractVirtualClass::getNode)
                .map(x -> {
                    try {
                        // Loading runs inside Optional.map, so a SuperJavaExecutorException is
                        // wrapped in the unchecked IllegalArgumentException to leave the lambda.
                        return this.store.loadTypeNode(x);
                    } catch (SuperJavaExecutorException e) {
                        throw new IllegalArgumentException(String.format("Failed to load type node of class '%s'.", internalName), e);
                    }
                });
    }

    @NotNull
    @Override
    public ModuleNode getModuleNode(@NotNull String moduleName) {
        try {
            // The not-found IllegalArgumentException is raised inside the try but not caught,
            // since the catch only handles SuperJavaExecutorException.
            ClassNode moduleClass = this.getAsmModuleIfExists(moduleName)
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Module '%s' not found.", moduleName)));
            return this.store.loadModuleNode(moduleClass);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException(String.format("Failed to load module node of module '%s'.", moduleName), e);
        }
    }

    @NotNull
    @Override
    public Optional<ClassNode> getAsmModuleIfExists(@NotNull String moduleName) {
        return this.store.findModule(moduleName).map(AbstractVirtualClass::getNode);
    }

    @NotNull
    @Override
    public Optional<ClassNode> getAsmModuleOfClassIfExists(@NotNull String fullyQualifiedName) {
        try {
            // The argument is converted with ASMUtils.toFullyQualifiedName before the registry
            // resolves the module name. An empty result there gives an empty Optional, and no
            // module lookup follows.
            return this.store.findModuleNameOfClass(ASMUtils.toFullyQualifiedName(fullyQualifiedName))
                    .flatMap(this::getAsmModuleIfExists);
        } catch (SuperJavaExecutorException e) {
            throw new IllegalArgumentException(String.format("Failed to get ASM module of class '%s'.", fullyQualifiedName), e);
        }
    }

    @NotNull
    @Override
    public Optional<InputStream> getResourceIfExists(@NotNull Path path) {
        return this.store.findResource(path);
    }

    @NotNull
    @Override
    public Set<SourceDir> getSourceResourcesDirs() {
        return this.store.getSourceDirs();
    }

    @NotNull
    @Override
    public ModuleNode getUnnamedModuleNode() {
        return this.store.getUnnamedModuleNode();
    }

    @NotNull
    @Override
    public Optional<ClassNode> getModuleDescriptorIfExists(@NotNull String fullyQualifiedName) {
        // Same registry lookup as getAsmModuleIfExists, with the argument used as a module name
        // without conversion.
        return this.store.findModule(fullyQualifiedName).map(AbstractVirtualClass::getNode);
    }

    @Override
    public boolean isClassPartOfCurrentExecution(@NotNull String urlAsString) {
        return this.store.isClassPartOfCurrentExecution(urlAsString);
    }
}
