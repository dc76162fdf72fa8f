package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;

/**
 * Exception that indicates that an error occurred that prevents further validation.
 */
public final class FatalErrorException extends Exception {

    private final Diagnostic diagnostic;

    /**
     *
     * @param diagnostic a diagnostic of kind {@link Diagnostic.Kind#ERROR}
     */
    public FatalErrorException(@NotNull Diagnostic diagnostic) {
        this.diagnostic = diagnostic;
        // The field is assigned first. A diagnostic of any kind other than ERROR makes
        // construction fail with IllegalArgumentException.
        if (!Diagnostic.Kind.ERROR.equals(diagnostic.getKind())) {
            throw new IllegalArgumentException(String.format("Expected a diagnostic of kind '%s' (was '%s').", Diagnostic.Kind.ERROR, diagnostic.getKind()));
        }
    }

    public @NotNull Diagnostic getErrorDiagnostic() {
        return this.diagnostic;
    }
}
