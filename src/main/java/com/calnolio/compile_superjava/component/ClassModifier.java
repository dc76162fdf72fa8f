package com.calnolio.compile_superjava.component;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;
import org.objectweb.asm.tree.ClassNode;

/**
 * Creates a Class File Metadata Modifier which allows modification of class files.
 */
public interface ClassModifier {

  /**
   * Creates a new {@link ExtendedGeneratorAdapter} using the provided access flags and parent method-visitor.
   *
   * @param api the ASM API version.
   * @param methodVisitor the parent method-visitor.
   * @param access the method access flags.
   * @param name the name of the method.
   * @param descriptor the descriptor of the method.
   *
   * @return a new ExtendedGeneratorAdapter.
   */
  @NotNull ExtendedGeneratorAdapter createMethodVisitor(final int api,
                                                        final @NotNull MethodVisitor methodVisitor,
                                                        final int access,
                                                        final @NotNull String name,
                                                        final @NotNull String descriptor);

  /**
   * Returns a builder which allows the creation of a new method.
   *
   * @param name the name of the new method.
   * @param methodType the method type.
   *
   * @return a new NewMethodBuilder.
   */
  @NotNull NewMethodBuilder newMethod(final @NotNull String name, final @NotNull Type methodType);

  /**
   * Specifies that the class should contain an InnerClasses attribute entry.
   *
   * @param innerClassName internal name of the inner class.
   * @param outerClassName internal name of the outer class.
   * @param innerName      simple name of the inner class.
   * @param access         access flags of the inner class.
   */
  void addInnerClassAttribute(final @NotNull String innerClassName,
                              final @NotNull String outerClassName,
                              final @NotNull String innerName,
                              final int access);

  /**
   * Whether changes have been made to this class.
   *
   * <p>
   *   A modification is anything that requires rewriting of the raw bytecode.
   * </p>
   *
   * @return whether changes have been made to this class.
   */
  boolean isModified();

  /**
   * Gets the current type of the class.
   *
   * @return the current Type of the class within the modifier.
   */
  @NotNull Type getType();

  /**
   * Creates a new {@link ClassNode} by accepting current values and generating a classNode out of them.
   *
   * @return the ClassNode representing the current state within the {@link ClassModifier}.
   */
  @NotNull ClassNode createCurrentClassNode();

  /**
   * Modifies the bytecode, using a {@link ClassVisitor} returned by {@code classVisitorFactory}.
   *
   * @param classVisitorFactory When a ClassVisitor is returned the classReader will read from this visitor.
   */
  @Deprecated(forRemoval = true)
  void accept(final @NotNull Function<ClassNode, ClassVisitor> classVisitorFactory);

  /**
   * Modifies the bytecode, using a {@link ClassVisitor} returned by {@code classVisitorFactory}.
   *
   * @param classVisitorFactory When a ClassVisitor is returned the classReader will read from this visitor.
   * @param classReaderFlags    Flags for the class-reader.
   */
  @Deprecated(forRemoval = true)
  void accept(final @NotNull Function<ClassNode, ClassVisitor> classVisitorFactory, final int classReaderFlags);

  /**
   * Modifies the class.
   *
   * @param classVisitorFactory A ClassVisitor-factory that creates a ClassVisitor for the class.
   * @param classReaderFlags    Flags for the class-reader.
   */
  default void accept(final @NotNull ClassModifierVisitor classVisitorFactory, final int classReaderFlags) {
    // Implementations that do not override this fail at runtime. The one-argument overload
    // delegates here, so overriding this method covers both overloads.
    throw new UnsupportedOperationException("Should be implemented");
  }

  /**
   * Modifies the class.
   *
   * @param classVisitorFactory A ClassVisitor-factory that creates a ClassVisitor for the class.
   */
  default void accept(final @NotNull ClassModifierVisitor classVisitorFactory) {
    // Flags of 0 make the ClassReader read the class in full, keeping code, debug information and
    // frames as stored.
    this.accept(classVisitorFactory, 0);
  }

