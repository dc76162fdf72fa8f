/*
 * Tracks the SuperJava marker annotations of one class in bytecode and writes new markers onto it
 * after transformation. The state is filled in one of two ways. Built from a ClassNode, it runs an
 * AnnotationCollector over the original node. Built from a name, it starts with no annotations and
 * a pending GENERATED class marker. The mark methods then record pending markers for the class,
 * its fields and its methods, and the remove methods record originally generated members that were
 * dropped. createClassVisitor returns a collector over a target node that, as each member and
 * finally the class ends, checks that its SuperJava annotations still equal the recorded ones and
 * writes any pending marker, so every mark and remove call must happen before that visitor runs.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.component.ModifiableSuperJavaClassState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;

/**
 * Original annotations are fixed after construction and kept apart from pending markers, so the
 * "originally" queries never reflect marks made during this run.
 */
public final class DefaultSuperJavaClassState implements ModifiableSuperJavaClassState {
    private static final Logger LOGGER = LogManager.getLogger(DefaultSuperJavaClassState.class);

    private final String className;
    private final boolean modifiedFile;
    private final boolean modifiedPackage;
    /**
     * Original class-level markers, filled only by the ClassNode constructor; stays empty for a
     * state created by name.
     */
    private final Set<SuperJavaAnnotation> classAnnotations = new HashSet<>();
    /**
     * Only fields and methods with at least one recognised annotation get an entry, so lookups go
     * through Optional or getOrDefault instead of a plain get.
     */
    private final Map<String, Set<SuperJavaAnnotation>> fieldAnnotations = new HashMap<>();
    /**
     * Keyed by name plus descriptor, so overloaded methods are tracked separately.
     */
    private final Map<Method, Set<SuperJavaAnnotation>> methodAnnotations = new HashMap<>();

    /**
     * Originally generated members declared removed; during the later visit a member with the same
     * key must then carry no SuperJava annotations at all.
     */
    private final Set<String> removedFields = new HashSet<>();
    private final Set<Method> removedMethods = new HashSet<>();

    /**
     * Pending class marker to write; null means nothing to add, GENERATED comes only from
     * createFromName and ENHANCED only from markClassAsEnhanced.
     */
    private @Nullable ModificationMarker classMarker;
    /**
     * Pending per-member markers; never filled while the class is generated, because each mark
     * method returns before writing in that case.
     */
    private final Map<String, ModificationMarker> fieldMarkers = new HashMap<>();
    private final Map<Method, ModificationMarker> methodMarkers = new HashMap<>();

    /**
     * Walks the node with a collector that has no delegate, so nothing is written anywhere; the
     * handlers just copy each recognised annotation into the original-annotation fields and ignore
     * the visitor they receive.
     */
    private DefaultSuperJavaClassState(@NotNull ClassNode node, boolean modifiedFile, boolean modifiedPackage) {
        this.className = node.name;
        this.modifiedFile = modifiedFile;
        this.modifiedPackage = modifiedPackage;

        ClassAnnotationHandler classHandler = (className, classAnnotations, visitor) -> this.classAnnotations.addAll(classAnnotations);
        // computeIfAbsent runs once per annotation, so a field with an empty list never gets a
        // key.
        FieldAnnotationHandler fieldHandler = (fieldName, className, fieldAnnotations, visitor) -> fieldAnnotations.forEach(annotation -> this.fieldAnnotations.computeIfAbsent(fieldName, key -> new HashSet<>()).add(annotation));
        MethodAnnotationHandler methodHandler = (method, className, methodAnnotations, visitor) -> methodAnnotations.forEach(annotation -> this.methodAnnotations.computeIfAbsent(method, key -> new HashSet<>()).add(annotation));
        node.accept(new AnnotationCollector(null, classHandler, fieldHandler, methodHandler));
    }

    private DefaultSuperJavaClassState(String className, boolean modifiedFile, boolean modifiedPackage) {
        this.className = className;
        this.modifiedFile = modifiedFile;
        this.modifiedPackage = modifiedPackage;

        // A class created by name alone is marked as generated.
        this.classMarker = ModificationMarker.GENERATED;
    }

    static @NotNull DefaultSuperJavaClassState createFromNode(@NotNull ClassNode node, boolean modifiedFile, boolean modifiedPackage) {
        return new DefaultSuperJavaClassState(node, modifiedFile, modifiedPackage);
    }

