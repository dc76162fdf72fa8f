/*
 * Compiles e/Counter into a temporary directory, runs SuperJava over it with enhancer and
 * validator components built by TestSupport, then reads the written class files back with ASM and
 * loads them to check their behaviour. The tests cover writing to a separate output directory, the
 * inner class attribute, classes created during a run and validated in a later round, class
 * visitors passed through accept, access flags of created classes, class path overrides, and a
 * class written twice.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.enhancer;
import static com.calnolio.compile_superjava.TestSupport.loadClass;
import static com.calnolio.compile_superjava.TestSupport.readClass;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static com.calnolio.compile_superjava.TestSupport.validator;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_asm.ExtendedMethod;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.FileCreator;
import com.calnolio.compile_superjava.component.NewMethod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;

class EnhancementTest {

    /**
     * base returns 40, so with the added EXTRA of 2 the generated total method must return 42.
     */
    private static final Map<String, String> SOURCES = Map.of(
            "e/Counter.java", "package e; public class Counter { public int base() { return 40; } }");
    private static final Type COUNTER = Type.getObjectType("e/Counter");

    /**
     * JUnit gives each test a fresh temporary directory, so the runs do not see each other's
     * files.
     */
    @TempDir
    Path dir;

    @Test
    void enhancedClassIsWrittenToTheOutputDirAndBehaves() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        byte[] input = Files.readAllBytes(classes.resolve("e/Counter.class"));
        // The output directory differs from the input here, so the input class file must stay byte
        // for byte unchanged.
        Path output = this.dir.resolve("output");
        SuperJava superJava = superJava(classes, output, new TestSupport.Diagnostics(), component("enhancement", enhancer("counter", file -> {
            ClassModifier modifier = file.getClassModifier();
            // A static final int field with constant value 2; the returned field visitor must be
            // ended.
            modifier.addField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "EXTRA", "I", null, 2).visitEnd();
            // Marking the field is what makes it carry the GeneratedBySuperJava annotation checked
            // below.
            file.getSuperJavaClassState().markFieldAsEnhanced("EXTRA");
            NewMethod total = modifier.newMethod("total", Type.INT_TYPE).setAccess(Opcodes.ACC_PUBLIC).build();
            // Stack trace: this, then base() leaves 40, getstatic pushes 2, ADD leaves 42, which
            // is returned.
            total.loadThis();
            total.invokeVirtual(COUNTER, new Method("base", "()I"));
            total.getStatic(COUNTER, "EXTRA", Type.INT_TYPE);
            total.math(GeneratorAdapter.ADD, Type.INT_TYPE);
            total.returnValue();
            total.endMethod();

            NewMethod supplier = modifier.newMethod("supplier", Type.getType(Supplier.class)).setAccess(Opcodes.ACC_PUBLIC).build();
            supplier.loadThis();
            // get returning Object is implemented with the narrower ()String type, and the factory
            // type takes the Counter pushed by loadThis, so the lambda captures this; its body
            // returns the constant "lambda".
            supplier.callLambda(new ExtendedMethod("get", "()Ljava/lang/Object;", null), Type.getMethodType("()Ljava/lang/String;"),
                    Type.getMethodType("(Le/Counter;)Ljava/util/function/Supplier;"), false, body -> {
                        body.push("lambda");
                        body.returnValue();
                    });
            supplier.returnValue();
            supplier.endMethod();
        })));
        // Below Java 15 class files, instance lambda bodies are called through invokespecial.
        superJava.setJavaLanguageLevel(11);

        assertTrue(superJava.execute());

        assertArrayEquals(input, Files.readAllBytes(classes.resolve("e/Counter.class")));
        Class<?> counter = loadClass(output, "e.Counter");
        Object instance = counter.getConstructor().newInstance();
        assertEquals(42, counter.getMethod("total").invoke(instance));
        assertEquals("lambda", ((Supplier<?>) counter.getMethod("supplier").invoke(instance)).get());
        ClassNode written = readClass(output.resolve("e/Counter.class"));
        // The enhanced class carries EnhancedBySuperJava as its first invisible annotation.
        assertEquals("Lcom/calnolio/base/superjava/EnhancedBySuperJava;", written.invisibleAnnotations.get(0).desc);
        assertEquals("Lcom/calnolio/base/superjava/GeneratedBySuperJava;", written.fields.stream()
                .filter(f -> f.name.equals("EXTRA")).findFirst().orElseThrow().invisibleAnnotations.get(0).desc);
        InvokeDynamicInsnNode lambda = (InvokeDynamicInsnNode) Arrays.stream(written.methods.stream()
                        .filter(m -> m.name.equals("supplier")).findFirst().orElseThrow().instructions.toArray())
                .filter(InvokeDynamicInsnNode.class::isInstance).findFirst().orElseThrow();
        // The implementation method handle is the second bootstrap argument of the lambda factory,
        // and at language level 11 it must be invokespecial.
        assertEquals(Opcodes.H_INVOKESPECIAL, ((Handle) lambda.bsmArgs[1]).getTag());
    }

    @Test
    void innerClassAttributeKeepsOuterAndSimpleName() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        // Input and output directories are the same here, so the class file is rewritten in place.
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("enhancement", enhancer("inner",
                file -> file.getClassModifier().addInnerClassAttribute("e/Counter$Inner", "e/Counter", "Inner",
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)))).execute());

        // Counter has no nested classes of its own, so the added attribute is the first entry.
        InnerClassNode inner = readClass(classes.resolve("e/Counter.class")).innerClasses.get(0);
        assertEquals("e/Counter", inner.outerName);
        assertEquals("Inner", inner.innerName);
    }

    @Test
    void createdClassIsWrittenAsGeneratedAndValidatedInTheNextRound() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        Set<String> validated = ConcurrentHashMap.newKeySet();
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("creation", enhancer("creator", file -> {
            // Creation is limited to e/Counter's pass, so the class is created only once per run.
            if (!file.getClassNode().name.equals("e/Counter")) {
                return;
            }
            FileCreator creator = file.getFileCreator();
            ClassModifier made = creator.createClass(Opcodes.V17, "e/Made", Opcodes.ACC_PUBLIC, null, null, null);
            NewMethod constructor = made.newMethod("<init>", Type.VOID_TYPE).setAccess(Opcodes.ACC_PUBLIC).build();
            constructor.loadThis();
            constructor.invokeConstructor(Type.getType(Object.class), new Method("<init>", "()V"));
            constructor.returnValue();
            constructor.endMethod();
            made.endClass();
            // With no class path override the class is written at its default location,
            // e/Made.class.
            creator.writeClassFile(made.toByteArray(), false, null);
        }), validator("seen", file -> validated.add(file.getClassNode().name)))).execute());

        // The validator saw the created class as well as the input class, so created classes run
        // through the next round.
        assertEquals(Set.of("e/Counter", "e/Made"), validated);
        ClassNode made = readClass(classes.resolve("e/Made.class"));
        assertEquals("Lcom/calnolio/base/superjava/GeneratedBySuperJava;", made.invisibleAnnotations.get(0).desc);
        assertNotNull(loadClass(classes, "e.Made").getConstructor().newInstance());
    }

    @Test
    void classVisitorThatRunsTheEndCallbackIsWritten() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("enhancement", enhancer("visitor",
                file -> file.getClassModifier().accept((node, endCallback) -> new ClassVisitor(Opcodes.ASM9, node) {
                    // The field is added before delegating, and the end callback runs after
                    // super.visitEnd, once the node holds the new field.
                    @Override
                    public void visitEnd() {
                        visitField(Opcodes.ACC_PUBLIC, "visited", "I", null, null).visitEnd();
                        super.visitEnd();
                        endCallback.run();
                    }
                })))).execute());

        // Counter declares no fields, so the added field is the first one.
        assertEquals("visited", readClass(classes.resolve("e/Counter.class")).fields.get(0).name);
    }

    /**
     * Runs an enhancer that calls the creator with the file creator once, for e/Counter, and a
     * validator that records the names of the classes it sees.
     */
    private List<String> createAndValidate(Path classes, TestSupport.Body<FileCreator> creator) throws Exception {
        // A synchronized list lets validator calls add to it from any thread.
        List<String> validated = Collections.synchronizedList(new ArrayList<>());
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("creation", enhancer("creator", file -> {
            if (file.getClassNode().name.equals("e/Counter")) {
                creator.run(file.getFileCreator());
            }
        }), validator("seen", file -> validated.add(file.getClassNode().name + file.getClassNode().fields.size())))).execute());
        return validated;
    }

    @Test
    void createdClassesGetAccSuperOnlyAsClasses() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        createAndValidate(classes, creator -> {
            creator.writeClassFile(creator.createClass(Opcodes.V17, "e/Final",
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, null, null, null).toByteArray(), false, null);
            creator.writeClassFile(creator.createClass(Opcodes.V17, "e/Shape",
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT, null, null, null).toByteArray(), false, null);
        });

        // An ACC_SUPER passed in for a class is kept, so the access flags are exactly the three
        // given.
        assertEquals(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, readClass(classes.resolve("e/Final.class")).access);
        assertNotNull(loadClass(classes, "e.Final"));
        // The interface was created without ACC_SUPER and must still load as an interface.
        assertTrue(loadClass(classes, "e.Shape").isInterface());
    }

    @Test
    void classPathOverrideGivesThePathOfTheWrittenClass() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        // The override is a path relative to the classes directory that replaces the path derived
        // from the class name.
        List<String> validated = createAndValidate(classes, creator -> creator.writeClassFile(
                creator.createClass(Opcodes.V17, "e/Moved", Opcodes.ACC_PUBLIC, null, null, null).toByteArray(), false, "relocated/Moved.class"));

        // The validator still sees the class under its internal name, with no fields.
        assertTrue(validated.contains("e/Moved0"));
        assertEquals("e/Moved", readClass(classes.resolve("relocated/Moved.class")).name);
        assertFalse(Files.exists(classes.resolve("e/Moved.class")));
    }

    @Test
    void classWrittenTwiceRunsThroughTheNextRoundOnceInItsLastVersion() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        List<String> validated = createAndValidate(classes, creator -> {
            // The same writer is written twice; the second byte array also holds the field added
            // between the calls.
            ClassWriter first = new ClassWriter(0);
            first.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "shop/gen/Raw", null, "java/lang/Object", null);
            creator.writeClassFile(first.toByteArray(), true, null);
            first.visitField(Opcodes.ACC_PUBLIC, "price", "I", null, null).visitEnd();
            creator.writeClassFile(first.toByteArray(), true, null);
        });

        // Only the last version reaches the next round, once: one entry with one field and no
        // entry for the fieldless first version.
        assertEquals(List.of("shop/gen/Raw1"), validated.stream().filter(name -> name.startsWith("shop")).toList());
    }
}
