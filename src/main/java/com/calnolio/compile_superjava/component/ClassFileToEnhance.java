package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.ClassNode;

/**
 * Represents class-files to enhance.
 */
public interface ClassFileToEnhance extends ClassFileToValidate {

  /**
   * Return the class meta modifier for the class file whose behavior is enhanced by the Enhancer.
   *
   * @return the meta modifier.
   */
  @NotNull ClassModifier getClassModifier();

  /**
   * Return the file FileCreator where enhanced class files could be written.
   *
   * @return a FileCreator containing enhanced SuperJava class files.
   */
  @NotNull FileCreator getFileCreator();

  /**
   * Returns the {@link SuperJavaClassState} object associated with the class currently being validated.
   *
   * @return the SuperJava class state.
   */
  @Override
  @NotNull ModifiableSuperJavaClassState getSuperJavaClassState();

  /**
   * Return the original ClassNode representing information about the class file that should be enhanced.
   *
   * @return the ClassNode during validation.
   */
  @NotNull ClassNode getOriginalClassNode();

  /**
   * Return the modified ClassNode representing information about the class file that should be enhanced.
   *
   * @return the ClassNode during validation.
   */
  @Override
  @NotNull ClassNode getClassNode();

}
