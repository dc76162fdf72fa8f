package com.calnolio.compile_superjava.component;

/**
 * The definition of the SuperJava Compiler built in ExecutionUnits reserved IDs.
 */
public final class BuiltInExecutionUnits {

  public static final String CLASS_HIERARCHY_VALIDATOR_ID = "ClassHierarchyValidator";

  /**
   * Holds constants only, so it is never instantiated.
   */
  private BuiltInExecutionUnits() {}

}
