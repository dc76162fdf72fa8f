/*
 * Builds a list of per-parameter matchers from an ASM method node, so that overload candidates can
 * be checked for applicability. create uses the descriptor when the node has no generic signature.
 * Otherwise it walks the signature with a visitor: base and class types become exact matches, type
 * variables become subtype checks against their erased descriptor type, and arrays become
 * dimension-counting wrappers. matches pairs two matcher lists position by position, and the other
 * signature's matcher judges the one at the same index here. key groups methods by name and
 * argument count.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.tree.MethodNode;

/**
 * Wrapper around an asm MethodNode that represents a method signature
 * for overload selection, with matchers for each parameter.
 */
abstract class MethodSignature {
	
	static final class PlainMethodSignature extends MethodSignature {
		private PlainMethodSignature(@NotNull MethodNode methodNode) {
			super(methodNode, paramMatchers(methodNode));
		}
		
		@NotNull
		private static List<ParamMatcher> paramMatchers(@NotNull MethodNode methodNode) {
			// Example: desc (I[[Ljava/lang/String;)V yields an exact int matcher, then an
			// ArrayMatcher with 2 dimensions wrapping an exact String matcher, since getDimensions
			// is 2 and getElementType is String.
			final Type methodType = Type.getMethodType(methodNode.desc);
			return Arrays.stream(methodType.getArgumentTypes())
					.map((Type t) -> {
						if (t.getSort() == Type.ARRAY) {
							return new ArrayMatcher(t.getDimensions(), new ExactTypeMatcher(t.getElementType()));
						}
						return new ExactTypeMatcher(t);
					})
					.collect(Collectors.toList());
		}

		/**
		 * Only this variant compares by name and descriptor; the generic variant inherits identity
		 * equality.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(methodNode.name, methodNode.desc);
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;
			final PlainMethodSignature that = (PlainMethodSignature) obj;
			return Objects.equals(methodNode.name, that.methodNode.name) &&
				   Objects.equals(methodNode.desc, that.methodNode.desc);
		}
		
	}
	
	private static final class GenericMethodSignature extends MethodSignature {
		private GenericMethodSignature(@NotNull Context ctx, @NotNull MethodNode methodNode) {
			super(methodNode, paramMatchers(ctx, methodNode));
		}
		
		@NotNull
		private static List<ParamMatcher> paramMatchers(@NotNull Context ctx, @NotNull MethodNode methodNode) {
			assert methodNode.signature != null;
			final Type methodType = Type.getMethodType(methodNode.desc);
			final SignatureReader signatureReader = new SignatureReader(methodNode.signature);
			// The visitor needs the erased argument types from the descriptor, because a type
			// variable in the signature carries only its name.
			final var paramCollector = new SignatureParamCollector(ctx, methodType.getArgumentTypes());
			signatureReader.accept(paramCollector);
			return new ArrayList<>(paramCollector.params);
		}
		
	}
	
	/**
	 * Collects a matcher for each parameter of a generic method signature.
	 */
	private static final class SignatureParamCollector extends SignatureVisitor {
		private final Context context;
		private final List<ParamMatcher> params = new ArrayList<>();
		/**
		 * Position in argTypes for the next matcher; it stays aligned only because each parameter
		 * adds exactly one matcher.
		 */
		private int paramIndex;
		private final Type[] argTypes;
		
		/**
		 * Starts false, so class bounds of formal type parameters are ignored. For
		 * <T:Ljava/lang/Number;>(TT;)V with desc (Ljava/lang/Number;)V, the Number bound is
		 * skipped and T yields a subtype matcher on Number.
		 */
		private boolean inParams;
		
		private SignatureParamCollector(Context context, Type[] argTypes) {
			super(Opcodes.ASM9);
			this.context = context;
			this.argTypes = argTypes;
		}

		@Override
		public void visitBaseType(char descriptor) {
			if (inParams) {
				this.addParam(new ExactTypeMatcher(Type.getType(Character.toString(descriptor))));
			}
		}

		@Override
		public void visitTypeVariable(String name) {
			if (inParams) {
				/*
					The argument only has to be a subtype of the
					erased type of the type parameter.
				 */
				this.addParam(new SubtypeMatcher(context, currentArgType()));
			}
		}

		@Override
		public SignatureVisitor visitTypeArgument(char wildcard) {
			// Type arguments such as the String in List<String> are discarded, so a parameterized
			// class type matches on its raw class alone.
			return EmptySignatureVisitor.INSTANCE;
		}
		
		@Override
		public SignatureVisitor visitArrayType() {
			if (!inParams) {
				return EmptySignatureVisitor.INSTANCE;
			}
			
			// One visitor serves a whole nested array type: an inner visitArrayType returns this
			// same visitor, so [[TT; counts 2 dimensions.
			return new SignatureVisitor(Opcodes.ASM9) {
				private int dimensions = 1;
				private boolean done;

				@Override
				public SignatureVisitor visitArrayType() {
					dimensions++;
					return super.visitArrayType();
				}

				@Override
				public void visitBaseType(char descriptor) {
					// The done flag keeps one matcher per array parameter, even when the element
					// class type's own type arguments reach these callbacks.
					if (!done) {
						addParam(new ArrayMatcher(dimensions, new ExactTypeMatcher(Type.getType(Character.toString(descriptor)))));
						done = true;
					}
				}

				@Override
				public void visitTypeVariable(String name) {
					if (!done) {
						// The descriptor element type is used, so a T[] whose T is bounded by
						// Number checks against Number.
						final Type elementType = currentArgType().getElementType();
						addParam(new ArrayMatcher(dimensions, new SubtypeMatcher(context, elementType)));
						done = true;
					}
				}

				@Override
				public void visitClassType(String name) {
					if (!done) {
						addParam(new ArrayMatcher(dimensions, new ExactTypeMatcher(Type.getObjectType(name))));
						done = true;
					}
				}
			};
		}
		
