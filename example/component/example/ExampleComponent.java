/*
 * Provides one validator and one enhancer under the id "example". The validator raises the same
 * warning on each class file it is given. The enhancer adds to each type a public method that
 * returns a fixed string. Both are handed out as immutable one-element sets.
 */
package example;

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
 * Reports a WARNING for every class and adds a method {@code public String superJavaHello()}.
 */
public final class ExampleComponent implements SuperJavaComponent {

    @Override
    public String getId() {
        return "example";
    }

    @Override
    public Set<Validator> getValidators() {
        // Set.of builds an immutable set, and a new anonymous validator object is created on each
        // call.
        return Set.of(new Validator() {
            @Override
            public String getId() {
                return "exampleValidator";
            }

            @Override
            public void validate(ClassFileToValidate classFile) {
                // The warning is raised on whatever class file is passed, without looking at its
                // contents.
                classFile.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.WARNING, "SuperJava has seen this class.", null);
            }
        });
    }

    @Override
    public Set<Enhancer> getEnhancers() {
        return Set.of(new Enhancer() {
            @Override
            public String getId() {
                return "exampleEnhancer";
            }

            @Override
            public void enhance(ClassFileToEnhance classFile) {
                // When isType is false the class file is left without the new method.
                if (!classFile.isType()) {
                    return;
                }
                // ACC_PUBLIC alone leaves out ACC_STATIC, so the added method is an instance
                // method.
                NewMethod method = classFile.getClassModifier()
                        .newMethod("superJavaHello", Type.getType(String.class))
                        .setAccess(Opcodes.ACC_PUBLIC)
                        .build();
                // The body loads the string constant and returns it; endMethod comes after the
                // return instruction and closes the body.
                method.push("Hello from SuperJava");
                method.returnValue();
                method.endMethod();
            }
        });
    }
}
