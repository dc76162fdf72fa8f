/*
 * Checks each overridable method of one class file against the methods it overrides in its
 * ancestors, and passes each pair to the configured method hierarchy validators. validate builds a
 * MethodValidationState that holds the validators accepting this class and an index of the class's
 * own candidate methods. It then walks the super class chain and the interfaces depth first. At
 * each ancestor the state pairs ancestor methods with matching class methods, runs the active
 * validators, reports the collected diagnostics and drops the matched methods. Scheduling
 * constraints and incremental capability are derived from the wrapped validators.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.component.BuiltInExecutionUnits;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Context;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.MethodHierarchyValidator;
import com.calnolio.compile_superjava.component.Validator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * This class implements a {@link Validator} that performs method hierarchy validation
 * based on the given {@link MethodHierarchyValidator MethodHierarchyValidators} for a
 * given compilation unit on class file basis.
 */
public final class ClassHierarchyValidator implements Validator
{

    /**
     * Own list, filled once from the constructor argument. Its order is the order in which
     * validators run for each method pair, after per-class filtering.
     */
    private final List<MethodHierarchyValidator> validators = new ArrayList<>();

    /** Creates a new instance of this Validator with the given ones to perform hierarchy validation for. */
    ClassHierarchyValidator(@NotNull List<MethodHierarchyValidator> validators)
    {
        this.validators.addAll(validators);
    }

    @Override
    @NotNull
    public String getId()
    {
        return BuiltInExecutionUnits.CLASS_HIERARCHY_VALIDATOR_ID;
    }

    @Override
    public void validate(@NotNull ClassFileToValidate file) throws FatalErrorException
    {
        MethodValidationState state = new MethodValidationState(validators, file);
        // Returns before loading any ancestor when no validator accepts this class, or when the
        // class registers no method that could override anything.
        if (!state.hasMethodsToValidate())
            return;

        ClassNode classNode = file.getClassNode();
        // The ancestor path starts with the class itself, so for C extends B extends A the list
        // seen while checking A is [C, B, A]. The visited set is shared by the whole walk, so a
        // node reached along several paths is checked once.
        validateHierarchy(classNode, state, file, new HashSet<>(), new ArrayDeque<>(List.of(classNode.name)));
    }

    @Override
    @NotNull
    public Set<String> runAfter()
    {
        // The constraints are the union of the wrapped validators' constraints, so this unit is
        // ordered to satisfy all of them.
        return this.validators.stream().flatMap(v -> v.runAfter().stream()).collect(Collectors.toSet());
    }

    @Override
    @NotNull
    public Set<String> runBefore()
    {
        return this.validators.stream().flatMap(v -> v.runBefore().stream()).collect(Collectors.toSet());
    }

    @Override
    @NotNull
    public ExecutionUnit.IncrementalCapability getIncrementalBuildCapability()
    {
        // Picks the capability whose constant is declared first in IncrementalCapability among the
        // validators' capabilities. With no validators it reports FILE.
        return this.validators.stream()
            .map(ExecutionUnit::getIncrementalBuildCapability)
            .min(Comparator.comparingInt(ExecutionUnit.IncrementalCapability::ordinal))
            .orElse(ExecutionUnit.IncrementalCapability.FILE);
    }

    /**
     * Depth-first walk: the whole super class chain is descended before the node's own interfaces
     * are taken. Each ancestor is checked before its recursion, and matched methods are removed
     * from the state. So a class method is validated only against the first ancestor, in this
     * order, that declares a matching method.
     */
    private void validateHierarchy(
        @NotNull ClassNode node,
        @NotNull MethodValidationState validationState,
        @NotNull ClassFileToValidate file,
        @NotNull Set<String> visited,
        @NotNull Deque<String> ancestors) throws FatalErrorException
    {
        // Module descriptors do not declare any methods
        if (ASMUtils.isModuleDescriptor(node.access))
            return;

        // Don't enter the same interface twice
        if (!visited.contains(node.name))
        {
            visited.add(node.name);

            FileLoader loader = file.getFileLoader();

            // Start with the super class
            String superName = node.superName;
            // A node without a super class ends the walk here, before any of its interfaces are
            // visited.
            if (superName == null)
                return;

            ClassNode superClass = loader.getClass(superName);
            // The path is extended before the check and shrunk after the recursive call, so it
            // always runs from the class to the ancestor being checked.
            ancestors.addLast(superClass.name);

            validateWithAncestors(file, superClass, validationState, ancestors);
            validateHierarchy(superClass, validationState, file, visited, ancestors);

            ancestors.removeLast();

            // Then check all implemented interfaces
            for (String interfaceName : node.interfaces)
            {
                ClassNode interfaceNode = loader.getClass(interfaceName);

                ancestors.addLast(interfaceNode.name);

                validateWithAncestors(file, interfaceNode, validationState, ancestors);
                validateHierarchy(interfaceNode, validationState, file, visited, ancestors);

                ancestors.removeLast();
            }
        }
    }