		@Override
		public SignatureVisitor visitParameterType() {
			inParams = true;
			return this;
		}

		@Override
		public SignatureVisitor visitReturnType() {
			// Exception types visited after the return type also fall through here, with inParams
			// false, and add nothing.
			inParams = false;
			return EmptySignatureVisitor.INSTANCE;
		}

		@Override
		public void visitClassType(String name) {
			if (inParams) {
				this.addParam(new ExactTypeMatcher(Type.getObjectType(name)));
			}
		}
		
		private void addParam(@NotNull ParamMatcher matcher) {
			this.params.add(matcher);
			this.paramIndex++;
		}
		
		@NotNull
		private Type currentArgType() {
			assert inParams;
			return argTypes[paramIndex];
		}

	}
	
	private static final class EmptySignatureVisitor extends SignatureVisitor {
		private static final EmptySignatureVisitor INSTANCE = new EmptySignatureVisitor();
		
		private EmptySignatureVisitor() {
			super(Opcodes.ASM9);
		}
	}
	
	private static abstract class ParamMatcher {
		protected final Type type;
		
		ParamMatcher(Type type) {
			this.type = type;
		}
		
		abstract boolean matches(@NotNull ParamMatcher other);
		
	}
	
	private static class ExactTypeMatcher extends ParamMatcher {
		ExactTypeMatcher(Type type) {
			super(type);
			assert type.getSort() != Type.ARRAY;
		}
		
		/**
		 * Also rejects a subtype match: only an equal, non-array type passes.
		 */
		@Override
		boolean matches(@NotNull ParamMatcher other) {
			// An array matcher carries its element type, so it is told apart by its class.
			return !(other instanceof ArrayMatcher) && other.type.equals(this.type);
		}
	}
	
	private static class ArrayMatcher extends ParamMatcher {
		private final int dimensions;
		private final ParamMatcher element;
		
		ArrayMatcher(int dimensions, @NotNull ParamMatcher element) {
			// The array wrapper stores its element's type, so a subtype matcher facing it compares
			// element types.
			super(element.type);
			assert type.getSort() != Type.ARRAY;
			this.dimensions = dimensions;
			this.element = element;
		}
		
		@Override
		boolean matches(@NotNull ParamMatcher other) {
			if (!(other instanceof ArrayMatcher)) {
				return false;
			}
			ArrayMatcher that = (ArrayMatcher) other;
			return this.dimensions == that.dimensions && element.matches(that.element);
		}
	}
	
	private static class SubtypeMatcher extends ParamMatcher {
		private final Context context;
		
		SubtypeMatcher(Context ctx, Type argType) {
			super(argType);
			assert argType.getSort() != Type.ARRAY;
			this.context = ctx;
		}
		
		@Override
		public boolean matches(@NotNull ParamMatcher other) {
			// Passes when the other parameter's class is an instance of this type-variable
			// erasure, e.g. Integer against Number.
			return InheritanceUtil.getInstance(context).isInstanceOf(other.type.getClassName(), this.type.getClassName());
		}
	}
	
	
	final String key;
	private final List<ParamMatcher> params;
	protected final MethodNode methodNode;

	MethodSignature(@NotNull MethodNode methodNode, @NotNull List<ParamMatcher> params) {
		this.methodNode = methodNode;
		// The key is the name followed by the number of argument types in the descriptor; a
		// method run with two arguments gives run2.
		this.key = methodNode.name + Type.getArgumentTypes(methodNode.desc).length;
		// Copies the given list, so later changes to the caller's list do not alter this
		// signature.
		this.params = new ArrayList<>(params);
	}
	
	@NotNull
	public static MethodSignature create(@NotNull Context context, @NotNull MethodNode methodNode) {
		// A non-null signature attribute means generics appear somewhere in the method, so the
		// signature visitor path is taken.
		if (methodNode.signature != null) {
			return new GenericMethodSignature(context, methodNode);
		}
		
		return new PlainMethodSignature(methodNode);
	}
	
	/**
	 * Compute if this method is applicable to the given signature
	 */
	final boolean matches(@NotNull MethodSignature other) {
		final List<ParamMatcher> otherParams = other.params;
		
		// Different parameter counts never match, whatever the matchers hold.
		if (otherParams.size() != this.params.size()) {
			return false;
		}
		
		for (int i = 0; i < otherParams.size(); i++) {
			final ParamMatcher thisParam = this.params.get(i);
			final ParamMatcher otherParam = otherParams.get(i);
			// The argument order matters: the other signature's matcher decides, so a subtype
			// matcher there accepts narrower types here, but not the reverse.
			if (!otherParam.matches(thisParam)) {
				return false;
			}
		}
		
		return true;
	}

}
