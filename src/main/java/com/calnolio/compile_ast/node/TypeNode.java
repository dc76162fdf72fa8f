package com.calnolio.compile_ast.node;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.ClassNode;

/**
 * A type of the program with its declared methods.
 *
 * @param <T> the kind of node the type was read from.
 */
public final class TypeNode<T> {

    private final T info;
    private final List<MethodNode> methods;

    private TypeNode(@NotNull T info, @NotNull List<MethodNode> methods) {
        this.info = info;
        this.methods = methods;
    }

    @NotNull
    public static TypeNode<ClassNode> of(@NotNull ClassNode classNode) {
        return new TypeNode<>(classNode, classNode.methods.stream()
                .map(method -> new MethodNode(method.name, method.desc))
                .collect(Collectors.toUnmodifiableList()));
    }

    @NotNull
    public T info() {
        return this.info;
    }

    @NotNull
    public List<MethodNode> getMethods() {
        return this.methods;
    }
}
