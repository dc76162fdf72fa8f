/*
 * Drives SuperJava directly, without javac, over a directory of compiled classes. One test
 * disables one of two components and checks that only the other's validator runs and that it
 * receives its component argument. The other test checks that an invalid component id, resources
 * directory name or zero limit is refused. Results gathered inside execute land in concurrent
 * collections and are asserted afterward.
 */
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static com.calnolio.compile_superjava.TestSupport.validator;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_base.util.Classpath;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.component.Validator;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuperJavaTest {

    @TempDir
    Path dir;

    @Test
    void onlySelectedComponentsRunWithTheirArguments() throws Exception {
        Path classes = compile(this.dir, Map.of("s/Selected.java", "package s; public class Selected { }"));
        Set<String> ran = ConcurrentHashMap.newKeySet();
        Map<String, String> arguments = new ConcurrentHashMap<>();
        // Alpha records every handleArgument call, so the argument set below through
        // setComponentArgument is visible here after execute.
        SuperJavaComponent alpha = new SuperJavaComponent() {
            @Override
            public String getId() {
                return "alpha";
            }

            @Override
            public Set<Validator> getValidators() {
                return Set.of(validator("alphaValidator", file -> ran.add("alpha")));
            }

            @Override
            public void handleArgument(String argumentKey, String argumentValue) {
                arguments.put(argumentKey, argumentValue);
            }
        };
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), alpha,
                component("beta", validator("betaValidator", file -> ran.add("beta"))));
        // The setters return the same SuperJava, so disabling beta and passing "level=high" to
        // alpha chain in one statement.
        superJava.setDisabledComponentIds("beta").setComponentArgument("alpha", "level", "high");

        assertTrue(superJava.execute());

        // Only alpha's validator ran, because beta was disabled before execute.
        assertEquals(Set.of("alpha"), ran);
        assertEquals(Map.of("level", "high"), arguments);
        // Once disabled ids are set, setting enabled ids is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> superJava.setEnabledComponentIds("beta"));
    }

    @Test
    void invalidSettingsAreRefused() {
        Path classes = this.dir.resolve("classes");
        // The hyphen in "bad-id" and the space in "bad id" are refused with IllegalStateException,
        // at construction and when adding a resources directory respectively; limits of 0 are
        // refused with IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> new SuperJava(Classpath.EMPTY, classes, classes, component("bad-id")));
        SuperJava superJava = new SuperJava(Classpath.EMPTY, classes, classes);
        assertThrows(IllegalStateException.class, () -> superJava.addSourceResourcesDir("bad id", classes));
        assertThrows(IllegalArgumentException.class, () -> superJava.setMaxParallelExecution(0));
        assertThrows(IllegalArgumentException.class, () -> superJava.setMaxClassFilesChunkSize(0));
    }
}
