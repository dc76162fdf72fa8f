/*
 * Collects a new method's name, return type, parameters, access flags, generic signature and
 * thrown exceptions, then declares it on the shared ClassWriter when build() is called. The
 * setters return this so calls can be chained, and build() reads whatever state has been set by
 * then. build() wraps the resulting MethodVisitor, the parameter names and the lambda creator and
 * callback in a NewMethod, passes it to the build listener, and returns it.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.component.LambdaMethodCreator;
import com.calnolio.compile_superjava.component.NewMethod;
import com.calnolio.compile_superjava.component.NewMethodBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public final class DefaultNewMethodBuilder implements NewMethodBuilder {
    private final @NotNull Type ownerType;
    private final @Nullable String declaringClassSignature;
    private final @NotNull String methodName;
    private @NotNull Type returnType;
    /**
     * LinkedHashMap keeps insertion order, so the descriptor's parameter order and the names
     * passed to NewMethod both follow the order of addParameter calls.
     */
    private final @NotNull Map<@NotNull String, @NotNull Type> parameterTypes = new LinkedHashMap<>();
    /**
     * Gets one entry per addParameter call, with null where no generic signature was given, so it
     * is meant to line up index by index with parameterTypes.
     */
    private final @NotNull List<@Nullable String> parameterSignatures = new ArrayList<>();
    /**
     * Bit mask of ACC_ flags; stays 0 until setAccess is called.
     */
    private int access;
    /**
     * Null means visitMethod receives no generic signature.
     */
    private @Nullable String signature;
    private final @NotNull List<@NotNull Type> exceptionTypes = new ArrayList<>();
    private final @NotNull ClassWriter classWriter;
    private final @NotNull LambdaMethodCreator lambdaCreator;
    private final @NotNull Consumer<@NotNull NewMethod> methodCallback;
    private final @NotNull Consumer<@NotNull NewMethod> buildListener;

    DefaultNewMethodBuilder(@NotNull Type ownerType,
                            @Nullable String declaringClassSignature,
                            @NotNull String methodName,
                            @NotNull Type returnType,
                            @NotNull ClassWriter classWriter,
                            @NotNull LambdaMethodCreator lambdaCreator,
                            @NotNull Consumer<@NotNull NewMethod> methodCallback,
                            @NotNull Consumer<@NotNull NewMethod> buildListener) {
        this.ownerType = ownerType;
        this.declaringClassSignature = declaringClassSignature;
        this.methodName = methodName;
        this.returnType = returnType;
        this.classWriter = classWriter;
        this.lambdaCreator = lambdaCreator;
        this.methodCallback = methodCallback;
        this.buildListener = buildListener;
    }

    @Override
    public @NotNull DefaultNewMethodBuilder addParameter(@NotNull String name, @NotNull Type type) {
        // There is no duplicate check here, and one null entry is added to parameterSignatures
        // for each call.
        this.parameterTypes.put(name, type);
        this.parameterSignatures.add(null);
        return this;
    }

    @Override
    public @NotNull DefaultNewMethodBuilder addParameter(
        @NotNull String name, @NotNull Type type, @Nullable String signature
    ) {
        // Map.put returns the previous type for the name, so a non-null result means the name was
        // taken; by the time the exception is thrown, the map already holds the new type.
        if (this.parameterTypes.put(name, type) != null) {
            throw new IllegalArgumentException("Parameter " + name + " already defined!");
        }
        this.parameterSignatures.add(signature);
        return this;
    }

    @Override
    public @NotNull DefaultNewMethodBuilder setAccess(int... access) {
        // ORs every flag together, so ACC_PUBLIC (1) and ACC_STATIC (8) give 9, and no arguments
        // give 0; each call replaces the earlier mask rather than adding to it.
        this.access = Arrays.stream(access)
            .reduce(0, (i0, i1) -> i0 | i1);
        return this;
    }

    @Override
    public @NotNull DefaultNewMethodBuilder setSignature(@NotNull String signature) {
        this.signature = signature;
        return this;
    }

    @Override
    public @NotNull DefaultNewMethodBuilder addExceptions(@NotNull Type... exceptions) {
        // Accumulates across calls, so exceptions from earlier calls are kept.
        this.exceptionTypes.addAll(Arrays.asList(exceptions));
        return this;
    }

    @Override
    public @NotNull NewMethod build() {
        // For name "f", return type int and parameters (String, long) in that order, the
        // descriptor is "(Ljava/lang/String;J)I".
        final Method method = new Method(
            this.methodName,
            this.returnType,
            this.parameterTypes.values().toArray(Type[]::new)
        );
        // visitMethod wants exceptions as internal names, such as java/io/IOException, not
        // descriptors.
        final MethodVisitor methodVisitor = this.classWriter.visitMethod(
            this.access,
            this.methodName,
            method.getDescriptor(),
            this.signature,
            this.exceptionTypes
                .stream()
                .map(Type::getInternalName)
                .toArray(String[]::new)
        );

        final NewMethod newMethod = new NewMethod(
            this.access,
            method,
            this.parameterTypes.keySet().toArray(String[]::new),
            this.parameterSignatures,
            methodVisitor,
            this.ownerType,
            this.declaringClassSignature,
            this.lambdaCreator,
            this.methodCallback
        );

        // The listener sees the method before the caller gets it back.
        this.buildListener.accept(newMethod);

        return newMethod;
    }
}
