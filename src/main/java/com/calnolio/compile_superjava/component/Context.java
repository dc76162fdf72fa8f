package com.calnolio.compile_superjava.component;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All contexts describe at least a part of the compilation process.
 */
public interface Context {

  /**
   * Report an fatal error-diagnostic.
   *
   * @param message The message.
   * @param location The location (optional).
   * @param id An id (optional).
   */
  @NotNull FatalErrorException raiseFatalErrorDiagnostic(@NotNull final String message, @Nullable final String location, @Nullable final String id);

  /**
   * Report an fatal error-diagnostic with additional information.
   *
   * @param diagnostic The diagnostic.
   */
  @NotNull FatalErrorException raiseFatalErrorDiagnostic(@NotNull final Diagnostic diagnostic);

  /**
   * Report a diagnostic.
   *
   * @param kind The kind of diagnostic.
   * @param message The message.
   * @param location The location (optional).
   * @param id An id (optional).
   */
  void raiseDiagnostic(@NotNull final Diagnostic.Kind kind, @NotNull final String message, @Nullable final String location, @Nullable final String id);

  /**
   * Report a diagnostic with additional information.
   *
   * @param diagnostic The diagnostic.
   */
  void raiseDiagnostic(@NotNull final Diagnostic diagnostic);

  /**
   * Returns all collected Diagnostics.
   *
   * @return The collected Diagnostics.
   */
  @NotNull List<Diagnostic> getDiagnostics();

  /**
   * Returns whether error-diagnostics were collected.
   *
   * @return whether error-diagnostics were collected.
   */
  boolean hasErrorDiagnostics();

  /**
   * Returns the file-loader, responsible for loading files lazily.
   *
   * @return the file-loader.
   */
  @NotNull FileLoader getFileLoader();

  /**
   * Returns whether incremental compilation is active.
   *
   * @return whether incremental compilation is active.
   */
  boolean isIncremental();

}