    static @NotNull DefaultSuperJavaClassState createFromName(@NotNull String className, boolean modifiedFile, boolean modifiedPackage) {
        return new DefaultSuperJavaClassState(className, modifiedFile, modifiedPackage);
    }

    @Override
    public boolean isIncrementalModifiedFile() {
        return modifiedFile;
    }

    @Override
    public boolean isIncrementalModifiedPackage() {
        return modifiedPackage;
    }

    @Override
    public boolean isClassOpen() {
        return this.classAnnotations.contains(ExclusionMarker.OPEN);
    }

    @Override
    public boolean isClassOriginallyGenerated() {
        return this.classAnnotations.contains(ModificationMarker.GENERATED);
    }

    @Override
    public boolean isClassOriginallyEnhanced() {
        return this.classAnnotations.contains(ModificationMarker.ENHANCED);
    }

    @Override
    public boolean isClassExcluded() {
        return this.classAnnotations.contains(ExclusionMarker.NO_SUPER_JAVA);
    }

    /**
     * Reports the pending marker rather than the original bytecode, so it is true only for a state
     * created by name.
     */
    @Override
    public boolean isClassNewGenerated() {
        return ModificationMarker.GENERATED.equals(this.classMarker);
    }

    @Override
    public boolean isFieldExcluded(@NotNull String fieldName) {
        // An unknown field name yields an empty Optional, so the answer is false rather than an
        // exception.
        return Optional.ofNullable(fieldAnnotations.get(fieldName))
                .filter(annotations -> annotations.contains(ExclusionMarker.NO_SUPER_JAVA))
                .isPresent();
    }

    @Override
    public boolean isFieldOriginallyGenerated(@NotNull String fieldName) {
        return Optional.ofNullable(fieldAnnotations.get(fieldName))
                .filter(annotations -> annotations.contains(ModificationMarker.GENERATED))
                .isPresent();
    }

    @Override
    public boolean isFieldOriginallyEnhanced(@NotNull String fieldName) {
        return Optional.ofNullable(fieldAnnotations.get(fieldName))
                .filter(annotations -> annotations.contains(ModificationMarker.ENHANCED))
                .isPresent();
    }

    @Override
    public boolean isMethodExcluded(@NotNull Method method) {
        return Optional.ofNullable(methodAnnotations.get(method))
                .filter(annotations -> annotations.contains(ExclusionMarker.NO_SUPER_JAVA))
                .isPresent();
    }

    @Override
    public boolean isMethodOriginallyGenerated(@NotNull Method method) {
        return Optional.ofNullable(methodAnnotations.get(method))
                .filter(annotations -> annotations.contains(ModificationMarker.GENERATED))
                .isPresent();
    }

    @Override
    public boolean isMethodOriginallyEnhanced(@NotNull Method method) {
        return Optional.ofNullable(methodAnnotations.get(method))
                .filter(annotations -> annotations.contains(ModificationMarker.ENHANCED))
                .isPresent();
    }

    /**
     * A generated class, original or created by name, is left alone, so GENERATED is never
     * replaced by ENHANCED; repeated calls on an ordinary class just keep ENHANCED.
     */
    @Override
    public void markClassAsEnhanced() {
        if (!this.isClassGenerated()) {
            this.classMarker = ModificationMarker.ENHANCED;
        }
    }

    @Override
    public void markFieldAsGenerated(@NotNull String fieldName) {
        // A field that already carried ENHANCED in the original bytecode existed before this run,
        // so it is refused even inside a generated class.
        if (this.isFieldOriginallyEnhanced(fieldName)) {
            throw new IllegalArgumentException(String.format(
                    "The field '%s' in class '%s' can't be marked as generated as it originally exist and ws marked as enhanced.",
                    fieldName, ASMUtils.toFullyQualifiedName(className)
            ));
        }

        // In a generated class no per-field marker is recorded, which the field handler's
        // assertion relies on for originally generated classes.
        if (this.isClassGenerated()) {
            return;
        }

        // The class becomes ENHANCED as soon as any member changes; put overwrites an earlier
        // ENHANCED marker for this field with GENERATED.
        this.markClassAsEnhanced();
        this.fieldMarkers.put(fieldName, ModificationMarker.GENERATED);
    }