  /**
   * Replaces the super class-name, which NEEDS to be already in binary format.
   *
   * @param newName The new super class-name.
   */
  void replaceSuperClassName(final @NotNull String newName);

  /**
   * Sets the meta for the class which can reset what was changed before.
   *
   * @param version       Java version
   * @param access        Access flags
   * @param name          name of class
   * @param signature     signature
   * @param superName     name of the super-class.
   * @param interfaceName interface names.
   */
  void setClassMeta(int version, int access, final String name, final String signature, final String superName, final String[] interfaceName);

  /**
   * Sets the name of the source-file and the source-debug information.
   *
   * @param sourceFile  name of the source-file.
   * @param sourceDebug source-debug information.
   */
  void setSource(final String sourceFile, final String sourceDebug);

  /**
   * Specifies the host of a nest.
   *
   * @param nestHost The nest-host.
   */
  void setNestHost(final String nestHost);

  /**
   * Adds a new nest member.
   *
   * @param nestMember The member to add.
   */
  void addNestMember(final String nestMember);

  /**
   * Adds a new attribute.
   *
   * @param attribute The new attribute.
   */
  default void addAttribute(Attribute attribute) {
    // Throws unless overridden. It does not delegate to the two-argument overload, so each
    // overload must be implemented separately.
    throw new UnsupportedOperationException("Should be implemented");
  }

  /**
   * Adds a new attribute or replaces an attribute.
   *
   * @param attribute The new attribute (or replacement).
   * @param replace   Whether to replace the same kind of attribute.
   */
  default void addAttribute(@NotNull Attribute attribute, boolean replace) {
    // Throws unless overridden; when replace is false, it should add the attribute just as the
    // one-argument overload does.
    throw new UnsupportedOperationException("Should be implemented");
  }

  /**
   * Adds a new field to the class.
   *
   * @param access The access flags.
   * @param name The name of the field.
   * @param desc The descriptor of the field.
   * @param signature The signature.
   * @param value The value.
   *
   * @return The newly added field-visitor creator.
   */
  @NotNull FieldVisitor addField(final int access, final @NotNull String name, final @NotNull String desc, final @Nullable String signature, final @Nullable Object value);

  /**
   * Adds an annotation in the current class.
   *
   * @param desc the descriptor of the annotation that is being added.
   * @param visible whether it should be present at runtime.
   *
   * @return a new AnnotationVisitor for the annotation and its parameters.
   */
  @NotNull
  AnnotationVisitor addAnnotation(final @NotNull String desc, final boolean visible);

  /**
   * Adds a type annotation in the current class.
   *
   * @param typeRef the type reference.
   * @param typePath the type path.
   * @param desc the descriptor of the annotation that is being added.
   * @param visible whether it should be present at runtime.
   *
   * @return a new AnnotationVisitor for the annotation and its parameters.
   */
  @NotNull AnnotationVisitor addTypeAnnotation(final int typeRef, final @Nullable TypePath typePath, final @NotNull String desc, final boolean visible);

  /**
   * Finishes a class and stops adding any new code.
   */
  void endClass();

  /**
   * Writes the modifications of the class into a byte-code array and returns it.
   *
   * @return the bytecode of the generated class containing all modifications.
   */
  @NotNull
  byte[] toByteArray();

  /**
   * Makes sure the class is completely in a writable state before writing it out.
   */
  void ensureValidState();

  /**
   * Checks whether the current bytecode is valid.
   */
  @Deprecated(forRemoval = true)
  void verify();

  /**
   * A factory for visiting a class.
   */
  @FunctionalInterface
  interface ClassModifierVisitor {

    /**
     * Returns the actual class-visitor.
     *
     * @param classNode The class-node.
     * @param endCallback A callback that MUST be executed as soon as the modifications of the class are ended,
     *                    even if there are no changes.
     *
     * @return the actual class-visitor that visits the class.
     */
    @NotNull
    ClassVisitor accept(@NotNull ClassNode classNode, @NotNull Runnable endCallback);
  }
}
