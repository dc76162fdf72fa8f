package com.calnolio.compile_superjava.component;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A <b>method hierarchy</b> validator performs checks on methods that are in a super type
 * method.
 * It is usually used to check the correctness of method overriding.
 * <p>
 * Note: Ensure, that you do not access any method, field or type, if the preconditions are not met!
 */
public interface MethodHierarchyValidator extends LightweightValidator {

    /**
     * Delivers the decision of whether this MethodHierarchyValidator cares for checking super class hierarchies. If
     * this returns true, it will be regarded as active MethodHierarchyValidator and be called accordingly.
     * <p>
     * The default behaviour is to return true.
     *
     * @param classFile the ClassFileToValidate it could validate a hierarchy of
     * @return true if this MethodHierarchyValidator cares for checking super class hierarchies
     */
    default boolean shouldValidateMethodHierarchyOfClass(@NotNull ClassFileToValidate classFile) {
        // Returning true by default means every class's hierarchy is passed to this validator.
        // Override it to skip classes. The deprecated two-argument validateMethodHierarchy does
        // nothing by default; only the three-argument form must be implemented.
        return true;
    }

    /**
     * Contains the actual validation logic {@code childContext} and {@code overrideeContext} overriding/overridden
     * method hierarchy from a lower(derived) to a higher(base) type-node.
     * <p>
     * The order is: {@code childContext} is in a lower hierarchy and {@code overrideeContext} stands in a
     * higher hierarchy but may be the same class or within a same superclass.
     *
     * @param childContext the context of an overriding method
     * @param overrideeContext the context of an overridden method
     * @throws FatalErrorException when an overriding method has no appropriate overridden method
     * @deprecated Use {@link #validateMethodHierarchy(MethodContext, MethodContext, List)}
     */
    @Deprecated(forRemoval = true)
    default void validateMethodHierarchy(@NotNull MethodContext childContext, @NotNull MethodContext overrideeContext) throws FatalErrorException {

    }

    /**
     * Contains the actual validation logic {@code childContext} and {@code overrideeContext} overriding/overridden
     * method hierarchy from a lower(derived) to a higher(base) type-node.
     * <p>
     * The order is: {@code childContext} is in a lower hierarchy and {@code overrideeContext} stands in a
     * higher hierarchy but may be the same class or within a same superclass.
     * <p>
     * The given list denotes the chain of the hierarchy from the overriding to the highest overridden method.
     *
     * @param childContext the context of an overriding method
     * @param overrideeContext the context of an overridden method
     * @param hierarchyList chain of overrides from the overriding to the highest overridden method
     * @throws FatalErrorException when an overriding method has no appropriate overridden method
     */
    void validateMethodHierarchy(@NotNull MethodContext childContext, @NotNull MethodContext overrideeContext, @NotNull List<@NotNull String> hierarchyList) throws FatalErrorException;

}
