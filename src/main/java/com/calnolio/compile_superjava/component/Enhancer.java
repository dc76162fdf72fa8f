package com.calnolio.compile_superjava.component;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Execution-unit that enhances class files.
 */
public interface Enhancer extends ExecutionUnit {

  /**
   * Returns the enhancer's ID.
   *
   * @return the enhancer's ID.
   */
  @Override
  @NotNull String getId();

  /**
   * Performs the enhancement process of the current ClassNode inside the context.
   *
   * <p>
   * The provided content may already be enhanced by previously executed Enhancers.
   * For this reason Enhancers should be aware that order of execution is important!
   * </p>
   *
   * @param enhancementSubject The subject of enhancement.
   */
  void enhance(@NotNull final ClassFileToEnhance enhancementSubject) throws FatalErrorException;

  /**
   * Returns all execution-units which MUST have been executed before.
   *
   * @return All execution-units which MUST have been executed before.
   */
  @Override
  default @NotNull Set<String> runAfter() { return Set.of(); }

  /**
   * Return all execution-units which MUST be executed after this one.
   *
   * @return All execution-units which MUST be executed after this one.
   */
  @Override
  default @NotNull Set<String> runBefore() { return Set.of(); }

}
