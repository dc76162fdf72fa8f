/*
 * Exercises the superjava javac plugin end to end. Each test writes a one-class source under a
 * temporary root and compiles it with -Xplugin:superjava plus key=value arguments. It then either
 * loads the compiled class to read its greeting, or checks the message at the bottom of the thrown
 * exception chain. The processor path is the test's own class path, so the plugin and any
 * component visible there take part; greeting values are set through arguments with the component
 * id plugintest. Arguments can also come from an out/production/super-java-args file written under
 * the root, which the last two tests use.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.javac;
import static com.calnolio.compile_superjava.TestSupport.loadClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SuperJavaCompilerPluginTest {

    /**
     * JUnit hands each test a fresh directory, so the two roots created in
     * argumentsFileIsUsedUnlessIgnored start empty and share nothing with other tests.
     */
    @TempDir
    Path dir;

    /**
     * Compiles root/src/plugin/{name}.java into root/classes with -Xplugin:superjava and the given
     * arguments; "{classes}" in an argument stands for the classes directory.
     */
    private static boolean compileWithPlugin(Path root, String name, String... arguments) throws IOException {
        // The classes directory exists before substitution, so "classes.input.dir={classes}"
        // becomes "classes.input.dir=<root>/classes" pointing at real output.
        Path classes = Files.createDirectories(root.resolve("classes"));
        List<String> pluginArguments = new ArrayList<>(List.of("superjava"));
        for (String argument : arguments) {
            pluginArguments.add(argument.replace("{classes}", classes.toString()));
        }
        // The source is an empty public class; the result is javac's success flag, while plugin
        // failures reach the caller as a thrown RuntimeException, as the tests below rely on.
        return javac(root, Map.of("plugin/" + name + ".java", "package plugin; public class " + name + " { }"),
                "-d", classes.toString(), "-processorpath", System.getProperty("java.class.path"),
                "-Xplugin:" + String.join(" ", pluginArguments));
    }

    /**
     * The compiled source declares no greeting method, so a successful call here shows that one
     * was added during compilation; the class is loaded from root/classes and built through its
     * no-argument constructor.
     */
    private static Object greeting(Path root, String name) throws Exception {
        Class<?> type = loadClass(root.resolve("classes"), "plugin." + name);
        return type.getMethod("greeting").invoke(type.getConstructor().newInstance());
    }

    /**
     * javac wraps the plugin's exception, so the innermost cause carries the message the plugin
     * raised.
     */
    private static String rootCauseMessage(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage();
    }

    @Test
    void pluginRunsTheServiceLoadedComponentWithItsArguments() throws Exception {
        // Using the javac output directory as the input directory makes the plugin process the
        // class just compiled, and "hi" reaches the component as its greeting argument.
        assertTrue(compileWithPlugin(this.dir, "Sample", "classes.input.dir={classes}", "component.plugintest.greeting=hi"));

        assertEquals("hi", greeting(this.dir, "Sample"));
    }

    @Test
    void componentErrorFailsTheCompilation() {
        // The setup matches the passing test except for the class name, so the failure depends on
        // which class is compiled.
        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> compileWithPlugin(this.dir, "BadSample", "classes.input.dir={classes}"));

        assertEquals("SuperJava failed. See output for errors.", rootCauseMessage(failure));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "unknown=1|Unknown SuperJava argument key 'unknown'.",
            "fail.fast=true|A SuperJava argument with the key 'classes.input.dir' is required.",
            "noValue|The SuperJava argument 'noValue' must have the format key=value.",
            "component.x=1|Invalid formatted component argument: 'component.x=1'."})
    void argumentErrorsFailTheCompilation(String argument, String message) {
        // The fail.fast row leaves out classes.input.dir so that the required-key error is the one
        // raised; every other row keeps it so only the row's own argument is at fault, e.g.
        // "noValue" lacks '=' and "component.x=1" has just two dot-separated parts.
        String[] arguments = argument.startsWith("fail.fast") ? new String[] {argument}
                : new String[] {"classes.input.dir={classes}", argument};

        RuntimeException failure = assertThrows(RuntimeException.class, () -> compileWithPlugin(this.dir, "Sample", arguments));

        assertEquals(message, rootCauseMessage(failure));
    }

    @Test
    void argumentsFileIsUsedUnlessIgnored() throws Exception {
        for (Path root : List.of(this.dir.resolve("used"), this.dir.resolve("ignored"))) {
            Path argumentsFile = root.resolve("out/production/super-java-args");
            Files.createDirectories(argumentsFile.getParent());
            Files.writeString(argumentsFile, "classes.input.dir=" + root.resolve("classes") + "\ncomponent.plugintest.greeting=file\n");
        }

        // This root reads its arguments file, whose greeting "file" overrides the default.
        assertTrue(compileWithPlugin(this.dir.resolve("used"), "Sample", "classes.input.dir={classes}"));
        // With ignore-args-file=true the file is skipped and the greeting stays at the default
        // "hello" asserted below.
        assertTrue(compileWithPlugin(this.dir.resolve("ignored"), "Sample", "ignore-args-file=true", "classes.input.dir={classes}"));

        assertEquals("file", greeting(this.dir.resolve("used"), "Sample"));
        assertEquals("hello", greeting(this.dir.resolve("ignored"), "Sample"));
    }

    @Test
    void refusedArgumentsFileFailsTheCompilationWithoutACommandLineRun() throws Exception {
        Path argumentsFile = this.dir.resolve("out/production/super-java-args");
        Files.createDirectories(argumentsFile.getParent());
        Files.writeString(argumentsFile, "classes.input.dir=" + this.dir.resolve("classes") + "\ncolour.mode=dark\n");

        // The command line points at a missing directory, yet the reported failure names the
        // file's unknown key colour.mode, showing the file is read and refused first.
        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> compileWithPlugin(this.dir, "Sample", "classes.input.dir=" + this.dir.resolve("missing")));

        assertEquals("Unknown SuperJava argument key 'colour.mode'.", rootCauseMessage(failure));
    }
}