    @Override
    public void markOriginallyGeneratedFieldAsRemoved(@NotNull String fieldName) {
        // Only fields whose original annotations include GENERATED can be removed; a field with no
        // original markers throws here.
        if (!this.isFieldOriginallyGenerated(fieldName)) {
            throw new IllegalArgumentException(String.format(
                    "Field '%s' in class '%s' can't be marked as removed because it was not generated in the original class.",
                    fieldName, ASMUtils.toFullyQualifiedName(className)
            ));
        }

        // From now on checkFieldAnnotations expects any field of this name seen during the visit
        // to carry no SuperJava annotations, so a regenerated replacement must not keep the old
        // marker.
        this.removedFields.add(fieldName);
    }

    @Override
    public void markFieldAsEnhanced(@NotNull String fieldName) {
        if (this.isClassGenerated()) {
            return;
        }

        this.markClassAsEnhanced();
        // Field may already be marked as generated.
        this.fieldMarkers.putIfAbsent(fieldName, ModificationMarker.ENHANCED);
    }

    @Override
    public void markMethodAsGenerated(@NotNull Method method) {
        // Same rules as markFieldAsGenerated, with the method identified by name and descriptor.
        if (this.isMethodOriginallyEnhanced(method)) {
            throw new IllegalArgumentException(String.format(
                    "Method '%s' in class '%s' can't be marked as generated as it originally exist and ws marked as enhanced.",
                    ASMUtils.toDisplayableString(method), ASMUtils.toFullyQualifiedName(className)
            ));
        }

        if (this.isClassGenerated()) {
            return;
        }

        this.markClassAsEnhanced();
        this.methodMarkers.put(method, ModificationMarker.GENERATED);
    }

    @Override
    public void markOriginallyGeneratedMethodAsRemoved(@NotNull Method method) {
        // Mirrors markOriginallyGeneratedFieldAsRemoved; afterwards a method with this name and
        // descriptor must reach the visit without SuperJava annotations.
        if (!this.isMethodOriginallyGenerated(method)) {
            throw new IllegalArgumentException(String.format(
                    "Method '%s' in class '%s' can't be marked as removed because it was not generated in the original class.",
                    ASMUtils.toDisplayableString(method), ASMUtils.toFullyQualifiedName(className)
            ));
        }

        this.removedMethods.add(method);
    }

    @Override
    public void markMethodAsEnhanced(@NotNull Method method) {
        // The exclusion test comes before the generated-class shortcut, so an excluded method
        // throws even inside a generated class.
        if (this.isMethodExcluded(method)) {
            throw new IllegalArgumentException(String.format(
                    "Method '%s' in class '%s' was excluded from SuperJava modification but should now be marked as enhanced.",
                    ASMUtils.toDisplayableString(method), ASMUtils.toFullyQualifiedName(className)
            ));
        }

        if (this.isClassGenerated()) {
            return;
        }

        this.markClassAsEnhanced();
        // Method may already be marked as generated.
        this.methodMarkers.putIfAbsent(method, ModificationMarker.ENHANCED);
    }

    /**
     * The returned visitor forwards every event to target and adds pending markers there; it
     * throws IllegalStateException when annotations in the visited class no longer match the
     * recorded ones.
     */
    @NotNull ClassVisitor createClassVisitor(@NotNull ClassNode target) {
        return new AnnotationCollector(
                target,
                this.classAnnotationHandler(),
                this.fieldAnnotationHandler(),
                this.methodAnnotationHandler()
        );
    }

