package com.calnolio.compile_superjava.component;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A validator is responsible to validate a single class or part of a
 * class and to report diagnostics from within.
 */
public interface Validator extends ExecutionUnit {
	
	@Override
	@NotNull
	String getId();
	
	void validate(@NotNull ClassFileToValidate classFile) throws FatalErrorException;

	/**
	 * Both default to empty sets, so a validator has no ordering constraints unless it overrides
	 * them.
	 */
	@Override
	default @NotNull Set<String> runAfter() {
		return Set.of();
	}

	@Override
	default @NotNull Set<String> runBefore() {
		return Set.of();
	}
	
}
