/*
 * Tests how an execution schedules its units: runAfter and runBefore ordering across rounds,
 * refusal of dependency loops, fail-fast stopping, and incremental selection of class files by
 * each unit's capability. Each test compiles SOURCES into a fresh temporary directory and builds a
 * SuperJava that uses that directory as both input and output, with one component. It then calls
 * execute and checks what the units recorded. The records are concurrent sets and maps so that
 * they can be filled from whichever threads run the units.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.enhancer;
import static com.calnolio.compile_superjava.TestSupport.finalizer;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static com.calnolio.compile_superjava.TestSupport.validator;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.Validator;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Opcodes;

class ExecutionTest {

    /**
     * Three classes in two packages. Package p holds two of them, so incremental selection by
     * package (p/A and p/B) can be told apart from selection by file (p/A only).
     */
    private static final Map<String, String> SOURCES = Map.of(
            "p/A.java", "package p; public class A { }",
            "p/B.java", "package p; public class B { }",
            "q/C.java", "package q; public class C { }");

    /**
     * JUnit supplies a new temporary directory to each test, so compiled classes and written files
     * never carry over from one test to the next.
     */
    @TempDir
    Path dir;

    @Test
    void runAfterIsHonouredInEveryRound() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        Set<String> firstDone = ConcurrentHashMap.newKeySet();
        Set<String> startedEarly = ConcurrentHashMap.newKeySet();
        Set<String> checked = ConcurrentHashMap.newKeySet();
        // While handling p/A, the enhancer "creator" writes a new class p/Made, and the test
        // expects p/Made to be validated too. The trailing "first" given to validator "second"
        // names the unit it runs after, so that order must hold for the created class as well as
        // the compiled ones.
        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("ordering",
                enhancer("creator", file -> {
                    if (file.getClassNode().name.equals("p/A")) {
                        ClassModifier made = file.getFileCreator().createClass(Opcodes.V17, "p/Made", Opcodes.ACC_PUBLIC, null, null, null);
                        // toByteArray serialises the created class, and writeClassFile hands those
                        // bytes to the execution, which is how p/Made ends up among the checked
                        // classes.
                        file.getFileCreator().writeClassFile(made.toByteArray(), false, null);
                    }
                }),
                validator("first", file -> {
                    try {
                        // The 200 ms pause keeps "first" busy. If "second" were not held back by
                        // runAfter, it would reach a class before "first" had added it to
                        // firstDone.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the caught exception cleared.
                        Thread.currentThread().interrupt();
                    }
                    firstDone.add(file.getClassNode().name);
                }),
                validator("second", file -> {
                    checked.add(file.getClassNode().name);
                    // Any class that "second" reached before "first" finished with it is recorded
                    // here, and the test expects this set to stay empty.
                    if (!firstDone.contains(file.getClassNode().name)) {
                        startedEarly.add(file.getClassNode().name);
                    }
                }, "first"))).execute());

        assertEquals(Set.of("p/A", "p/B", "q/C", "p/Made"), checked);
        assertEquals(Set.of(), startedEarly);
    }

    @Test
    void anOrderDeclaredFromBothSidesIsNoLoop() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        // "before" declares runBefore "after", while "after" declares runAfter "before". Both
        // describe the same single edge, so execute is expected to succeed rather than report a
        // loop.
        Validator before = new Validator() {
            @Override
            public String getId() {
                return "before";
            }

            @Override
            public void validate(ClassFileToValidate classFile) {
            }

            @Override
            public Set<String> runBefore() {
                return Set.of("after");
            }
        };

        assertTrue(superJava(classes, classes, new TestSupport.Diagnostics(), component("both", before,
                validator("after", file -> { }, "before"))).execute());
    }

    /**
     * The hash fixes the unit's place in the dependency graph, and so the order in which the loop
     * detection starts from the units.
     */
    private static Validator loopUnit(String id, String runAfter, int hash) {
        // Each unit has exactly one runAfter id and a fixed hashCode. The values below give lateC
        // the hash 0 and the loop members 1 and 2.
        return new Validator() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void validate(ClassFileToValidate classFile) {
            }

            @Override
            public Set<String> runAfter() {
                return Set.of(runAfter);
            }

            @Override
            public int hashCode() {
                return hash;
            }
        };
    }

    @Test
    void dependencyLoopIsRefusedWhenTheDetectionStartsOutsideIt() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        // lateC runs after loopA, and loopA and loopB each run after the other. lateC is outside
        // the loop and only leads into it, yet detection is expected to find the loop.
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("loop",
                loopUnit("lateC", "loopA", 0), loopUnit("loopA", "loopB", 1), loopUnit("loopB", "loopA", 2)));

        // A loop makes execute throw IllegalStateException instead of returning false.
        IllegalStateException failure = assertThrows(IllegalStateException.class, superJava::execute);
        assertTrue(failure.getMessage().startsWith("Loop in execution dependencies detected"), failure.getMessage());
    }

    @Test
    void failFastStopsAtTheFirstFailingUnit() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        AtomicInteger failingCalls = new AtomicInteger();
        AtomicInteger laterCalls = new AtomicInteger();
        // The failing validator raises an ERROR on every class it sees. It is SEQUENTIAL so that
        // the call count is predictable: with fail fast on, the test expects one call out of the
        // three classes.
        Validator failing = new Validator() {
            @Override
            public String getId() {
                return "failing";
            }

            @Override
            public ExecutionOrder getExecutionOrder() {
                return ExecutionOrder.SEQUENTIAL;
            }

            @Override
            public void validate(ClassFileToValidate classFile) {
                failingCalls.incrementAndGet();
                classFile.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, "failed", null);
            }
        };
        // "later" runs after "failing", and the finalizer shares the same counter. Neither is
        // expected to run once the first error stops the execution.
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("failing", failing,
                validator("later", file -> laterCalls.incrementAndGet(), "failing"),
                finalizer("finalizer", context -> laterCalls.incrementAndGet())));
        superJava.setFailFast(true);

        // A stopped run is reported through the false return value, not through an exception.
        assertFalse(superJava.execute());

        assertEquals(1, failingCalls.get());
        assertEquals(0, laterCalls.get());
    }

    @Test
    void incrementalRunsSelectClassFilesByCapability() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        Map<ExecutionUnit.IncrementalCapability, Set<String>> seen = new ConcurrentHashMap<>();
        Map<String, List<Boolean>> states = new ConcurrentHashMap<>();
        // Builds one validator per IncrementalCapability value, using the value's name as its id
        // so that the ids are distinct. Every validator writes the same three flags into states
        // under the class name, so the assertions only hold if all validators see the same flags
        // for a class.
        Object[] validators = Arrays.stream(ExecutionUnit.IncrementalCapability.values()).map(capability -> new Validator() {
            @Override
            public String getId() {
                return capability.name();
            }

            @Override
            public IncrementalCapability getIncrementalBuildCapability() {
                return capability;
            }

            @Override
            public void validate(ClassFileToValidate classFile) {
                // computeIfAbsent creates a capability's set on its first class. A capability that
                // is handed no class gets no entry at all.
                seen.computeIfAbsent(capability, key -> ConcurrentHashMap.newKeySet()).add(classFile.getClassNode().name);
                states.put(classFile.getClassNode().name, List.of(classFile.isIncremental(),
                        classFile.getSuperJavaClassState().isIncrementalModifiedFile(),
                        classFile.getSuperJavaClassState().isIncrementalModifiedPackage()));
            }
        }).toArray();
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("incremental", validators));
        // Marks p/A.class as the only modified file; the path is relative to the classes
        // directory.
        superJava.setIncremental(true).addIncrementalModifiedFile(Path.of("p/A.class"));

        assertTrue(superJava.execute());

        // Worked example: NONE sees all three classes, PACKAGE sees p/A and p/B because both are
        // in package p, and FILE sees only p/A. The flags follow the same pattern: p/A is true,
        // true, true; p/B is true, false, true; q/C is true, false, false.
        assertEquals(Set.of("p/A", "p/B", "q/C"), seen.get(ExecutionUnit.IncrementalCapability.NONE));
        assertEquals(Set.of("p/A", "p/B"), seen.get(ExecutionUnit.IncrementalCapability.PACKAGE));
        assertEquals(Set.of("p/A"), seen.get(ExecutionUnit.IncrementalCapability.FILE));
        assertEquals(List.of(true, true, true), states.get("p/A"));
        assertEquals(List.of(true, false, true), states.get("p/B"));
        assertEquals(List.of(true, false, false), states.get("q/C"));
    }

    @Test
    void aUnitWithoutSelectedClassFilesStillReleasesItsDependents() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        Set<String> later = ConcurrentHashMap.newKeySet();
        // With FILE capability and no modified file added, fileOnly is handed no class. Its
        // dependent "later" must still run and see all three classes.
        Validator fileOnly = new Validator() {
            @Override
            public String getId() {
                return "fileOnly";
            }

            @Override
            public IncrementalCapability getIncrementalBuildCapability() {
                return IncrementalCapability.FILE;
            }

            @Override
            public void validate(ClassFileToValidate classFile) {
            }
        };
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("incremental", fileOnly,
                validator("later", file -> later.add(file.getClassNode().name), "fileOnly")));
        superJava.setIncremental(true);

        assertTrue(superJava.execute());

        assertEquals(Set.of("p/A", "p/B", "q/C"), later);
    }
}
