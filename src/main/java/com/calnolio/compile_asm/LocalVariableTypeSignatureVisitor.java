package com.calnolio.compile_asm;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;

/**
 * Collects the formal type parameters of a class signature, to build the generic type of the
 * {@code this} variable.
 */
public final class LocalVariableTypeSignatureVisitor extends SignatureVisitor {

    private final List<String> typeParameters = new ArrayList<>();

    private LocalVariableTypeSignatureVisitor() {
        super(Opcodes.ASM9);
    }

    @Override
    public void visitFormalTypeParameter(String name) {
        this.typeParameters.add(name);
    }

    /**
     * For {@code class p.Box<T>} this gives {@code Lp/Box<TT;>;}. A class without signature or
     * without type parameters needs none, so null is returned.
     */
    @Nullable
    public static String buildLocalVariableTypeSignature(@NotNull Type declaringClass, @Nullable String classSignature) {
        if (classSignature == null) {
            return null;
        }
        LocalVariableTypeSignatureVisitor visitor = new LocalVariableTypeSignatureVisitor();
        new SignatureReader(classSignature).accept(visitor);
        if (visitor.typeParameters.isEmpty()) {
            return null;
        }
        SignatureWriter writer = new SignatureWriter();
        writer.visitClassType(declaringClass.getInternalName());
        visitor.typeParameters.forEach(name -> writer.visitTypeArgument(SignatureVisitor.INSTANCEOF).visitTypeVariable(name));
        writer.visitEnd();
        return writer.toString();
    }
}
