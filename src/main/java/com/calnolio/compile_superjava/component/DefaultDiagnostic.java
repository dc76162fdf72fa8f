package com.calnolio.compile_superjava.component;

import com.calnolio.compile_asm.ASMUtils;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default Diagnostic implementation.
 */
public final class DefaultDiagnostic implements Diagnostic {
  /**
   * All fields are final, so instances are immutable once built.
   */
  private final Diagnostic.Kind kind;
  private final String message;
  @Nullable
  private final String location;
  @Nullable
  private final String id;

  /**
   * Private, so instances are only created through Builder.
   */
  private DefaultDiagnostic(
      @NotNull final Diagnostic.Kind kind,
      @NotNull final String message,
      @Nullable final String location,
      @Nullable final String id
    ) {
    this.kind = kind;
    this.message = message;
    // The location is converted once with ASMUtils.toFullyQualifiedName, and a null location stays
    // null, so getLocation returns empty.
    this.location = Optional.ofNullable(location).map(ASMUtils::toFullyQualifiedName).orElse(null);
    this.id = id;
  }

  /**
   * Creates a builder for creating an error Diagnostic.
   *
   * @param message The message.
   *
   * @return A builder.
   */
  public static Builder error(@NotNull final String message) {
    return new Builder(Diagnostic.Kind.ERROR, message);
  }

  /**
   * Creates a builder for creating an warning Diagnostic.
   *
   * @param message The message.
   *
   * @return A builder.
   */
  public static Builder warning(@NotNull final String message) {
    return new Builder(Diagnostic.Kind.WARNING, message);
  }

  /**
   * Creates a builder for creating an note Diagnostic.
   *
   * @param message The message.
   *
   * @return A builder.
   */
  public static Builder note(@NotNull final String message) {
    return new Builder(Diagnostic.Kind.NOTE, message);
  }

  /**
   * Creates a builder for creating an Diagnostic of the kind {@code kind}.
   *
   * @param kind The kind.
   * @param message The message.
   *
   * @return A builder.
   */
  public static Builder ofKind(@NotNull final Diagnostic.Kind kind, @NotNull final String message) {
    return new Builder(kind, message);
  }

  @Override
  public String toString() {
    // This is the same text as createPrintableMessage, so it spans two lines when a location is
    // present.
    return this.createPrintableMessage();
  }

  @Override
  public @NotNull Kind getKind() {
    return this.kind;
  }

  @Override
  public @NotNull String getMessage() {
    return this.message;
  }

  @Override
  public @NotNull Optional<String> getLocation() {
    return Optional.ofNullable(this.location);
  }

  @Override
  public @NotNull Optional<String> getId() {
    return Optional.ofNullable(this.id);
  }

  /**
   * Id and location default to null, each setter overwrites the previous value, and every build
   * call returns a new instance from the current values.
   */
  public static class Builder {
    private final Diagnostic.Kind kind;
    private final String message;
    private String id;
    private String location;

    private Builder(@NotNull final Kind kind, final String message) {
      this.kind = kind;
      this.message = message;
    }

    /**
     * Sets the id.
     * @param id The id.
     * @return This builder.
     */
    @NotNull
    public Builder setId(@NotNull final String id) {
      this.id = id;
      return this;
    }

    /**
     * Sets the location.
     * @param location The location.
     * @return This builder.
     */
    @NotNull
    public Builder setLocation(@NotNull final String location) {
      this.location = location;
      return this;
    }

    /**
     * Builds the Diagnostic.
     * @return The Diagnostic.
     */
    @NotNull
    public Diagnostic build() {
      return new DefaultDiagnostic(this.kind, this.message, this.location, this.id);
    }
  }
}
