/*
 * Helpers shared by the SuperJava tests. javac writes source strings under root/src and runs the
 * system Java compiler on them; compile wraps it to produce a checked classes directory; superJava
 * builds a runner over that directory with an empty classpath and a recording diagnostic listener.
 * component, validator, enhancer and finalizer turn lambdas into the component interfaces, with
 * component sorting a mixed list of units by the interface each implements. readClass and
 * loadClass read compiled output back, as an ASM tree or as a loaded class.
 */
package com.calnolio.compile_superjava;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_base.util.Classpath;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.DiagnosticListener;
import com.calnolio.compile_superjava.component.Enhancer;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.FinalizeContext;
import com.calnolio.compile_superjava.component.Finalizer;
import com.calnolio.compile_superjava.component.MethodHierarchyValidator;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.component.Validator;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * Compiles test sources with javax.tools and builds components for SuperJava runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Like a Consumer, but allowed to throw FatalErrorException, so test lambdas can call
     * validator and enhancer methods that declare it.
     */
    @FunctionalInterface
    public interface Body<T> {
        void run(T subject) throws FatalErrorException;
    }

    /**
     * Writes the sources (relative path to content) under root/src and compiles them with the
     * given options; returns whether javac succeeded.
     */
    public static boolean javac(Path root, Map<String, String> sources, String... options) throws IOException {
        // Keys are paths relative to root/src; parent directories are created and an existing file
        // is overwritten, since Files.writeString truncates by default.
        List<Path> files = new ArrayList<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path file = root.resolve("src").resolve(source.getKey());
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.getValue());
            files.add(file);
        }
        // Null writer and null listener leave javac to print its own diagnostics; call() returns
        // true only when compilation finished without errors.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The file manager is closed once the task has run.
        try (StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null)) {
            return javac.getTask(null, fileManager, null, Arrays.asList(options), null,
                    fileManager.getJavaFileObjectsFromPaths(files)).call();
        }
    }

    /**
     * Compiles the sources into root/classes and returns that directory.
     */
    public static Path compile(Path root, Map<String, String> sources) throws IOException {
        Path classes = Files.createDirectories(root.resolve("classes"));
        // Asserting here fails the test at once on a compile error instead of running SuperJava
        // over an empty directory.
        assertTrue(javac(root, sources, "-d", classes.toString()));
        return classes;
    }

    public static SuperJava superJava(Path classes, Path output, Diagnostics diagnostics, SuperJavaComponent... components) {
        // The same directory can be passed as classes and output, which the tests do, so results
        // are written back over the inputs.
        return new SuperJava(Classpath.EMPTY, classes, output, components).addDiagnosticListener(diagnostics);
    }

    /**
     * Each getter filters the same units array by its interface, so a unit implementing two
     * interfaces is returned by both getters, and one implementing none is ignored.
     */
    public static SuperJavaComponent component(String id, Object... units) {
        return new SuperJavaComponent() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Set<Validator> getValidators() {
                return units(units, Validator.class);
            }

            @Override
            public Set<Enhancer> getEnhancers() {
                return units(units, Enhancer.class);
            }

            @Override
            public Set<Finalizer> getFinalizers() {
                return units(units, Finalizer.class);
            }

            @Override
            public Set<MethodHierarchyValidator> getMethodHierarchyValidators() {
                return units(units, MethodHierarchyValidator.class);
            }
        };
    }

    private static <T> Set<T> units(Object[] units, Class<T> type) {
        // A new set is built on every call; units equal to each other collapse into one entry.
        return Arrays.stream(units).filter(type::isInstance).map(type::cast).collect(Collectors.toSet());
    }

    /**
     * The runAfter ids go through Set.of, which throws IllegalArgumentException when the same id
     * is given twice.
     */
    public static Validator validator(String id, Body<ClassFileToValidate> body, String... runAfter) {
        return new Validator() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void validate(ClassFileToValidate classFile) throws FatalErrorException {
                body.run(classFile);
            }

            @Override
            public Set<String> runAfter() {
                return Set.of(runAfter);
            }
        };
    }

    public static Enhancer enhancer(String id, Body<ClassFileToEnhance> body) {
        return new Enhancer() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void enhance(ClassFileToEnhance classFile) throws FatalErrorException {
                body.run(classFile);
            }
        };
    }

    public static Finalizer finalizer(String id, Body<FinalizeContext> body) {
        return new Finalizer() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void finalizeExecutionRound(FinalizeContext context) throws FatalErrorException {
                body.run(context);
            }
        };
    }

    public static ClassNode readClass(Path classFile) throws IOException {
        ClassNode node = new ClassNode();
        // Flags 0 parse the whole class, code and debug information included.
        new ClassReader(Files.readAllBytes(classFile)).accept(node, 0);
        return node;
    }

    public static Class<?> loadClass(Path classes, String name) throws Exception {
        // Each call makes a new loader whose parent is the system loader, so the same class name
        // from two roots loads as two distinct classes.
        return new URLClassLoader(new URL[] {classes.toUri().toURL()}).loadClass(name);
    }

    /**
     * Collects every reported diagnostic.
     */
    public static final class Diagnostics implements DiagnosticListener {
        /**
         * Wrapped as a synchronized list so report can be called from any thread.
         */
        public final List<Diagnostic> reported = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void report(Diagnostic diagnostic) {
            this.reported.add(diagnostic);
        }

        /**
         * Streaming over a synchronized list needs the list's own lock held, which this block
         * takes; messages keep their report order.
         */
        public List<String> messages(Diagnostic.Kind kind) {
            synchronized (this.reported) {
                return this.reported.stream().filter(d -> d.getKind() == kind).map(Diagnostic::getMessage).collect(Collectors.toList());
            }
        }
    }
}
