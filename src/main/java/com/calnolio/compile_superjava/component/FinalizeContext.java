package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;

/**
 * Context handed to finalizers. Class and module changes are made through modifyClass and
 * modifyModuleDescriptor, and new files through getFileCreator.
 */
public interface FinalizeContext extends Context {

    /**
     * Returns a ClassModifier for the specified class.
     * The ClassModifier can be used for class file modifications.
     *
     * Throws and exception if the fully qualified name is null or if
     * the class or module file with the requested name can not be
     * modified inside the current finalize step.
     *
     *
     * @param classFullyQualifiedName Name of the class for modification
     * @return Modifier for the specified class.
     */
    @NotNull
    ClassModifier modifyClass(@NotNull String classFullyQualifiedName);

    default boolean isModuleDescriptorModifiable(@NotNull String classFullyQualifiedName) {
        // This default always throws UnsupportedOperationException, so the documented pre-check
        // before modifyModuleDescriptor only works on implementations that override it.
        throw new UnsupportedOperationException("Should be implemented");
    }

    /**
     * Returns a ClassModifier for the specified module.
     * The ClassModifier can be used for class file modifications.
     *
     * Throws and exception if the fully qualified name is null or if
     * the class or module file with the requested name can not be
     * modified inside the current finalize step.
     * Use the isModuleDescriptorModifiable method in order to test
     * if the module descriptor is currently modifiable.
     *
     *
     * @param moduleFullyQualifiedName Name of the module for modification
     * @return Modifier for the specified module.
     */
    @NotNull
    ClassModifier modifyModuleDescriptor(@NotNull String moduleFullyQualifiedName);

    @NotNull
    FileCreator getFileCreator();

}
