package com.calnolio.compile_superjava.component;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A generic execution-unit.
 */
public interface ExecutionUnit {


  /**
   * The execution-order of this execution-unit.
   */
  enum ExecutionOrder { SEQUENTIAL, PARALLEL }

  /**
   * The capability of supporting incremental builds.
   *
   * <ul>
   *   <li>{@code NONE} means no support for incremental builds.</li>
   *   <li>{@code PACKAGE} means support per package.</li>
   *   <li>{@code FILE} means support per file.</li>
   * </ul>
   */
  enum IncrementalCapability { NONE, PACKAGE, FILE }

  /**
   * The id of this execution unit.
   *
   * @return the Id of this execution-unit.
   *
   * @see #runAfter() to force this and other instances after another.
   * @see #runBefore() to force this and other instances before another.
   */
  @NotNull String getId();

  /**
   * Returns all execution-units which MUST have been executed before.
   *
   * @return All execution-units which MUST have been executed before.
   */
  @NotNull Set<String> runAfter();

  /**
   * Return all execution-units which MUST be executed after this one.
   *
   * @return All execution-units which MUST be executed after this one.
   */
  @NotNull Set<String> runBefore();

  /**
   * Returns whether this operation should be executed in "parallel" OR "sequential" mode.
   *
   * @return whether this operation should be executed in "parallel" mode - or "sequential"-mode.
   */
  @NotNull default ExecutionOrder getExecutionOrder() { return ExecutionOrder.PARALLEL; }

  /**
   * Returns whether this execution-unit supports incremental compilation.
   *
   * @return whether this execution-unit supports incremental compilation.
   */
  @NotNull default IncrementalCapability getIncrementalBuildCapability() { return IncrementalCapability.NONE; }
}
