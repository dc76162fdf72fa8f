/*
 * Describes a pluggable component, identified by getId, that supplies validators, enhancers,
 * finalizers and method hierarchy validators; each set is empty unless overridden. By default
 * handleArgument rejects any argument with an IllegalArgumentException naming the component.
 */
package com.calnolio.compile_superjava.component;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SuperJavaComponent {
	
	@NotNull
	String getId();
	
	@NotNull
	default Set<Validator> getValidators() {
		return Set.of();
	}

	@NotNull
	default Set<Enhancer> getEnhancers() {
		return Set.of();
	}

	@NotNull
	default Set<Finalizer> getFinalizers() {
		return Set.of();
	}
	
	@NotNull
	default Set<MethodHierarchyValidator> getMethodHierarchyValidators() {
		return Set.of();
	}
	
	default void handleArgument(@NotNull String argumentKey, @NotNull String argumentValue) {
		throw new IllegalArgumentException(String.format("Component '%s' does not expect any arguments.", getId()));
	}

}
