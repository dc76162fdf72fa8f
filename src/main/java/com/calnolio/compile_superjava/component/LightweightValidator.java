package com.calnolio.compile_superjava.component;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A <b>light-weight</b> validator is a component, that is responsible for scanning any requirements of a
 * class right where its binary content is loaded. These kind of validators are allowed to go through the {@code Type}
 * and {@code Member} level.
 * <p>
 * The given methods are for the super java binary file (the one with the runtime state and not with the source state!).
 * <p>
 * Note: Ensure, that you do not access any method, field or type, if the preconditions are not met!
 * For example in a class validator only a {@code TypeNode} is loaded with
 * initially only this specific type validated (which means only methods, fields and access modifiers etc. are ready).
 */
public interface LightweightValidator extends ExecutionUnit {

    /**
     * The default behaviour is to return ExecutionOrder.SEQUENTIAL.
     *
     * {@inheritDoc}
     */
    @NotNull
    @Override
    default ExecutionOrder getExecutionOrder() {
        // Validators run sequentially unless they override this.
        return ExecutionOrder.SEQUENTIAL;
    }

    /**
     * The default behaviour is to return an emtpy {@link Set Set}.
     *
     * {@inheritDoc}
     */
    @NotNull
    @Override
    default Set<String> runAfter() {
        // This default is an immutable empty set, so no ordering is declared.
        return Set.of();
    }

    /**
     * The default behaviour is to return an emtpy {@link Set Set}.
     *
     * {@inheritDoc}
     */
    @NotNull
    @Override
    default Set<String> runBefore() {
        // This default is an immutable empty set, so no ordering is declared.
        return Set.of();
    }
}
