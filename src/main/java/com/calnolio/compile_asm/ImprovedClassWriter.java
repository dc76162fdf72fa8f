package com.calnolio.compile_asm;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * A ClassWriter that resolves the common super class of two types through the thread's context
 * class loader instead of the class loader of ASM.
 */
public class ImprovedClassWriter extends ClassWriter {

    public ImprovedClassWriter(int flags) {
        super(flags);
    }

    public ImprovedClassWriter(ClassReader classReader, int flags) {
        super(classReader, flags);
    }

    @Override
    protected ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
