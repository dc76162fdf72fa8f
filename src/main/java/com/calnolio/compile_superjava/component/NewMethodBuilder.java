/*
 * Describes a fluent builder that gathers a method's parameters, access flags, generic signature
 * and thrown exceptions before build returns the NewMethod that emits its code. Each setter
 * returns a builder, so calls can be chained.
 */
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;

public interface NewMethodBuilder {
	
	@NotNull
	NewMethodBuilder addParameter(@NotNull String name, @NotNull Type type);

	@Contract("_, _, _ -> this")
	@NotNull
	NewMethodBuilder addParameter(@NotNull String name, @NotNull Type type, @Nullable String signature);
	
	@NotNull
	NewMethodBuilder setAccess(int... access);
	
	@NotNull
	NewMethodBuilder setSignature(@NotNull String signature);
	
	@NotNull
	NewMethodBuilder addExceptions(@NotNull Type... exceptions);
	
	@NotNull
	NewMethod build();

}
