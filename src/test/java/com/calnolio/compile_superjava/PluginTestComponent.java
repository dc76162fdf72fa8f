/*
 * A component whose validator reports an error and whose enhancer adds a method returning a
 * greeting. handleArgument replaces the greeting, and the enhancer lambda reads the field only
 * when it runs, so the last argument handled before enhancement decides the returned text.
 */
package com.calnolio.compile_superjava;

import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Enhancer;
import com.calnolio.compile_superjava.component.NewMethod;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.component.Validator;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Service-loaded in the plug-in tests; it only acts on classes of the package "plugin": it refuses
 * classes named Bad* and adds {@code public String greeting()} to the others.
 */
public final class PluginTestComponent implements SuperJavaComponent {

    /**
     * Default text used when no argument arrives. Every argument overwrites it whatever its key,
     * and the last one wins.
     */
    private String greeting = "hello";

    @Override
    public String getId() {
        return "plugintest";
    }

    @Override
    public void handleArgument(String argumentKey, String argumentValue) {
        this.greeting = argumentValue;
    }

    @Override
    public Set<Validator> getValidators() {
        return Set.of(TestSupport.validator("pluginValidator", file -> {
            // Class names are internal names with slashes, so the prefix "plugin/Bad" matches
            // classes named Bad* in package plugin.
            if (file.getClassNode().name.startsWith("plugin/Bad")) {
                file.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, "bad class", null);
            }
        }));
    }

    @Override
    public Set<Enhancer> getEnhancers() {
        return Set.of(TestSupport.enhancer("pluginEnhancer", file -> {
            if (file.getClassNode().name.startsWith("plugin/")) {
                // The generated method takes no parameters and returns String. Its body pushes the
                // greeting as a constant and returns it.
                NewMethod method = file.getClassModifier().newMethod("greeting", Type.getType(String.class))
                        .setAccess(Opcodes.ACC_PUBLIC).build();
                method.push(this.greeting);
                method.returnValue();
                method.endMethod();
            }
        }));
    }
}
