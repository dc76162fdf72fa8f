/*
 * Collects the diagnostics of a run in one list and keeps a single flag showing whether an error
 * was raised. The string overloads build a DefaultDiagnostic, adding location and id only when
 * non-null, and then feed the same list as the Diagnostic overloads. Subclasses supply the rest of
 * Context, while the file loader and incremental flag are fixed at construction.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.component.Context;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.FileLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DefaultContext implements Context {

    @NotNull
    private final List<Diagnostic> diagnostics;

    /**
     * Set by any ERROR-kind diagnostic or fatal raise and never reset, so it stays true once an
     * error has been recorded.
     */
    private boolean hasErrors;

    @NotNull
    private final FileLoader fileLoader;

    private final boolean incrementalFlag;

    DefaultContext(@NotNull FileLoader fileLoader, boolean incrementalFlag) {
        this.diagnostics = new ArrayList<>();
        this.fileLoader = fileLoader;
        this.incrementalFlag = incrementalFlag;
    }

    @NotNull
    @Override
    public FatalErrorException raiseFatalErrorDiagnostic(@NotNull String message, @Nullable String location, @Nullable String id) {
        DefaultDiagnostic.Builder builder = DefaultDiagnostic.error(message);
        Optional.ofNullable(location).ifPresent(builder::setLocation);
        Optional.ofNullable(id).ifPresent(builder::setId);
        return this.raiseFatalErrorDiagnostic(builder.build());
    }

    @NotNull
    @Override
    public FatalErrorException raiseFatalErrorDiagnostic(@NotNull Diagnostic diagnostic) {
        FatalErrorException exception = new FatalErrorException(diagnostic);
        this.diagnostics.add(diagnostic);
        this.hasErrors = true;
        return exception;
    }

    @Override
    public void raiseDiagnostic(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable String location, @Nullable String id) {
        DefaultDiagnostic.Builder builder = DefaultDiagnostic.ofKind(kind, message);
        Optional.ofNullable(location).ifPresent(builder::setLocation);
        Optional.ofNullable(id).ifPresent(builder::setId);
        this.diagnostics.add(builder.build());
        // Warnings and other kinds are stored but leave hasErrors unchanged.
        if (Diagnostic.Kind.ERROR == kind) {
            this.hasErrors = true;
        }
    }

    @Override
    public void raiseDiagnostic(@NotNull Diagnostic diagnostic) {
        this.diagnostics.add(diagnostic);
        if (Diagnostic.Kind.ERROR == diagnostic.getKind()) {
            this.hasErrors = true;
        }
    }

    @NotNull
    @Override
    public List<Diagnostic> getDiagnostics() {
        // Returns the live list, so diagnostics raised later also appear in a list obtained
        // earlier.
        return this.diagnostics;
    }

    @Override
    public boolean hasErrorDiagnostics() {
        return this.hasErrors;
    }

    @NotNull
    @Override
    public FileLoader getFileLoader() {
        return this.fileLoader;
    }

    @Override
    public final boolean isIncremental() {
        return this.incrementalFlag;
    }
}