    private @NotNull ClassAnnotationHandler classAnnotationHandler() {
        // Called from the collector's visitEnd, which ASM reaches only after all fields and
        // methods have been visited.
        return (className, classAnnotations, visitor) -> {

            // Make sure that annotations weren't manually changed.
            if (!matchesAnnotations(classAnnotations, this.classAnnotations)) {
                throw new IllegalStateException(String.format(
                        "SuperJava annotations of class '%s' were changed manually during the execution of SuperJava.",
                        ASMUtils.toFullyQualifiedName(className)
                ));
            }

            // An originally generated class already carries GENERATED, and no mark method sets
            // classMarker for it, so nothing is added.
            if (this.isClassOriginallyGenerated()) {
                assert this.classMarker == null;
                return;
            }

            // The class already carries ENHANCED in its bytecode, so a pending ENHANCED marker is
            // not written a second time.
            if (this.isClassOriginallyEnhanced()) {
                assert !ModificationMarker.GENERATED.equals(this.classMarker);
                return;
            }

            if (this.classMarker == null) {
                return;
            }

            // Exclusion only causes a warning; the marker is still written below.
            if (this.isClassExcluded()) {
                LOGGER.warn("Class '{}' is excluded for SuperJava modification but was marked as generated/modified.",
                        ASMUtils.toFullyQualifiedName(className));
            }

            // false stores the marker as a runtime-invisible annotation. visitor is the collector
            // itself, so the call passes through its visitAnnotation to the target node after the
            // check above has already run.
            visitor.visitAnnotation(this.classMarker.type.getDescriptor(), false);
        };
    }

    private @NotNull FieldAnnotationHandler fieldAnnotationHandler() {
        return (fieldName, className, fieldAnnotations, visitor) -> {
            // The check sees only the annotations collected from the visited field, before any
            // marker is added.
            this.checkFieldAnnotations(fieldName, className, fieldAnnotations);

            @Nullable ModificationMarker marker = this.fieldMarkers.get(fieldName);
            // Mark methods return early for a generated class, so an originally generated class
            // never has field markers.
            if (this.isClassOriginallyGenerated()) {
                assert marker == null;
                return;
            }

            if (marker == null) {
                return;
            }

            if (this.isClassExcluded()) {
                LOGGER.warn("Class '{}' is excluded for SuperJava modification but field '{}' was marked as generated/modified.",
                        ASMUtils.toFullyQualifiedName(className), fieldName);
            }

            // Written inside the field's visitEnd, before super.visitEnd forwards the end to the
            // target, so the annotation lands on this field.
            visitor.visitAnnotation(marker.type.getDescriptor(), false);
        };
    }

    /**
     * Example: a field originally annotated GENERATED and not removed must still show exactly
     * [GENERATED]; with [] or [GENERATED, ENHANCED] the sizes differ and the check throws.
     */
    private void checkFieldAnnotations(
            @NotNull String fieldName,
            @NotNull String className,
            @NotNull List<SuperJavaAnnotation> presentAnnotations
    ) {
        // A removed field must carry no annotations; any other field must carry its original ones.
        Supplier<IllegalStateException> exceptionBuilder = () -> new IllegalStateException(String.format(
                "SuperJava annotations of field '%s' of class '%s' were changed manually during the execution of SuperJava. If this a field that was previously generated and now regenerated, #markOriginallyGeneratedFieldAsRemoved() must be called after the removal of the original field.",
                fieldName, ASMUtils.toFullyQualifiedName(className)
        ));

        // Make sure that annotations weren't manually changed.
        if (this.removedFields.contains(fieldName)) {
            if (!presentAnnotations.isEmpty()) {
                throw exceptionBuilder.get();
            }
        } else if (!this.matchesAnnotations(
                presentAnnotations,
                this.fieldAnnotations.getOrDefault(fieldName, new HashSet<>())
        )) {
            throw exceptionBuilder.get();
        }
    }

    private @NotNull MethodAnnotationHandler methodAnnotationHandler() {
        return (method, className, methodAnnotations, visitor) -> {
            // Same sequence as the field handler: verify the recorded annotations first, then
            // write the pending marker if there is one.
            this.checkMethodAnnotations(method, className, methodAnnotations);

            @Nullable ModificationMarker marker = this.methodMarkers.get(method);
            if (this.isClassOriginallyGenerated()) {
                assert marker == null;
                return;
            }

            if (marker == null) {
                return;
            }

            if (this.isClassExcluded()) {
                LOGGER.warn("Class '{}' is excluded for SuperJava modification but method '{}' was marked as generated/modified.",
                        ASMUtils.toFullyQualifiedName(className), ASMUtils.toDisplayableString(method));
            }

            visitor.visitAnnotation(marker.type.getDescriptor(), false);
        };
    }

