package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.commons.Method;

public interface SuperJavaClassState {
	
	boolean isIncrementalModifiedFile();
	
	boolean isIncrementalModifiedPackage();
	
	/** To be removed */
	@Deprecated(forRemoval = true)
	boolean isClassOpen();
	
	boolean isClassOriginallyGenerated();
	
	boolean isClassOriginallyEnhanced();
	
	boolean isClassExcluded();

	/**
	 * Only true if the class was generated in this superjava component execution.
	 * (Not enhanced, not originally generated).
	 * 
	 * @return true if a completely new class was generated
	 */
	boolean isClassNewGenerated();
	
	boolean isFieldExcluded(@NotNull String fieldName);

	boolean isFieldOriginallyGenerated(@NotNull String fieldName);
	
	/**
	 * Unlike the other field queries this one has a default, but the default throws. Any
	 * implementation asked this must override it.
	 */
	default boolean isFieldOriginallyEnhanced(@NotNull String fieldName) {
		throw new IllegalStateException("Must be implemented");
	}
	
	boolean isMethodExcluded(@NotNull Method method);
	
	boolean isMethodOriginallyGenerated(@NotNull Method method);
	
	boolean isMethodOriginallyEnhanced(@NotNull Method method);

}
