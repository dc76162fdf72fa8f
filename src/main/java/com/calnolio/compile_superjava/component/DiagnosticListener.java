package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;

/**
 * It has a single abstract method, so a lambda can serve as a listener.
 */
@FunctionalInterface
public interface DiagnosticListener {

  /**
   * Report a new diagnostic.
   *
   * @param diagnostic The diagnostic.
   */
  void report(@NotNull final Diagnostic diagnostic);

}
