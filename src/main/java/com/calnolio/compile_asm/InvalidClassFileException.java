package com.calnolio.compile_asm;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.ClassNode;

/**
 * Thrown when a class file does not have the shape the JVM or SuperJava requires.
 */
public class InvalidClassFileException extends RuntimeException {

    public InvalidClassFileException(@NotNull ClassNode classNode, @NotNull String message) {
        super(String.format("Invalid class file '%s': %s", ASMUtils.toFullyQualifiedName(classNode), message));
    }
}