    /**
     * Same rules as checkFieldAnnotations, with methods keyed by name and descriptor.
     */
    private void checkMethodAnnotations(
            @NotNull Method method,
            @NotNull String className,
            @NotNull List<SuperJavaAnnotation> presentAnnotations
    ) {
        // A removed method must carry no annotations; any other method must carry its original ones.
        Supplier<IllegalStateException> exceptionBuilder = () -> new IllegalStateException(String.format(
                "SuperJava annotations of method '%s' of class '%s' were changed manually during the execution of SuperJava. If this a method that was previously generated and now regenerated, #markOriginallyGeneratedMethodAsRemoved() must be called after the removal of the original method.",
                ASMUtils.toDisplayableString(method), ASMUtils.toFullyQualifiedName(className)
        ));

        // Make sure that annotations weren't manually changed.
        if (this.removedMethods.contains(method)) {
            if (!presentAnnotations.isEmpty()) {
                throw exceptionBuilder.get();
            }
        } else if (!this.matchesAnnotations(
                presentAnnotations,
                this.methodAnnotations.getOrDefault(method, new HashSet<>())
        )) {
            throw exceptionBuilder.get();
        }
    }

    /**
     * True for an original GENERATED annotation or a pending GENERATED marker from createFromName;
     * the mark methods use it to skip per-member markers.
     */
    private boolean isClassGenerated() {
        return this.classAnnotations.contains(ModificationMarker.GENERATED)
                || ModificationMarker.GENERATED.equals(this.classMarker);
    }

    /**
     * Comparison is by reference, since SuperJavaAnnotation does not override equals, and it holds
     * because collected annotations come only from the shared instances in
     * ANNOTATIONS_BY_DESCRIPTOR. The size test catches extra entries: present [ENHANCED] against
     * an empty expected set gives 1 != 0, so false.
     */
    private boolean matchesAnnotations(
            @NotNull List<SuperJavaAnnotation> presentAnnotations,
            @NotNull Set<SuperJavaAnnotation> expectedAnnotations
    ) {
        return presentAnnotations.size() == expectedAnnotations.size()
                && expectedAnnotations.containsAll(presentAnnotations);
    }

    /**
     * Wraps the ASM Type of one recognised annotation; the subclasses are used only through their
     * fixed static instances.
     */
    private abstract static class SuperJavaAnnotation {
        final Type type;

        SuperJavaAnnotation(@NotNull Type type) {
            this.type = type;
        }
    }

    /**
     * Markers this class writes itself; classMarker and the member marker maps hold only these
     * two.
     */
    private static final class ModificationMarker extends SuperJavaAnnotation {
        private static final ModificationMarker GENERATED = new ModificationMarker(SuperJavaCommons.TYPE_GENERATED_BY_SUPER_JAVA);
        private static final ModificationMarker ENHANCED = new ModificationMarker(SuperJavaCommons.TYPE_ENHANCED_BY_SUPER_JAVA);

        private ModificationMarker(@NotNull Type type) {
            super(type);
        }
    }

    /**
     * Markers that are only read from the bytecode and never written by this class.
     */
    private static final class ExclusionMarker extends SuperJavaAnnotation {
        private static final ExclusionMarker OPEN = new ExclusionMarker(SuperJavaCommons.TYPE_OPEN);
        private static final ExclusionMarker NO_SUPER_JAVA = new ExclusionMarker(SuperJavaCommons.TYPE_NO_SUPER_JAVA);

        private ExclusionMarker(@NotNull Type type) {
            super(type);
        }
    }

    /**
     * Each handler gets the recognised annotations of one element plus its visitor, so it can add
     * annotations before that element ends.
     */
    @FunctionalInterface
    interface ClassAnnotationHandler {
        void accept(@NotNull String className, @NotNull List<SuperJavaAnnotation> superJavaAnnotations, @NotNull ClassVisitor visitor);
    }

    @FunctionalInterface
    interface FieldAnnotationHandler {
        void accept(@NotNull String fieldName, @NotNull String className, @NotNull List<SuperJavaAnnotation> superJavaAnnotations, @NotNull FieldVisitor visitor);
    }

    @FunctionalInterface
    interface MethodAnnotationHandler {
        void accept(@NotNull Method method, @NotNull String className, @NotNull List<SuperJavaAnnotation> superJavaAnnotations, @NotNull MethodVisitor visitor);
    }

