/*
 * A single test attaches a performance tracer that writes into a trace directory, then checks that
 * the tab-separated report has lines for the execution, for round 1 and for the validator's task
 * on t/Traced.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static com.calnolio.compile_superjava.TestSupport.validator;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerformanceTracerTest {

    @TempDir
    Path dir;

    @Test
    void reportListsTheExecutionTheRoundAndEachValidatorTask() throws Exception {
        Path classes = compile(this.dir, Map.of("t/Traced.java", "package t; public class Traced { }"));
        Path traceDir = this.dir.resolve("trace");
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("tracing", validator("timed", file -> { })));
        superJava.setSuperJavaTracer(SuperJavaTracer.createPerformanceTracer(traceDir));

        assertTrue(superJava.execute());

        // The report is read from the file superjava-performance.txt in the trace directory. Only
        // the leading label and name fields of each line are checked, so the remaining fields may
        // vary from run to run.
        String report = Files.readString(traceDir.resolve("superjava-performance.txt"));
        assertTrue(report.startsWith("execution\tsuccess\t"), report);
        assertTrue(report.contains("round\t1\t"), report);
        assertTrue(report.contains("validator\ttimed t/Traced round 1\t"), report);
    }
}
