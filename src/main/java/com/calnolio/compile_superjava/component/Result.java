package com.calnolio.compile_superjava.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * In case of errors, contains all analysis errors made so far.
 * In case of success, contains a value associated with this result.
 * If no value is possible, it might be 'empty' (see {@link #isEmpty()}). 
 *
 * @param <T> the type of the value
 */
public final class Result<T> {
	
	@Nullable("If the result is empty")
	private final T value;
	
	/**
	 * A set, so equal diagnostics merge into one and their order is not kept.
	 */
	private final Set<Diagnostic> diagnostics = new HashSet<>();
	
	private Result(@Nullable T value, @NotNull Set<Diagnostic> errors) {
		this.value = value;
		this.diagnostics.addAll(errors);
	}
	
	public static <T> Result<T> of(@NotNull T value) {
		// of and ofNullable behave the same. of relies on the caller to pass a non-null value.
		return new Result<>(value, Set.of());
	}
	
	public static <T> Result<T> ofNullable(@Nullable T value) {
		return new Result<>(value, Set.of());
	}
	
	public static <T> Result<T> empty() {
		return new Result<>(null, Set.of());
	}
	
	public static <T> Result<T> error(@NotNull Diagnostic error) {
		return error(Set.of(error));
	}
	
	public static <T> Result<T> error(@NotNull Set<Diagnostic> error) {
		// Only ERROR diagnostics may be passed here. This is checked only when assertions are
		// enabled.
		assert error.stream().allMatch(diagnostic -> Diagnostic.Kind.ERROR.equals(diagnostic.getKind()));
		return new Result<>(null, error);
	}
	
	@NotNull
	public <U> Result<U> map(@NotNull Function<T, U> mapper) {
		// With errors or no value, the mapper is skipped and the diagnostics carry over. A mapper
		// that returns null gives an empty result.
		if (value != null && diagnostics.size() == 0) {
			return new Result<>(mapper.apply(value), Set.of());
		} else {
			return new Result<>(null, diagnostics);
		}
	}
	
	@NotNull
	public <U> Result<U> flatMap(@NotNull Function<T, Result<U>> mapper) {
		if (value != null && diagnostics.size() == 0) {
			Result<U> mappedResult = mapper.apply(value);
			// The mapped result's value and diagnostics are copied into a new result.
			return new Result<>(mappedResult.value, mappedResult.diagnostics);
		} else {
			return new Result<>(null, diagnostics);
		}
	}
	
	public Result<T> merge(@NotNull Result<T> otherResult, BiFunction<T, T, T> mergeFunction) {
		// If either side has errors, the diagnostics of both are joined and both values are
		// dropped. mergeFunction is called only when both sides hold a value.
		if (hasErrors() || otherResult.hasErrors()) {
			Result<T> result = Result.error(diagnostics);
			result.diagnostics.addAll(otherResult.diagnostics);
			return result;
			
		} else if (value == null && otherResult.value == null) {
			return Result.empty();
			
		} else if (value == null) {
			return Result.of(otherResult.value);
			
		} else if (otherResult.value == null) {
			return Result.of(value);
			
		} else {
			return Result.of(mergeFunction.apply(value, otherResult.value));
		}
	}
	
	public Result<T> validate(@NotNull Function<@Nullable Result<T>, Set<Diagnostic>> validator) {
		return validator
				.andThen(diagnostics -> {
					// The validator's diagnostics are added to this result as well as to the
					// returned one.
					this.diagnostics.addAll(diagnostics);
					return new Result<>(value, this.diagnostics);
				})
				.apply(this);
	}
	
	/**
	 * This result is empty, if there is no value.
	 * 
	 * @return true if this result is empty
	 */
	public boolean isEmpty() {
		return value == null;
	}
	
	public boolean hasErrors() {
		return this.diagnostics.size() > 0;
	}
	
	public Result<T> raiseErrors(@NotNull Context context) throws FatalErrorException {
		int i = 0;
		for (Diagnostic diagnostic : diagnostics) {
			// Every diagnostic but the last is raised normally. The last goes through the fatal
			// call and its exception is thrown. With no diagnostics nothing is raised and this
			// result is returned.
			if (i++ != diagnostics.size() - 1) { // on last loop, execute the fatal error call
				context.raiseDiagnostic(diagnostic);
			} else {
				throw context.raiseFatalErrorDiagnostic(diagnostic);
			}
		}
		return this;
	}
	
	/**
	 * Returns the result value or throws an exception if the
	 * result contains errors or is empty.
	 * 
	 * @return the result value
	 */
	@NotNull
	public T forceGetValue() {
		if (diagnostics.size() > 0) {
			throw new IllegalStateException(String.format("Result contains errors:\n%s",
					diagnostics.stream()
					.map(diagnostic -> String.format("- %s: %s (Location: %s)",
							diagnostic.getKind(),
							diagnostic.getMessage(),
							diagnostic.getLocation().orElse("none")))
					.collect(Collectors.joining("\n"))));
		} else if (value == null) {
			throw new IllegalStateException("Result is empty");
		} else {
			return value;
		}
	}
	
	/**
	 * Returns the result value (see {@link #forceGetValue()}) or if the result
	 * contains errors, raises the errors via {@link #raiseErrors(Context)}. 
	 * 
	 * @param context the context to raise errors to
	 * @return the result value in case of no errors
	 * @throws FatalErrorException in case the result contains errors
	 */
	@NotNull
	public T forceGetValueRaiseErrors(@NotNull Context context) throws FatalErrorException {
		// Errors are raised first. With no errors but no value, forceGetValue still throws
		// IllegalStateException.
		this.raiseErrors(context);
		return forceGetValue();
	}
	
	@NotNull
	public Set<Diagnostic> getErrors() {
		// A read-only view, so diagnostics added later are visible through it.
		return Collections.unmodifiableSet(this.diagnostics);
	}
	
	@NotNull
	public Result<T> onValue(@NotNull Consumer<T> valueConsumer) {
		if (value != null && diagnostics.size() == 0) {
			valueConsumer.accept(value);
		}
		return this;
	}
	
	@NotNull
	public Result<T> onErrors(@NotNull Consumer<Set<Diagnostic>> errorConsumer) {
		if (diagnostics.size() > 0) {
			errorConsumer.accept(diagnostics);
		}
		return this;
	}
	
	public static <T> Collector<Result<T>, Result<List<T>>, Result<List<T>>> collector() {
		return new ResultCollector<>();
	}
	
	/**
	 * The first collection is changed and returned. The second is left as it is.
	 */
	public static <C extends Collection<T>, T> BiFunction<C, C, C> mergeCollections() {
		return (first, second) -> {
			first.addAll(second);
			return first;
		};
	}
	
	@SuppressWarnings("unchecked")
	public static final class ResultCollector<T> implements Collector<Result<T>, Result<List<T>>, Result<List<T>>> {
		
		private ResultCollector() {}

		@Override
		public Supplier<Result<List<T>>> supplier() {
			return () -> Result.of(new ArrayList<>());
		}

		@Override
		public BiConsumer<Result<List<T>>, Result<T>> accumulator() {
			return (list, current) -> {
				// Once any error is collected, later values are dropped but their diagnostics are
				// still gathered. Empty results add nothing.
				if (current.hasErrors()) {
					list.diagnostics.addAll(current.diagnostics);
				} else if (!list.hasErrors()) {
					if (current.value != null) {
						Objects.requireNonNull(list.value).add(current.value);
					}
				}
			};
		}

		@Override
		public BinaryOperator<Result<List<T>>> combiner() {
			return (left, right) -> {
				Result<List<T>> result;
				// Errors on either side win. Otherwise the left list is reused and gets the right
				// list's elements.
				if (left.hasErrors() || right.hasErrors()) {
					result = Result.error(left.diagnostics);
					result.diagnostics.addAll(right.diagnostics);
				} else {
					result = Result.of(Objects.requireNonNull(left.value));
					Objects.requireNonNull(result.value).addAll(Objects.requireNonNull(right.value));
				}
				return result;
			};
		}

		@Override
		public Function<Result<List<T>>, Result<List<T>>> finisher() {
			return Function.identity();
		}

		@Override
		public Set<Characteristics> characteristics() {
			return Collections.emptySet();
		}
	}

}
