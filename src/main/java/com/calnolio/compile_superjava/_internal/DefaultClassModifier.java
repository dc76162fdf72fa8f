/*
 * Wraps an ASM ClassWriter for one class and sends each edit to it, with mutating calls recording
 * the change in the shared ModifiableSuperJavaClassState through markModified. Direct edits go
 * straight to the writer. The accept methods instead re-read the writer's current bytes through a
 * caller-supplied visitor into a fresh ClassNode, then replace the writer with one rebuilt from
 * that node. createCurrentClassNode caches a parsed copy of the bytes until markModified flags it
 * stale. Methods reported by a builder from newMethod stay in newMethods until removed, and
 * endClass throws while any remain; custom attributes wait in a map until flushAttributes writes
 * them.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.ImprovedClassWriter;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.ExtendedGeneratorAdapter;
import com.calnolio.compile_superjava.component.LambdaMethodCreator;
import com.calnolio.compile_superjava.component.ModifiableSuperJavaClassState;
import com.calnolio.compile_superjava.component.NewMethod;
import com.calnolio.compile_superjava.component.NewMethodBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;
import org.objectweb.asm.commons.SignatureRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;
import org.objectweb.asm.tree.ClassNode;

public final class DefaultClassModifier implements ClassModifier {

    /**
     * The two factories differ only in the starting value of modified; classNode starts null and
     * is filled lazily by createCurrentClassNode.
     */
    private DefaultClassModifier(@NotNull ClassWriter writer,
                                 @NotNull String name,
                                 @Nullable String currentSuperSignature,
                                 boolean modified,
                                 @NotNull ModifiableSuperJavaClassState state) {
        this.writer = writer;
        this.type = Type.getObjectType(name);
        this.superSignature = currentSuperSignature;
        this.newMethods = new HashSet<>();
        this.attributes = new HashMap<>();
        this.lambdaCounter = 0;
        this.modified = modified;
        this.state = state;
    }

    @NotNull
    static DefaultClassModifier createUnmodified(@NotNull ClassWriter writer,
                                                 @NotNull String name,
                                                 @Nullable String currentSuperSignature,
                                                 @NotNull ModifiableSuperJavaClassState state) {
        return new DefaultClassModifier(writer, name, currentSuperSignature, false, state);
    }

    @NotNull
    static DefaultClassModifier createModified(@NotNull ClassWriter writer,
                                               @NotNull String name,
                                               @Nullable String currentSuperSignature,
                                               @NotNull ModifiableSuperJavaClassState state) {
        return new DefaultClassModifier(writer, name, currentSuperSignature, true, state);
    }

    /**
     * Not final because both accept methods swap in a rebuilt ImprovedClassWriter; a visitor
     * obtained from the earlier writer keeps writing to that one.
     */
    @NotNull
    private ClassWriter writer;

    @NotNull
    private final Type type;

    /**
     * Generic signature given at creation, which createClass fills with the class signature.
     * replaceSuperClassName rewrites its superclass part and passes it on as the class signature,
     * and newMethod hands it to each builder; when null it stays null.
     */
    @Nullable
    private String superSignature;

    /**
     * Methods added by a builder's add callback and not yet removed again; ensureValidState fails
     * while this is non-empty.
     */
    @NotNull
    private final Set<NewMethod> newMethods;

    /**
     * Keyed by attribute type and kept outside the writer, so the attributes survive accept
     * rebuilding the writer; they reach the class bytes only through flushAttributes.
     */
    @NotNull
    private final Map<String, List<Attribute>> attributes;

    /**
     * Shared by every LambdaMethodCreator this instance hands out, so lambda method names do not
     * repeat within one modifier.
     */
    private int lambdaCounter;

    private boolean modified;

    @NotNull
    private final ModifiableSuperJavaClassState state;

    @Nullable
    private ClassNode classNode;

    private boolean classNodeStale;

    @Override
    @NotNull
    public NewMethodBuilder newMethod(@NotNull String methodName, @NotNull Type returnType) {
        // The builder gets two callbacks: newMethods::remove, and one that marks the class
        // modified, records the method as generated in the shared state and adds it to newMethods.
        // Its lambda creator shares lambdaCounter with this instance.
        return new DefaultNewMethodBuilder(
                this.type,
                this.superSignature,
                methodName,
                returnType,
                this.writer,
                this.createLambdaCreator(),
                this.newMethods::remove,
                method -> {
                    this.markModified();
                    this.state.markMethodAsGenerated(method.getAsmMethod());
                    this.newMethods.add(method);
                });
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    @NotNull
    public Type getType() {
        return type;
    }

    @Override
    @NotNull
    public ClassNode createCurrentClassNode() {
        // toByteArray serialises whatever the writer has received so far, and EXPAND_FRAMES gives
        // the node uncompressed stack map frames.
        if (this.classNode == null || this.classNodeStale) {
            ClassReader reader = new ClassReader(this.writer.toByteArray());
            this.classNode = new ClassNode();
            reader.accept(this.classNode, ClassReader.EXPAND_FRAMES);
            this.classNodeStale = false;
        }
        return this.classNode;
    }

    @Override
    public void accept(@NotNull Function<ClassNode, ClassVisitor> visitor) {
        this.accept(visitor, 0);
    }

    /**
     * The function gets the empty node and returns the visitor the reader drives, so the node
     * holds whatever that visitor chain passes on.
     */
    @Override
    public void accept(@NotNull Function<ClassNode, ClassVisitor> visitor, int readFlags) {
        this.markModified();
        ClassReader reader = new ClassReader(this.writer.toByteArray());
        var node = new ClassNode();
        ClassVisitor mappedVisitor = visitor.apply(node);
        reader.accept(mappedVisitor, readFlags);
        // Giving the reader to the writer lets ASM copy the old constant pool, while COMPUTE_MAXS
        // and COMPUTE_FRAMES recompute stack sizes and frames for changed methods.
        this.writer = new ImprovedClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        node.accept(this.writer);
        // markModified already ran, so classNodeStale is still true and the next
        // createCurrentClassNode re-parses rather than returning this node.
        this.classNode = node;
    }

    @Override
    public void accept(@NotNull ClassModifierVisitor visitor, int readFlags) {
        // The end callback only tells that the visit is over. As with a function visitor, the
        // class counts as modified, and the finally block marks it so even when reading throws.
        try {
            ClassReader reader = new ClassReader(this.writer.toByteArray());
            var node = new ClassNode();
            ClassVisitor mappedVisitor = visitor.accept(node, () -> { });
            reader.accept(mappedVisitor, readFlags);
            this.writer = new ImprovedClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            node.accept(this.writer);
            this.classNode = node;
        } finally {
            this.markModified();
        }
    }

    @Override
    public void replaceSuperClassName(@NotNull String newSuperName) {
        // Change signature if needed.
        if (this.superSignature != null) {
            ClassNode node = this.createCurrentClassNode();
            SignatureReader reader = new SignatureReader(this.superSignature);
            SignatureWriter writer = new SignatureWriter();
            // node.superName is the superclass in the current header and serves as the old name.
            // For example, "Ljava/util/AbstractList<Ljava/lang/String;>;" renamed to pkg/Base
            // becomes "Lpkg/Base<Ljava/lang/String;>;", with its type arguments kept.
            reader.accept(new SuperclassNameRemapper(writer, node.superName, newSuperName));
            this.superSignature = writer.toString();
        }

        // Change class writer.
        ClassNode current = this.createCurrentClassNode();
        setClassMeta(
                current.version,
                current.access,
                current.name,
                this.superSignature,
                newSuperName,
                current.interfaces.toArray(String[]::new));
    }

    @Override
    public void setClassMeta(int version,
                             int access,
                             String name,
                             String signature,
                             String superName,
                             String[] interfaces) {
        // Marking before writing ensures the next createCurrentClassNode re-parses and sees the
        // new header; the other edit methods follow the same order.
        this.markModified();
        this.writer.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void setSource(String source, String debug) {
        this.markModified();
        this.writer.visitSource(source, debug);
    }

    @Override
    public void setNestHost(String nestHost) {
        this.markModified();
        this.writer.visitNestHost(nestHost);
    }

    /**
     * This method does not mark the class modified itself; lambdas created through the adapter's
     * creator go through newMethod like any other new method.
     */
    @Override
    @NotNull
    public ExtendedGeneratorAdapter createMethodVisitor(
            int api,
            @NotNull MethodVisitor methodVisitor,
            int access,
            @NotNull String name,
            @NotNull String descriptor) {
        return new ExtendedGeneratorAdapter(
                api, methodVisitor, access, name, descriptor, this.type, this.createLambdaCreator());
    }

    @Override
    @NotNull
    public AnnotationVisitor addAnnotation(@NotNull String descriptor, boolean visible) {
        this.markModified();
        return this.writer.visitAnnotation(descriptor, visible);
    }

    @Override
    @NotNull
    public AnnotationVisitor addTypeAnnotation(int typeRef, @Nullable TypePath typePath, @NotNull String descriptor, boolean visible) {
        this.markModified();
        return this.writer.visitTypeAnnotation(typeRef, typePath, descriptor, visible);
    }

    /**
     * Requires "superJava-" followed by exactly two hyphen-separated runs of letters, digits or
     * underscores: "superJava-core-state" matches, while "superJava-core" and "superJava-a-b-c" do
     * not.
     */
    private static final Pattern attributeTypePattern =
            Pattern.compile("^superJava-[a-zA-Z0-9_]+-[a-zA-Z0-9_]+$");

    @Override
    public void addAttribute(@NotNull Attribute attribute) {
        this.addAttribute(attribute, false);
    }

    /**
     * @param attribute The {@link Attribute} to be added.
     *                  Its type must match the pattern {@code ^superJava-[a-zA-Z0-9_]+-[a-zA-Z0-9_]+$}.
     * @param removeOld If true, previously added attributes of the same type are replaced.
     */
    @Override
    public void addAttribute(@NotNull Attribute attribute, boolean removeOld) {
        if (!attributeTypePattern.matcher(attribute.type).matches()) {
            throw new IllegalArgumentException(String.format(
                    "snh: Attribute type '%s' does not match pattern '%s'.",
                    attribute.type, attributeTypePattern.pattern()));
        }
        this.markModified();
        // Validation runs before markModified, so a rejected attribute leaves the class unmarked.
        // Adding A and then B of one type with removeOld false keeps [A, B]; a later C with
        // removeOld true leaves [C].
        if (removeOld) {
            this.attributes.put(attribute.type, new ArrayList<>(Collections.singleton(attribute)));
        } else {
            this.attributes.computeIfAbsent(attribute.type, x -> new ArrayList<>());
            this.attributes.get(attribute.type).add(attribute);
        }
    }

    @Override
    public void addNestMember(@NotNull String member) {
        markModified();
        this.writer.visitNestMember(member);
    }

    @Override
    public void addInnerClassAttribute(@NotNull String innerClassName,
                                       @NotNull String outerName,
                                       @NotNull String innerName,
                                       int access) {
        markModified();
        this.writer.visitInnerClass(innerClassName, outerName, innerName, access);
    }

    @Override
    @NotNull
    public FieldVisitor addField(int access, @NotNull String name, @NotNull String descriptor, @Nullable String signature, @Nullable Object value) {
        this.markModified();
        this.state.markFieldAsGenerated(name);
        return this.writer.visitField(access, name, descriptor, signature, value);
    }

    @Override
    public void endClass() {
        // Held attributes are not written here; flushAttributes is the only path that sends them
        // to the writer.
        this.ensureValidState();
        this.writer.visitEnd();
    }

    @Override
    @NotNull
    public byte[] toByteArray() {
        return this.writer.toByteArray();
    }

    @Override
    public void ensureValidState() {
        // There must be no unfinished methods.
        if (!this.newMethods.isEmpty()) {
            throw new IllegalStateException(String.format("snh: There are unfinished new methods: %s. " +
                    "Call #endMethod at the end of the method creation. " +
                    "This may be a consecutive error if a fatal error was raised before.",
                    newMethods.stream()
                            .map(x -> ASMUtils.toDisplayableString(x.getAsmMethod()))
                            .collect(Collectors.joining(", "))));
        }
    }

    @Override
    @Deprecated(forRemoval = true)
    public void verify() {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes each held attribute to the current writer, grouped by type in HashMap iteration
     * order; the map itself is left unchanged.
     */
    void flushAttributes() {
        this.attributes.values().stream().flatMap(Collection::stream)
                .forEach(this.writer::visitAttribute);
    }

    /**
     * Mutating methods call this to flag the class as enhanced in the shared state, set modified,
     * and force the next createCurrentClassNode to re-parse.
     */
    private void markModified() {
        this.state.markClassAsEnhanced();
        this.modified = true;
        this.classNodeStale = true;
    }

    @NotNull
    private LambdaMethodCreator createLambdaCreator() {
        return (methodName, returnType, argumentTypes, argumentNames, exceptions, staticAccess) -> {
            if (argumentTypes.length != argumentNames.length) {
                throw new IllegalArgumentException("Argument types and names should have the same length!");
            }

            // Generate method name.
            // This is lambda$methodName$superjava$counter with methodName=new/static if constructor/static initializer
            String methodNameSimple =
                    methodName.equals("<init>") ? "new" :
                            methodName.equals("<clinit>") ? "static" :
                                    methodName;
            // Names follow lambda$<method>$superjava$<n>. In a constructor with lambdaCounter at 0
            // this gives "lambda$new$superjava$0" and leaves the counter at 1; a static
            // initializer maps to "static", and other methods keep their own name.
            String newMethodName = "lambda$" + methodNameSimple + "$superjava"
                    + "$" + this.lambdaCounter++;

            // Create builder of new method.
            NewMethodBuilder builder = this.newMethod(newMethodName, returnType)
                    .setAccess(
                            // Private and synthetic.
                            Opcodes.ACC_PRIVATE,
                            Opcodes.ACC_SYNTHETIC,
                            staticAccess ? Opcodes.ACC_STATIC : 0);
            // Add exceptions...
            if (exceptions != null) {
                builder.addExceptions(exceptions);
            }
            // ... and parameters.
            for (int i = 0; i < argumentTypes.length; i++) {
                // Parameters are added in argument order, pairing argumentNames[i] with
                // argumentTypes[i], which the length check above keeps in range.
                builder.addParameter(argumentNames[i], argumentTypes[i]);
            }
            return builder.build();
        };
    }

    /**
     * The outer remapper uses an empty SimpleRemapper, so type parameters and interfaces pass
     * through unchanged. Only visitSuperclass wraps the delegate with a mapping from oldSuperName
     * to newSuperName, so the same class named elsewhere in the signature keeps its name.
     */
    private static class SuperclassNameRemapper extends SignatureRemapper {

        private final SignatureVisitor delegate;
        private final String oldSuperName;
        private final String newSuperName;

        public SuperclassNameRemapper(SignatureVisitor delegate,
                                      String oldSuperName,
                                      String newSuperName) {
            super(delegate, new SimpleRemapper(Collections.emptyMap()));
            this.delegate = delegate;
            this.oldSuperName = oldSuperName;
            this.newSuperName = newSuperName;
        }

        @Override
        public SignatureVisitor visitSuperclass() {
            return new SignatureRemapper(
                    this.delegate.visitSuperclass(),
                    new SimpleRemapper(this.oldSuperName, this.newSuperName));
        }
    }
}