    private static final class AnnotationCollector extends ClassVisitor {
        /**
         * Collectors.toMap throws on duplicate keys, so two of the four types sharing a descriptor
         * would fail class initialisation.
         */
        private static final Map<String, SuperJavaAnnotation> ANNOTATIONS_BY_DESCRIPTOR = Set.of(
                ModificationMarker.ENHANCED,
                ModificationMarker.GENERATED,
                ExclusionMarker.NO_SUPER_JAVA,
                ExclusionMarker.OPEN
        )
                .stream()
                .collect(Collectors.toMap(annotation -> annotation.type.getDescriptor(), annotation -> annotation));

        /**
         * Class-level annotations accumulate across the whole visit and are handed over only in
         * visitEnd.
         */
        private final List<SuperJavaAnnotation> collected = new ArrayList<>();
        private final ClassAnnotationHandler classHandler;
        private final FieldAnnotationHandler fieldHandler;
        private final MethodAnnotationHandler methodHandler;

        /**
         * Set in visit, which ASM calls first; the requireNonNull calls in the visitEnd methods
         * throw if visit never ran.
         */
        private String className;

        private AnnotationCollector(
                @Nullable ClassNode classNode,
                @NotNull ClassAnnotationHandler classHandler,
                @NotNull FieldAnnotationHandler fieldHandler,
                @NotNull MethodAnnotationHandler methodHandler
        ) {
            // With a null classNode there is no delegate, so super calls return null and nothing
            // is written.
            super(Opcodes.ASM7, classNode);

            this.classHandler = classHandler;
            this.fieldHandler = fieldHandler;
            this.methodHandler = methodHandler;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.className = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public AnnotationVisitor visitAnnotation(@NotNull String descriptor, boolean visible) {
            Optional.ofNullable(ANNOTATIONS_BY_DESCRIPTOR.get(descriptor)).ifPresent(this.collected::add);
            return super.visitAnnotation(descriptor, visible);
        }

        @Override
        public FieldVisitor visitField(int access, @NotNull String name, @NotNull String descriptor, @Nullable String signature, @Nullable Object value) {
            // Each field gets its own wrapper and list, so annotations of different fields never
            // mix.
            return new FieldVisitor(Opcodes.ASM7, super.visitField(access, name, descriptor, signature, value)) {
                private final List<SuperJavaAnnotation> fieldAnnotations = new ArrayList<>();

                @Override
                public AnnotationVisitor visitAnnotation(@NotNull String descriptor, boolean visible) {
                    Optional.ofNullable(ANNOTATIONS_BY_DESCRIPTOR.get(descriptor)).ifPresent(this.fieldAnnotations::add);
                    return super.visitAnnotation(descriptor, visible);
                }

                @Override
                public void visitEnd() {
                    // The handler runs before super.visitEnd so annotations it adds reach the
                    // delegate while the field is still open.
                    fieldHandler.accept(name, Objects.requireNonNull(AnnotationCollector.this.className), this.fieldAnnotations, this);
                    super.visitEnd();
                }
            };
        }

        @Override
        public MethodVisitor visitMethod(int access, @NotNull String name, @NotNull String descriptor, @Nullable String signature, @Nullable String[] exceptions) {
            return new MethodVisitor(Opcodes.ASM7, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                private final List<SuperJavaAnnotation> methodAnnotations = new ArrayList<>();

                @Override
                public AnnotationVisitor visitAnnotation(@NotNull String descriptor, boolean visible) {
                    Optional.ofNullable(ANNOTATIONS_BY_DESCRIPTOR.get(descriptor)).ifPresent(this.methodAnnotations::add);
                    return super.visitAnnotation(descriptor, visible);
                }

                @Override
                public void visitEnd() {
                    // A new Method built from name and descriptor is the key, matching how
                    // methodAnnotations and methodMarkers are keyed.
                    methodHandler.accept(new Method(name, descriptor), Objects.requireNonNull(AnnotationCollector.this.className), this.methodAnnotations, this);
                    super.visitEnd();
                }
            };
        }

        @Override
        public void visitEnd() {
            // Runs before super.visitEnd, so a class marker added by the handler still reaches the
            // target node.
            this.classHandler.accept(Objects.requireNonNull(this.className), this.collected, this);
            super.visitEnd();
        }
    }
}
