/*
 * Class file view for enhancement that adds a ClassModifier and a FileCreator and presents the
 * class as the modifier's current node instead of the parsed one. The current node is created once
 * in the constructor. getClassNode and getSuperName read it, so the inherited getSuperClassNode
 * resolves the super class of the modified class. getOriginalClassNode still returns the node
 * passed in.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.FileCreator;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.ModifiableSuperJavaClassState;
import com.calnolio.compile_superjava.component.SuperJavaClassState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * @see ClassFileToEnhance
 */
public final class DefaultClassFileToEnhance extends DefaultClassFileToValidate implements ClassFileToEnhance
{

    private final ClassModifier classModifier;
    private final ClassNode currentClassNode;
    private final FileCreator fileCreator;

    DefaultClassFileToEnhance(
        @NotNull ClassNode classNode, @NotNull FileLoader loader,
        @NotNull ClassModifier classModifier, @NotNull FileCreator fileCreator,
        @NotNull Supplier<SuperJavaClassState> superJavaClassStateSupplier,
        @NotNull Supplier<LinkedHashMap<FieldNode, List<AbstractInsnNode>>> fieldsInitializerSupplier, boolean isIncremental)
    {
        super(classNode, loader, superJavaClassStateSupplier, fieldsInitializerSupplier, isIncremental);
        this.fileCreator = fileCreator;
        this.classModifier = classModifier;
        // Created once here; every later getClassNode call returns this same node.
        this.currentClassNode = classModifier.createCurrentClassNode();
    }

    @Override
    @NotNull
    public ClassModifier getClassModifier()
    {
        return this.classModifier;
    }

    @Override
    public @NotNull ModifiableSuperJavaClassState getSuperJavaClassState()
    {
        // The cast assumes the supplier yields a ModifiableSuperJavaClassState; any other state
        // fails here with ClassCastException.
        return (ModifiableSuperJavaClassState) super.getSuperJavaClassState();
    }

    @Override
    @NotNull
    public ClassNode getOriginalClassNode()
    {
        return super.getClassNode();
    }

    @Override
    @NotNull
    public ClassNode getClassNode()
    {
        return this.currentClassNode;
    }

    @Override
    @NotNull
    public ClassNode getSuperClassNode()
    {
        return super.getSuperClassNode();
    }

    @Override
    @Nullable
    String getSuperName()
    {
        // Reading the current node lets a super class change made through it reach
        // getSuperClassNode.
        return this.currentClassNode.superName;
    }

    @Override
    @NotNull
    public FileCreator getFileCreator()
    {
        return this.fileCreator;
    }

}
