package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.TestSupport.component;
import static com.calnolio.compile_superjava.TestSupport.compile;
import static com.calnolio.compile_superjava.TestSupport.finalizer;
import static com.calnolio.compile_superjava.TestSupport.readClass;
import static com.calnolio.compile_superjava.TestSupport.superJava;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_superjava.component.FileLoader;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Opcodes;

class FinalizerTest {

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
            context.modifyClass("f.Base").addField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "ADDED", "I", null, 7).visitEnd();
            answers.put("modifiable", context.isModuleDescriptorModifiable("m"));
            answers.put("jdkModifiable", context.isModuleDescriptorModifiable("java.base"));
            context.modifyModuleDescriptor("m").addAnnotation("Lf/Tag;", false).visitEnd();
            FileLoader loader = context.getFileLoader();
            answers.put("moduleName", loader.getModuleNode("m").getName());
            answers.put("unnamed", loader.getUnnamedModuleNode().getName());
            answers.put("stringModule", loader.getAsmModuleOfClassIfExists("java.lang.String").orElseThrow().module.name);
            answers.put("baseModule", loader.getAsmModuleOfClassIfExists("f.Base").orElseThrow().module.name);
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
        superJava.setDisableModuleSystem(true);

        assertTrue(superJava.execute());

        assertEquals(Optional.empty(), answers.get("baseModule"));
    }

    @Test
    void classOutsideTheExecutionCannotBeModified() throws Exception {
        Path classes = compile(this.dir, SOURCES);
        SuperJava superJava = superJava(classes, classes, new TestSupport.Diagnostics(), component("finalizing",
                finalizer("outside", context -> context.modifyClass("java.lang.String"))));

        assertThrows(IllegalArgumentException.class, superJava::execute);
    }
}
