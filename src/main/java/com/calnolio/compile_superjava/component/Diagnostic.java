package com.calnolio.compile_superjava.component;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public interface Diagnostic {

  /**
   * Returns the kind of this diagnostic.
   *
   * @return The kind.
   */
  @NotNull
  Kind getKind();

  /**
   * Returns the message of this diagnostic.
   *
   * @return The message.
   */
  @NotNull
  String getMessage();

  /**
   * Returns the id (if supported).
   *
   * @return The id.
   */
  @NotNull
  Optional<String> getId();

  /**
   * Returns the location (if supported).
   *
   * @return The location.
   */
  @NotNull
  Optional<String> getLocation();

  /**
   * Creates a printable, multi-line message from this diagnostic instance.
   *
   * @return The message.
   */
  @NotNull
  default String createPrintableMessage() {
    final Stream.Builder<String> messageBuilder = Stream.builder();
    // The first line is the kind name and the message, for example "ERROR: missing field".
    messageBuilder.add(String.format("%s: %s", this.getKind().name(), this.getMessage()));
    // A location line is added only when present; the id is never printed.
    this.getLocation().ifPresent(location -> messageBuilder.add("Location: " + location));
    // Lines are joined with "\n", for example "WARNING: x\nLocation: a.B".
    return messageBuilder.build().collect(Collectors.joining("\n"));
  }

  /**
   * The kind of diagnostic.
   */
  enum Kind {

    /**
     * A compilation error.
     */
    ERROR,

    /**
     * A compilation warning.
     */
    WARNING,

    /**
     * A non-mandatory compilation advice.
     */
    NOTE
  }
}
