package com.calnolio.compile_superjava.component;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A finalizer is a component that finalizes the manipulations done through the
 * {@link FinalizeContext FinalizeContext}, i.e write classes back.
 */
public interface Finalizer extends ExecutionUnit {

    @NotNull
    @Override
    String getId();


    /**
     * Finalizes the current execution round.
     *
     * @param finalizeContext a context bag to help with the finalization
     * @throws FatalErrorException when some fatal error during the run of this execution unit occurs
     */
    void finalizeExecutionRound(@NotNull FinalizeContext finalizeContext) throws FatalErrorException;

    /**
     *
     * The default behaviour is to return an emtpy {@link Set Set}.
     *
     * {@inheritDoc}
     */
    @NotNull
    @Override
    default Set<String> runAfter() {
        // Set.of() is immutable, so callers cannot add ids to this default. Override it to declare
        // ordering.
        return Set.of();
    }

    /**
     *
     * The default behaviour is to return an emtpy {@link Set Set}.
     *
     * {@inheritDoc}
     */
    @NotNull
    @Override
    default Set<String> runBefore() {
        // This default is an immutable empty set.
        return Set.of();
    }
}
