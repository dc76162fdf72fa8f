/*
 * Extends ASM's Method, a name and descriptor pair, with an optional array of declared exception
 * types that is kept and returned as given.
 */
package com.calnolio.compile_asm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * A method that also carries the exception types it declares.
 */
public class ExtendedMethod extends Method {

    /**
     * Null when none were given; the same array reference is stored and returned.
     */
    @Nullable
    private final Type[] exceptionTypes;

    public ExtendedMethod(@NotNull String name, @NotNull String descriptor, @Nullable Type[] exceptionTypes) {
        super(name, descriptor);
        this.exceptionTypes = exceptionTypes;
    }

    @Nullable
    public Type[] getExceptionTypes() {
        return this.exceptionTypes;
    }
}
