/*
 * Tests method hierarchy validators, which the execution calls with an overriding method, the
 * method it overrides and the list of classes between them. hierarchyValidator adapts a lambda to
 * that interface, so each test records what the calls received or raises diagnostics through the
 * child's MethodContext. The tests then check the result of execute and the messages collected by
 * TestSupport.Diagnostics.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.javac;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.MethodContext;
import com.calnolio.compile_superjava.component.MethodHierarchyValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MethodHierarchyTest {

    @TempDir
    Path dir;

    /**
     * Mirrors validateMethodHierarchy, including FatalErrorException, so that lambdas may throw
     * it.
     */
    @FunctionalInterface
    private interface HierarchyBody {
        void run(MethodContext child, MethodContext overridden, List<String> hierarchy) throws FatalErrorException;
    }

    /**
     * A method hierarchy validator that hands each call to the body.
     */
    private static MethodHierarchyValidator hierarchyValidator(HierarchyBody body) {
        return new MethodHierarchyValidator() {
            @Override
            public String getId() {
                return "overrides";
            }

            @Override
            public void validateMethodHierarchy(MethodContext child, MethodContext overridden, List<String> hierarchy)
                    throws FatalErrorException {
                body.run(child, overridden, hierarchy);
            }
        };
    }

    @Test
    void overridingMethodsAreValidatedAgainstTheirAncestorsAndErrorsFail() throws Exception {
        // Task overrides run from Runnable and toString from Object, so each method gets its own
        // call.
        Path classes = compile(this.dir, Map.of("h/Task.java",
                "package h; public class Task implements Runnable { public void run() { }"
                        + " public String toString() { return \"task\"; } }"));
        Map<String, Object> calls = new ConcurrentHashMap<>();
        var diagnostics = new TestSupport.Diagnostics();
        boolean success = superJava(classes, classes, diagnostics, component("hierarchy", hierarchyValidator((child, overridden, hierarchy) -> {
            String name = child.getMethodNode().info().name;
            // Records the owner of the overridden method, the hierarchy list, whether there is one
            // frame per instruction, and whether the class is excluded. For run the expected
            // values are Runnable, [h/Task, java/lang/Runnable], true and false.
            calls.put(name, List.of(overridden.getOwnerClassNode().name, hierarchy,
                    child.getFrames().length == child.getAsmMethodNode().instructions.size(),
                    child.getOwnerSuperJavaClassState().isClassExcluded()));
            if (name.equals("run")) {
                // The error is raised only for run, so execute returns false and exactly one
                // message, "no run", is reported.
                child.raiseDiagnosticOnOwnerClass(Diagnostic.Kind.ERROR, "no run", null);
            }
        }))).execute();

        assertFalse(success);
        assertEquals(List.of("java/lang/Runnable", List.of("h/Task", "java/lang/Runnable"), true, false), calls.get("run"));
        assertEquals("java/lang/Object", ((List<?>) calls.get("toString")).get(0));
        assertEquals(List.of("h/Task", "java/lang/Object"), ((List<?>) calls.get("toString")).get(1));
        assertEquals(List.of("no run"), diagnostics.messages(Diagnostic.Kind.ERROR));
    }

    @Test
    void thrownErrorIsReportedAndFailsTheRun() throws Exception {
        Path classes = compile(this.dir, Map.of("h/Task.java", "package h; public class Task implements Runnable { public void run() { } }"));
        var diagnostics = new TestSupport.Diagnostics();

        assertFalse(superJava(classes, classes, diagnostics, component("hierarchy", hierarchyValidator((child, overridden, hierarchy) -> {
            // raiseFatalErrorOnOwnerClass returns the exception for the lambda to throw. The test
            // expects it to be reported as an ERROR located at the dotted class name h.Task.
            throw child.raiseFatalErrorOnOwnerClass("thrown", null);
        }))).execute());

        assertEquals(List.of("thrown"), diagnostics.messages(Diagnostic.Kind.ERROR));
        assertEquals("h.Task", diagnostics.reported.get(0).getLocation().orElseThrow());
    }

    @Test
    void overridingJdkMethodsAreFoundWithParameterNames() throws Exception {
        // javac is called directly so that -parameters can be passed and the class files keep
        // parameter names.
        Path classes = Files.createDirectories(this.dir.resolve("classes"));
        // An array overload of an inherited method does not override it.
        assertTrue(javac(this.dir, Map.of("h/Base.java", "package h; public class Base { public void feed(String food) { } }",
                "h/Animal.java", "package h; public class Animal extends Base implements Comparable<Animal> {"
                + " public int compareTo(Animal other) { return 0; } public void feed(String[] foods) { } }"),
                "-d", classes.toString(), "-parameters"));
        Set<String> validated = ConcurrentHashMap.newKeySet();

        // Only names are collected, in a set, so only which methods were validated is checked, not
        // how often. feed(String[]) is expected never to appear.
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("hierarchy",
                hierarchyValidator((child, overridden, hierarchy) -> validated.add(child.getMethodNode().info().name)))).execute());

        assertEquals(Set.of("compareTo"), validated);
    }
}
