/*
 * Tests what a finalizer can do through its context. It can modify input classes and the module
 * descriptor, query modules, classes and resources through the FileLoader, and generate methods
 * whose stack frames are computed over the input classes. Each test compiles its sources, runs one
 * finalizer, and then inspects the written class files with readClass or loads them with
 * loadClass. The tests also cover changes the execution refuses, such as modifying a JDK class.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.finalizer;
import static com.calnolio.compile_superjava.TestSupport.loadClass;
import static com.calnolio.compile_superjava.TestSupport.readClass;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.NewMethod;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.FrameNode;

class FinalizerTest {

    /**
     * The module-info makes the input a named module m that exports f, which the module queries
     * below rely on.
     */
    private static final Map<String, String> SOURCES = Map.of(
            "module-info.java", "module m { exports f; }",
            "f/Base.java", "package f; public class Base { }");

    @TempDir
    Path dir;

    @Test
    void finalizerChangesAreWrittenAndModulesAreFound() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        Map<String, Object> answers = new ConcurrentHashMap<>();
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("finalizing", finalizer("changes", context -> {
            // Adds the field public static final int ADDED = 7 to f.Base; visitEnd completes the
            // returned field visitor. Base has no other fields, so the assertion below finds ADDED
            // at index 0.
            context.modifyClass("f.Base").addField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "ADDED", "I", null, 7).visitEnd();
            // m comes from the input and may be modified; java.base belongs to the JDK, and the
            // test expects false for it.
            answers.put("modifiable", context.isModuleDescriptorModifiable("m"));
            answers.put("jdkModifiable", context.isModuleDescriptorModifiable("java.base"));
            // false adds the annotation as invisible at runtime, which is why the check reads
            // invisibleAnnotations of module-info.class.
            context.modifyModuleDescriptor("m").addAnnotation("Lf/Tag;", false).visitEnd();
            FileLoader loader = context.getFileLoader();
            // getName answers with an Optional: Optional.of("m") for the named input module, and
            // empty for the unnamed module.
            answers.put("moduleName", loader.getModuleNode("m").getName());
            answers.put("unnamed", loader.getUnnamedModuleNode().getName());
            // The returned node's module field gives the module name: java.base for a JDK class, m
            // for an input class.
            answers.put("stringModule", loader.getAsmModuleOfClassIfExists("java.lang.String").orElseThrow().module.name);
            answers.put("baseModule", loader.getAsmModuleOfClassIfExists("f.Base").orElseThrow().module.name);
            // java.sql's descriptor is expected to be found even though module m declares no
            // requires.
            answers.put("sqlDescriptor", loader.getModuleDescriptorIfExists("java.sql").isPresent());
        }))).execute());

        assertEquals("ADDED", readClass(classes.resolve("f/Base.class")).fields.get(0).name);
        assertEquals("Lf/Tag;", readClass(classes.resolve("module-info.class")).invisibleAnnotations.get(0).desc);
        assertEquals(true, answers.get("modifiable"));
        assertEquals(false, answers.get("jdkModifiable"));
        assertEquals(Optional.of("m"), answers.get("moduleName"));
        assertEquals(Optional.empty(), answers.get("unnamed"));
        assertEquals("java.base", answers.get("stringModule"));
        assertEquals("m", answers.get("baseModule"));
        assertEquals(true, answers.get("sqlDescriptor"));
    }

    @Test
    void disabledModuleSystemPutsInputClassesInTheUnnamedModule() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        Map<String, Object> answers = new ConcurrentHashMap<>();
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("finalizing", finalizer("modules",
                context -> answers.put("baseModule", context.getFileLoader().getAsmModuleOfClassIfExists("f.Base")))));
        // With the module system disabled, f.Base is expected to have no module, even though
        // module-info.class is present.
        superJava.setDisableModuleSystem(true);

        assertTrue(superJava.execute());

        assertEquals(Optional.empty(), answers.get("baseModule"));
    }

    @Test
    void classOutsideTheExecutionCannotBeModified() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        // java.lang.String is not an input class. The request to modify it is expected to make
        // execute throw IllegalArgumentException rather than report a diagnostic.
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("finalizing",
                finalizer("outside", context -> context.modifyClass("java.lang.String"))));

        assertThrows(IllegalArgumentException.class, superJava::execute);
    }

    @Test
    void finalizerComputesFramesOverTheInputClasses() throws Exception {
        // A and B both extend Base. The two branches of pick leave an A or a B on the stack, and
        // where they meet the frame must name their common superclass, which only the input
        // classes can supply.
        Path classes = compile(this.dir, Map.of("sample/Base.java", "package sample; public class Base { }",
                "sample/A.java", "package sample; public class A extends Base { }",
                "sample/B.java", "package sample; public class B extends Base { }"));
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("finalizing", finalizer("frames", context -> {
            NewMethod pick = context.modifyClass("sample.A").newMethod("pick", Type.getObjectType("sample/Base"))
                    .addParameter("a", Type.BOOLEAN_TYPE).setAccess(Opcodes.ACC_PUBLIC, Opcodes.ACC_STATIC).build();
            Label other = pick.newLabel();
            Label end = pick.newLabel();
            pick.loadArg(0);
            // A false argument (zero) jumps to "other". The true path falls through and builds an
            // A.
            pick.ifZCmp(GeneratorAdapter.EQ, other);
            // Trace: the first pass emits new A, jumps to end and then marks "other"; the second
            // pass emits new B, which falls through to end. Both paths reach end with one
            // Base-compatible object on the stack.
            for (String type : List.of("sample/A", "sample/B")) {
                pick.newInstance(Type.getObjectType(type));
                pick.dup();
                pick.invokeConstructor(Type.getObjectType(type), new Method("<init>", "()V"));
                if (type.equals("sample/A")) {
                    pick.goTo(end);
                    pick.mark(other);
                }
            }
            pick.mark(end);
            pick.returnValue();
            pick.endMethod();
        }))).execute());

        // At "other" the stack is empty, so that frame is not F_SAME1. The first F_SAME1 is
        // therefore the merge at end, with the same locals and one stack item, and that item is
        // expected to be sample/Base.
        FrameNode merge = (FrameNode) Arrays.stream(readClass(classes.resolve("sample/A.class")).methods.stream()
                        .filter(m -> m.name.equals("pick")).findFirst().orElseThrow().instructions.toArray())
                .filter(insn -> insn instanceof FrameNode && ((FrameNode) insn).type == Opcodes.F_SAME1).findFirst().orElseThrow();
        assertEquals(List.of("sample/Base"), merge.stack);
        // Calling the rewritten method shows the branches work: true yields an A, false yields a
        // B.
        java.lang.reflect.Method method = loadClass(classes, "sample.A").getMethod("pick", boolean.class);
        assertEquals("sample.A", method.invoke(null, true).getClass().getName());
        assertEquals("sample.B", method.invoke(null, false).getClass().getName());
    }

    @Test
    void classPartOfCurrentExecutionIsAnsweredForClassFileUrls() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        // The class loader from loadClass reads the written classes, so this URL points at the
        // input Base.class. The other two URLs come from the JDK and from the test classes.
        String inputUrl = loadClass(classes, "f.Base").getResource("Base.class").toString();
        Map<String, Boolean> answers = new ConcurrentHashMap<>();
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("finalizing", finalizer("urls", context -> {
            for (String url : List.of(inputUrl, String.class.getResource("String.class").toString(),
                    FinalizerTest.class.getResource("FinalizerTest.class").toString())) {
                answers.put(url, context.getFileLoader().isClassPartOfCurrentExecution(url));
            }
        }))).execute());

        // remove returns the answer for the input URL, which must be true. The two answers left
        // must both be false, so their order does not matter.
        assertTrue(answers.remove(inputUrl));
        assertEquals(List.of(false, false), List.copyOf(answers.values()));
    }
}
