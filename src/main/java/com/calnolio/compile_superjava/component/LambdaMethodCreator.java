/*
 * Creates the method that holds a lambda's body; callLambda fills it through LambdaBody, ends it,
 * then binds it via invokedynamic.
 */
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;

@FunctionalInterface
public interface LambdaMethodCreator {

    /**
     * callLambda passes the name of the method being generated as methodName.
     */
    @NotNull
    NewMethod createMethodForLambdaBody(@NotNull String methodName, @NotNull Type returnType, @NotNull Type @NotNull [] arguments, @NotNull String[] parameterNames, @Nullable Type @Nullable [] exceptionTypes, boolean isStatic);

}