    private void validateWithAncestors(
        @NotNull Context context, @NotNull ClassNode ancestor,
        @NotNull MethodValidationState validationState,
        @NotNull Deque<String> ancestors) throws FatalErrorException
    {
        // The deque keeps changing during the walk, so validators get an immutable snapshot of the
        // current path.
        validationState.validateMethods(context, ancestor, List.copyOf(ancestors));
    }

    /**
     * Per-call working set: the class's not yet matched candidate methods, indexed by exact
     * signature and by name, plus the validators active for this class. It shrinks as ancestors
     * match its methods.
     */
    private static final class MethodValidationState
    {

        private final ClassFileToValidate file;
        private final List<MethodHierarchyValidator> activeValidators;
        /**
         * Fast lookup for plain signatures; every entry here also appears in methodsByName.
         */
        private final Map<MethodSignature.PlainMethodSignature, MethodNode> exactMethods = new HashMap<>();
        /**
         * Buckets keyed by the signature's key string. They are searched with matches for
         * signatures that are not plain.
         */
        private final Map<String, HashMap<MethodSignature, MethodNode>> methodsByName = new HashMap<>();

        private MethodValidationState(@NotNull List<MethodHierarchyValidator> validators, @NotNull ClassFileToValidate file)
        {
            this.file = file;
            // Filtering comes first because registerMethods skips all registration when no
            // validator is active.
            this.activeValidators = this.filterValidators(validators);
            this.registerMethods(file);
        }

        @NotNull
        private List<MethodHierarchyValidator> filterValidators(@NotNull List<MethodHierarchyValidator> validators)
        {
            return validators.stream()
                .filter(v -> v.shouldValidateMethodHierarchyOfClass(this.file))
                .collect(Collectors.toList());
        }

        private void registerMethods(@NotNull Context ctx)
        {
            if (this.activeValidators.isEmpty())
                return;

            // Only methods that can take part in overriding are indexed; constructors, static
            // initializers, private methods and bridge methods are left out.
            file.getClassNode().methods.stream()
                .filter(m -> !ASMUtils.isConstructor(m) && !ASMUtils.isClassInitializationMethod(m))
                .filter(m -> !ASMUtils.isPrivate(m.access))
                .filter(m -> !ASMUtils.isBridge(m.access))
                .forEach(m -> this.putMethod(MethodSignature.create(ctx, m), m));
        }

        private boolean hasMethodsToValidate()
        {
            return !this.activeValidators.isEmpty() && (!this.exactMethods.isEmpty() || !this.methodsByName.isEmpty());
        }

        private void validateMethods(
            @NotNull Context context,
            @NotNull ClassNode ancestor, @NotNull List<String> ancestors) throws FatalErrorException
        {
            List<Diagnostic> diagnostics = new ArrayList<>();

            for (MethodNode ancestorMethod : ancestor.methods)
            {
                // Methods marked final or private, or the constructor cannot be overridden and do not need to be checked
                if (!ASMUtils.isFinal(ancestorMethod.access) && !ASMUtils.isPrivate(ancestorMethod.access) && !ASMUtils.isConstructor(ancestorMethod) && !ASMUtils.isClassInitializationMethod(ancestorMethod))
                {
                    // The ancestor's signature is built with the class file's context, so it can
                    // be compared with the keys created in registerMethods.
                    MethodSignature key = MethodSignature.create(context, ancestorMethod);
                    MethodEntry subclassEntry = this.findMethod(key);
                    if (subclassEntry == null)
                        continue;

                    // The class side carries this class file's SuperJava state; the ancestor side
                    // gets none, only its method and owning class.
                    DefaultMethodContext subclassContext = new DefaultMethodContext(subclassEntry.node, this.file.getClassNode(),
                        this.file.getSuperJavaClassState(), this.file.getFileLoader(), this.file.isIncremental());
                    DefaultMethodContext ancestorContext = new DefaultMethodContext(ancestorMethod, ancestor, null,
                        this.file.getFileLoader(), this.file.isIncremental());

                    try
                    {
                        // Every active validator gets the same pair of contexts, so all of their
                        // diagnostics accumulate there and are collected after the loop.
                        for (MethodHierarchyValidator validator : this.activeValidators)
                            validator.validateMethodHierarchy(subclassContext, ancestorContext, ancestors);
                    }
                    catch (FatalErrorException e)
                    {
                        // The thrown error is among the contexts' diagnostics. They are reported at
                        // once with those collected so far, which throws it on the class file.
                        diagnostics.addAll(subclassContext.getDiagnostics());
                        diagnostics.addAll(ancestorContext.getDiagnostics());
                        this.reportDiagnostics(diagnostics);
                        // Reached only when reportDiagnostics found no error diagnostic to throw,
                        // so the original exception still propagates.
                        throw e;
                    }

                    diagnostics.addAll(subclassContext.getDiagnostics());
                    diagnostics.addAll(ancestorContext.getDiagnostics());

                    // Uses the stored class-side key. Once matched, the method is gone, so no
                    // ancestor later in the walk, including a more distant one that declares the
                    // same method, is checked against it.
                    this.removeMethod(subclassEntry.key);
                }
            }

            // Diagnostics are reported once per ancestor, after all of its methods were checked.
            this.reportDiagnostics(diagnostics);
        }

