/*
 * Tests the FileCreator resource operations: reading from the resources input directory and from a
 * source resources directory, writing and deleting files and directories in the resources output
 * directory and in that source directory, and refusing to overwrite an existing resource. The
 * helpers lay out files under the temporary directory and turn strings into and out of UTF-8
 * streams for the supplier-based write calls.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.enhancer;
import static com.calnolio.compile_superjava.TestSupport.finalizer;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FileCreator;
import com.calnolio.compile_superjava.component.SourceDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcesTest {

    private static final Map<String, String> SOURCES = Map.of("r/Plain.java", "package r; public class Plain { }");

    @TempDir
    Path dir;

    private static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream stream) {
        // try-with-resources closes the stream. The IOException is wrapped in an unchecked
        // exception so the helper can be called inside finalizer lambdas.
        try (stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Path file(String path, String content) throws IOException {
        Path file = this.dir.resolve(path);
        // Creates any missing parent directories first; Files.writeString then returns the path it
        // wrote.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    @Test
    void resourcesAndSourceResourcesAreWrittenAndDeleted() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        // Layout: in/ holds the input resource, out/ holds a file and a directory to delete, and
        // sources/ holds the old source file and a directory to delete.
        file("in/input.txt", "IN");
        file("out/gone.txt", "x");
        file("out/gonedir/a.txt", "x");
        file("sources/old.txt", "OLD");
        file("sources/olddir/b.txt", "x");
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("resources", finalizer("files", context -> {
            FileCreator creator = context.getFileCreator();
            // Only the one source directory "main" is registered below, so the first element of
            // the iterator is that directory.
            SourceDir sources = context.getFileLoader().getSourceResourcesDirs().iterator().next();
            String input = read(context.getFileLoader().getResourceIfExists(Path.of("input.txt")).orElseThrow());
            String old = read(sources.getSourceFileContent(Path.of("old.txt")).orElseThrow());
            // Worked example: "IN" + "R" is written to out/new/r.txt as "INR", and "OLD" + "S" to
            // sources/gen/s.txt as "OLDS". Paths are relative to the output directory and to the
            // source directory.
            creator.writeResource(Path.of("new/r.txt"), () -> text(input + "R"), false);
            creator.writeSourceResource(sources, Path.of("gen/s.txt"), () -> text(old + "S"), false);
            // The deletes use the same relative paths. The test expects the targets gone while the
            // sources directory itself remains.
            creator.deleteResourceFile(Path.of("gone.txt"));
            creator.deleteResourceDir(Path.of("gonedir"));
            creator.deleteSourceResourceFile(sources, Path.of("old.txt"));
            creator.deleteSourceResourceDir(sources, Path.of("olddir"));
        })));
        superJava.setResourcesInputDir(this.dir.resolve("in"))
                .setResourcesOutputDir(this.dir.resolve("out"))
                .addSourceResourcesDir("main", this.dir.resolve("sources"));

        assertTrue(superJava.execute());

        assertEquals("INR", Files.readString(this.dir.resolve("out/new/r.txt")));
        assertEquals("OLDS", Files.readString(this.dir.resolve("sources/gen/s.txt")));
        assertFalse(Files.exists(this.dir.resolve("out/gone.txt")));
        assertFalse(Files.exists(this.dir.resolve("out/gonedir")));
        assertFalse(Files.exists(this.dir.resolve("sources/old.txt")));
        assertFalse(Files.exists(this.dir.resolve("sources/olddir")));
        assertTrue(Files.isDirectory(this.dir.resolve("sources")));
    }

    @Test
    void refusedOverwriteIsReported() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        file("out/taken.txt", "KEEP");
        var diagnostics = new TestSupport.Diagnostics();
        SuperJava superJava = superJava(classes, classes, diagnostics, component("resources", enhancer("overwrite",
                file -> file.getFileCreator().writeResource(Path.of("taken.txt"), () -> text("NEW"), false))));
        superJava.setResourcesOutputDir(this.dir.resolve("out"));

        // The refusal makes execute return false, leaves the content "KEEP" in place, and reports
        // an ERROR containing "already exists".
        assertFalse(superJava.execute());

        assertEquals("KEEP", Files.readString(this.dir.resolve("out/taken.txt")));
        assertTrue(diagnostics.messages(Diagnostic.Kind.ERROR).get(0).contains("already exists"));
    }
}
