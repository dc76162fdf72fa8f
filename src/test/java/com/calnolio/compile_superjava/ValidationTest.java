/*
 * Checks what a validator can see and report when SuperJava runs over freshly compiled classes.
 * Each test compiles a small package and runs one component holding one validator over it. The
 * validator's answers go into a concurrent map, because they are produced inside execute and
 * asserted only afterward. The first two tests cover how error, warning and note diagnostics
 * decide the run's result. The last two compare type queries on interfaces, enums and a
 * package-info file against what the JVM reports after loading the same classes.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.loadClass;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static com.calnolio.compile_superjava.TestSupport.validator;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_superjava.component.Diagnostic;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;

class ValidationTest {

    /**
     * Item implements Comparable<Item> and sets count to 3; Sub declares nothing, so its
     * Comparable membership comes only through Item.
     */
    private static final Map<String, String> SOURCES = Map.of(
            "v/Item.java", "package v; public class Item implements Comparable<Item> {"
                    + " private int count = 3; public int compareTo(Item o) { return 0; } }",
            "v/Sub.java", "package v; public class Sub extends Item { }");

    @TempDir
    Path dir;

    @Test
    void errorFailsTheRunAndTheQueriesAnswerForRealClasses() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        Map<String, Object> answers = new ConcurrentHashMap<>();
        var diagnostics = new TestSupport.Diagnostics();
        // The validator is called once per class file: the Sub branch records inheritance answers,
        // and every other class, here only Item, takes the rest of the body.
        boolean success = superJava(classes, classes, diagnostics, component("validation", validator("checks", file -> {
            if (file.getClassNode().name.equals("v/Sub")) {
                // The super class node gives Sub's parent in internal slash form, "v/Item", while
                // the queries below take dotted names.
                answers.put("superClass", file.getSuperClassNode().name);
                answers.put("subtypeOfItem", file.isSubtypeOf("v.Item"));
                answers.put("subtypeOfNumber", file.isSubtypeOf("java.lang.Number"));
                answers.put("comparable", file.isInstanceOf("java.lang.Comparable"));
                answers.put("runnable", file.isInstanceOf("java.lang.Runnable"));
                // Comparable is assignable from Sub only through Item's interface, so the utility
                // has to walk the super class chain to answer true.
                answers.put("assignable", InheritanceUtil.getInstance(file).isAssignableFrom("java.lang.Comparable", "v.Sub"));
                return;
            }
            answers.put("objectSuper", file.getSuperClassNode().name);
            // Each method is turned into name plus descriptor, e.g. "compareTo(Lv/Item;)I" for the
            // method the source declares.
            answers.put("methods", file.getTypeNode().getMethods().stream().map(m -> m.info().name + m.info().descriptor).toList());
            // The last instruction of count's initializer is asserted to be ICONST_3, so the list
            // ends with pushing 3 and leaves out the field store.
            List<AbstractInsnNode> initializer = file.getFieldsInitializer("count").orElseThrow();
            answers.put("initializer", initializer.get(initializer.size() - 1).getOpcode());
            answers.put("generated", file.getSuperJavaClassState().isClassOriginallyGenerated());
            // One error on Item makes execute return false; its location is reported as the dotted
            // name "v.Item".
            file.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, "bad item", null);
        }))).execute();

        assertFalse(success);
        // Exactly one diagnostic, because the Sub branch returns before reporting anything.
        assertEquals(1, diagnostics.reported.size());
        assertEquals("bad item", diagnostics.reported.get(0).getMessage());
        assertEquals("v.Item", diagnostics.reported.get(0).getLocation().orElseThrow());
        assertEquals("java/lang/Object", answers.get("objectSuper"));
        assertTrue(((List<?>) answers.get("methods")).contains("compareTo(Lv/Item;)I"));
        assertEquals(Opcodes.ICONST_3, answers.get("initializer"));
        assertEquals(false, answers.get("generated"));
        assertEquals("v/Item", answers.get("superClass"));
        assertEquals(true, answers.get("subtypeOfItem"));
        assertEquals(false, answers.get("subtypeOfNumber"));
        assertEquals(true, answers.get("comparable"));
        assertEquals(false, answers.get("runnable"));
        assertEquals(true, answers.get("assignable"));
    }

    @Test
    void warningsAndNotesAloneDoNotFail() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        var diagnostics = new TestSupport.Diagnostics();
        // Each of the two classes gets one warning and one note, hence two of each below, and the
        // run still succeeds since neither kind is an error.
        boolean success = superJava(classes, classes, diagnostics, component("validation", validator("notes", file -> {
            file.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.WARNING, "careful", null);
            file.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.NOTE, "seen", null);
        }))).execute();

        assertTrue(success);
        assertEquals(List.of("careful", "careful"), diagnostics.messages(Diagnostic.Kind.WARNING));
        assertEquals(2, diagnostics.messages(Diagnostic.Kind.NOTE).size());
    }

    /**
     * The package-info source compiles to a class file named v/package-info, which the next test
     * expects isType to reject, beside an interface, a plain enum and an enum implementing Shape.
     */
    private static final Map<String, String> TYPES = Map.of(
            "v/package-info.java", "@Deprecated package v;",
            "v/Shape.java", "package v; public interface Shape { }",
            "v/Color.java", "package v; public enum Color { RED }",
            "v/Size.java", "package v; public enum Size implements Shape { S }");

    @Test
    void packageInfoIsNoType() throws Exception {
        Path classes = compile(this.dir, TYPES);
        Map<String, Boolean> types = new ConcurrentHashMap<>();
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("validation",
                validator("types", file -> types.put(file.getClassNode().name, file.isType())))).execute());

        assertEquals(Map.of("v/package-info", false, "v/Shape", true, "v/Color", true, "v/Size", true), types);
    }

    @Test
    void isInstanceOfAgreesWithTheJvm() throws Exception {
        Path classes = compile(this.dir, TYPES);
        // The parents mix expected yes and no answers: the enums are Enum, Comparable and
        // Serializable, Size and Shape itself count as Shape, and nothing here is Runnable.
        List<String> parents = List.of("java.lang.Object", "java.lang.Comparable", "java.io.Serializable", "java.lang.Enum",
                "v.Shape", "java.lang.Runnable");
        Map<String, List<Boolean>> answers = new ConcurrentHashMap<>();
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("validation", validator("instances", file -> {
            // Internal names use slashes; the queries take dotted names, so "v/Size" becomes
            // "v.Size".
            String name = file.getClassNode().name.replace('/', '.');
            // Skipping package-info leaves answers only for the three real types checked below.
            if (file.isType()) {
                answers.put(name, parents.stream().map(file::isInstanceOf).toList());
                answers.put(name + " assignable", parents.stream()
                        .map(parent -> InheritanceUtil.getInstance(file).isAssignableFrom(parent, name)).toList());
            }
        }))).execute());

        for (String name : List.of("v.Shape", "v.Color", "v.Size")) {
            Class<?> type = loadClass(classes, name);
            // The expected list comes from the JVM: each parent is looked up without
            // initialization in the type's own loader and asked isAssignableFrom, so Object
            // answers true even for the interface Shape.
            List<Boolean> expected = parents.stream().map(parent -> {
                try {
                    return Class.forName(parent, false, type.getClassLoader()).isAssignableFrom(type);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }).toList();
            // Both query paths must match the JVM list element by element; the type name is the
            // assertion message.
            assertEquals(expected, answers.get(name), name);
            assertEquals(expected, answers.get(name + " assignable"), name);
        }
    }
}
