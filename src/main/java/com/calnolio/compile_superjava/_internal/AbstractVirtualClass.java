/*
 * Wraps an ASM class node and derives two views of it on demand: a class state made from the node,
 * and a map from each field to the instructions that initialize it, which ConstructorFieldFinder
 * finds. Each view is built on the first getter call and cached, so later calls return the same
 * object. The class's string form is its internal name.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.component.SuperJavaClassState;

import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

class AbstractVirtualClass implements Marker {
    private final ClassNode node;

    @Nullable
    private SuperJavaClassState state;

    @Nullable
    private LinkedHashMap<FieldNode, List<AbstractInsnNode>> fieldInstructions;

    AbstractVirtualClass(@NotNull ClassNode node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return this.node.name;
    }

    @NotNull
    ClassNode getNode() {
        return this.node;
    }

    @NotNull
    SuperJavaClassState getState() {
        if (this.state == null) {
            // Both modified flags are passed as false here, while WritableVirtualClass supplies
            // its own state built with the flags it is given.
            this.state = DefaultSuperJavaClassState.createFromNode(this.node, false, false);
        }

        return this.state;
    }

    @NotNull
    LinkedHashMap<FieldNode, List<AbstractInsnNode>> getFieldInstructions() {
        if (this.fieldInstructions == null) {
            this.fieldInstructions = ConstructorFieldFinder.findInitializedFields(this.node);
        }

        return this.fieldInstructions;
    }
}
