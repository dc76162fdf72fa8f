/*
 * Answers class-hierarchy questions over ASM ClassNode trees loaded on demand through the
 * FileLoader of a Context. The name and TypeName overloads turn a dotted class name into an ASM
 * internal name, load that class and pass the node to the ClassNode overloads, which recurse
 * through further FileLoader lookups. isInstanceOf walks the class, its interfaces and its
 * superclasses, while isSubtypeOf follows only the superclass chain.
 */
package com.calnolio.compile_superjava;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.component.Context;
import com.calnolio.compile_superjava.component.FileLoader;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.ClassNode;

public final class InheritanceUtil {

    public static InheritanceUtil getInstance(Context context) {
        return new InheritanceUtil(context.getFileLoader());
    }

    private final FileLoader fileLoader;

    private InheritanceUtil(FileLoader fileLoader) {
        this.fileLoader = fileLoader;
    }

    /**
     * Only swaps the argument order: the parent comes first, so isAssignableFrom("B", "A") asks
     * whether A is an instance of B.
     */
    public boolean isAssignableFrom(@NotNull String parent, @NotNull String child) {
        return isInstanceOf(child, parent);
    }

    public boolean isInstanceOf(@NotNull String childFullyQualifiedName, @NotNull String parentFullyQualifiedName) {
        String asmInternalName = ASMUtils.toAsmInternalName(childFullyQualifiedName);
        ClassNode child = fileLoader.getClass(asmInternalName);
        return isInstanceOf(child, parentFullyQualifiedName);
    }

    public boolean isInstanceOf(@NotNull TypeName childType, @NotNull String parentFullyQualifiedName) {
        String asmInternalName = ASMUtils.toAsmInternalName(childType.fullyQualifiedName());
        ClassNode child = fileLoader.getClass(asmInternalName);
        return isInstanceOf(child, parentFullyQualifiedName);
    }

    /**
     * Checks in a fixed order: the class's own name, its directly listed interfaces, each
     * interface's hierarchy depth-first, and last the superclass chain; the first hit returns true
     * without loading the rest.
     */
    public boolean isInstanceOf(@NotNull ClassNode classNode, @NotNull String parentFullyQualifiedName) {
        String parentAsmInternalName = ASMUtils.toAsmInternalName(parentFullyQualifiedName);
        // A module descriptor has no type hierarchy, so it is never an instance of anything.
        if (classNode.name.equals("module-info")) {
            return false;
        }
        if (classNode.name.equals(parentAsmInternalName)) {
            return true;
        }
        if (classNode.interfaces.contains(parentAsmInternalName)) {
            return true;
        }
        for (String interfaceSigName : classNode.interfaces) {
            if (isInstanceOf(fileLoader.getClass(interfaceSigName), parentAsmInternalName)) {
                return true;
            }
        }
        String superClassSigName = classNode.superName;
        // Only a class without a superclass, such as java/lang/Object, ends the chain here, and
        // the answer is false.
        if (superClassSigName == null) {
            return false;
        }

        return isInstanceOf(fileLoader.getClass(superClassSigName), parentAsmInternalName);
    }


    public boolean isSubtypeOf(@NotNull TypeName childType, @NotNull String parentFullyQualifiedName) {
        ClassNode child = fileLoader.getClass(ASMUtils.toAsmInternalName(childType.fullyQualifiedName()));
        return isSubtypeOf(child, parentFullyQualifiedName);
    }

    /**
     * Compares only superclass names, never the class itself or its interfaces: with A extends B,
     * isSubtypeOf(A, "B") is true at the first step, while isSubtypeOf(A, "A") climbs to
     * java/lang/Object and returns false.
     */
    public boolean isSubtypeOf(@NotNull ClassNode classNode, @NotNull String parentFullyQualifiedName) {
        String superClassSigName = classNode.superName;
        if (superClassSigName.equals(ASMUtils.toAsmInternalName(parentFullyQualifiedName))) {
            return true;
        }
        if (superClassSigName.equals(ASMUtils.OBJECT_INTERNAL)) {
            return false;
        }
        return isSubtypeOf(fileLoader.getClass(superClassSigName), parentFullyQualifiedName);
    }
}
