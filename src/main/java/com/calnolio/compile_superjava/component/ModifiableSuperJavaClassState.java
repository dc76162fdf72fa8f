package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.commons.Method;

public interface ModifiableSuperJavaClassState extends SuperJavaClassState {

    /**
     * Marks the class as enhanced, the state in which createClass documents the super java
     * packages as present and modifiable.
     */
    void markClassAsEnhanced();

    /** Marks the field as generated */
    void markFieldAsGenerated(@NotNull String fieldName);

    /**
     * Marks an original generated field as removed
     * @param fieldName the field name
     */
    default void markOriginallyGeneratedFieldAsRemoved(@NotNull String fieldName) {
        // This default always throws IllegalStateException, not UnsupportedOperationException as
        // elsewhere in this package.
        throw new IllegalStateException("Must be implemented");
    }

    /** Marks the field as enhanced */
    default void markFieldAsEnhanced(@NotNull String fieldName) {
        // This default always throws IllegalStateException.
        throw new IllegalStateException("Must be implemented");
    }

    /** Marks the method as generated */
    void markMethodAsGenerated(@NotNull Method method);

    /**
     * Marks an original generated method as removed
     * @param method the method
     */
    default void markOriginallyGeneratedMethodAsRemoved(@NotNull Method method) {
        // This default always throws IllegalStateException.
        throw new IllegalStateException("Must be implemented");
    }

    void markMethodAsEnhanced(@NotNull Method method);

}