        private void putMethod(@NotNull MethodSignature key, @NotNull MethodNode node)
        {
            if (key instanceof MethodSignature.PlainMethodSignature)
                this.exactMethods.put((MethodSignature.PlainMethodSignature) key, node);

            // Within a bucket the full signature is the key, so two methods with the same key
            // string but different signatures both stay.
            this.methodsByName.computeIfAbsent(key.key, name -> new HashMap<>()).put(key, node);
        }

        @Nullable
        private MethodEntry findMethod(@NotNull MethodSignature key)
        {
            // Exact hit first. Otherwise the bucket is scanned with matches, and the first hit in
            // HashMap iteration order is returned, which is unspecified when several entries
            // match.
            if (key instanceof MethodSignature.PlainMethodSignature && this.exactMethods.containsKey(key))
                return new MethodEntry(key, this.exactMethods.get(key));

            if (!this.methodsByName.containsKey(key.key))
                return null;

            return this.methodsByName.get(key.key).entrySet().stream()
                .filter(e -> e.getKey().matches(key))
                .map(e -> new MethodEntry(e.getKey(), e.getValue()))
                .findFirst()
                .orElse(null);
        }

        private void removeMethod(@NotNull MethodSignature key)
        {
            if (key instanceof MethodSignature.PlainMethodSignature)
                this.exactMethods.remove(key);

            String name = key.key;
            // A bucket emptied here stays in the map.
            if (this.methodsByName.containsKey(name))
                this.methodsByName.get(name).remove(key);
        }

        private void reportDiagnostics(@NotNull List<Diagnostic> diagnostics) throws FatalErrorException
        {
            // Non-error diagnostics are raised first as plain diagnostics. The order across kinds
            // is unspecified, but within a kind the collected order is kept.
            Map<Diagnostic.Kind, List<Diagnostic>> partitionedDiagnostics = diagnostics.stream().collect(Collectors.groupingBy(Diagnostic::getKind));
            partitionedDiagnostics.entrySet().stream()
                .filter(e -> e.getKey() != Diagnostic.Kind.ERROR)
                .forEach(e -> e.getValue().forEach(this.file::raiseDiagnostic));

            // All errors but the last are raised normally, and the last becomes the fatal one that
            // stops validation; with three errors, two are raised and the third is thrown.
            if (partitionedDiagnostics.containsKey(Diagnostic.Kind.ERROR))
            {
                List<Diagnostic> errorDiagnostics = partitionedDiagnostics.get(Diagnostic.Kind.ERROR);
                errorDiagnostics.stream().limit(errorDiagnostics.size() - 1).forEach(this.file::raiseDiagnostic);

                throw this.file.raiseFatalErrorDiagnostic(errorDiagnostics.get(errorDiagnostics.size() - 1));
            }
        }

        private static final class MethodEntry
        {

            /**
             * The class's own registered signature, which may differ from the ancestor key that
             * found it. removeMethod needs this one to hit the map entries.
             */
            private final MethodSignature key;
            private final MethodNode node;

            private MethodEntry(@NotNull MethodSignature key, @NotNull MethodNode node)
            {
                this.key = key;
                this.node = node;
            }

        }

    }

}
