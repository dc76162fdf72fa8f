/*
 * Reports each diagnostic by logging its printable message at a log level chosen by its kind.
 */
package com.calnolio.compile_superjava.component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Default DiagnosticListener implementation.
 */
public final class DefaultDiagnosticListener implements DiagnosticListener {
  private static final Logger logger = LogManager.getLogger(DefaultDiagnosticListener.class);

  @Override
  public void report(@NotNull final Diagnostic diagnostic) {
    // ERROR maps to fatal, WARNING to warn and NOTE to info.
    switch (diagnostic.getKind()) {
      case ERROR -> logger.fatal(diagnostic.createPrintableMessage());
      case WARNING -> logger.warn(diagnostic.createPrintableMessage());
      case NOTE -> logger.info(diagnostic.createPrintableMessage());
      // This branch is reached only if Kind gains a value that this switch does not handle.
      default -> throw new IllegalStateException(String.format("Unknown diagnostic kind: '%s'.", diagnostic.getKind()));
    }
  }
}
