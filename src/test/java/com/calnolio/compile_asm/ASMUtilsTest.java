/*
 * Tests the ASMUtils helpers for class name formats, class file version numbers, instruction
 * equality and bytecode verification, plus the builder of the type signature used for "this".
 * classReturning builds a small class in memory whose only method pushes one value and returns it
 * as an int, which feeds the verifier test.
 */
package com.calnolio.compile_asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.Textifier;

class ASMUtilsTest {

    @Test
    void namesConvertBothWaysAndStayWhenAlreadyConverted() {
        // Conversions are idempotent, so input already in the target form comes back unchanged,
        // and the '$' of nested classes is kept.
        assertEquals("a/b/C", ASMUtils.toAsmInternalName("a.b.C"));
        assertEquals("a/b/C$D", ASMUtils.toAsmInternalName("a.b.C$D"));
        assertEquals("a/b/C", ASMUtils.toAsmInternalName("a/b/C"));
        assertEquals("a.b.C$D", ASMUtils.toFullyQualifiedName("a/b/C$D"));
        assertEquals("a.b.C", ASMUtils.toFullyQualifiedName("a.b.C"));
        assertEquals("La/b/C;", ASMUtils.toAsmDescriptor("a.b.C"));
        assertEquals("La/b/C;", ASMUtils.toAsmDescriptor("La/b/C;"));
    }

    @Test
    void classFileVersionPacksMinorAndMajor() {
        // Java release 17 maps to major version 61 with minor 0, which equals ASM's V17.
        assertEquals(Opcodes.V17, ASMUtils.calculateClassFileVersion(17));
        assertEquals(61, ASMUtils.getMajorVersionFromClassFileVersion(ASMUtils.calculateClassFileVersion(17)));
        // The major version sits in the low 16 bits: 3 << 16 | 45 packs minor 3 and major 45, and
        // only 45 is read back.
        assertEquals(45, ASMUtils.getMajorVersionFromClassFileVersion(3 << 16 | 45));
    }

    @Test
    void instructionsCompareByContent() {
        // Equality compares opcode and operands, so a different pushed value or a different field
        // name makes the instructions unequal.
        assertTrue(ASMUtils.instructionsEquals(new IntInsnNode(Opcodes.BIPUSH, 5), new IntInsnNode(Opcodes.BIPUSH, 5)));
        assertFalse(ASMUtils.instructionsEquals(new IntInsnNode(Opcodes.BIPUSH, 5), new IntInsnNode(Opcodes.BIPUSH, 6)));
        assertTrue(ASMUtils.instructionsEquals(new FieldInsnNode(Opcodes.PUTFIELD, "a/B", "x", "I"),
                new FieldInsnNode(Opcodes.PUTFIELD, "a/B", "x", "I")));
        assertFalse(ASMUtils.instructionsEquals(new FieldInsnNode(Opcodes.PUTFIELD, "a/B", "x", "I"),
                new FieldInsnNode(Opcodes.PUTFIELD, "a/B", "y", "I")));
        assertFalse(ASMUtils.instructionsEquals(new InsnNode(Opcodes.ICONST_0), new InsnNode(Opcodes.ICONST_1)));

        // Jump targets are compared by where the label sits in its list, not by LabelNode
        // identity: first's label is at index 1, second's at index 2 behind the NOP, so the jumps
        // differ until the NOP is removed and both labels sit at index 1.
        MethodNode first = new MethodNode();
        MethodNode second = new MethodNode();
        LabelNode firstTarget = new LabelNode();
        LabelNode secondTarget = new LabelNode();
        first.instructions.add(new JumpInsnNode(Opcodes.IFEQ, firstTarget));
        first.instructions.add(firstTarget);
        second.instructions.add(new JumpInsnNode(Opcodes.IFEQ, secondTarget));
        second.instructions.add(new InsnNode(Opcodes.NOP));
        second.instructions.add(secondTarget);
        assertFalse(ASMUtils.instructionsEquals(first.instructions.get(0), second.instructions.get(0)));
        second.instructions.remove(second.instructions.get(1));
        assertTrue(ASMUtils.instructionsEquals(first.instructions.get(0), second.instructions.get(0)));
    }

    private static byte[] classReturning(int loadOpcode) {
        // ClassWriter does not check operand types while computing frames and maxima, so a class
        // with a type error is still written and left for the verifier to catch.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "v/Checked", null, "java/lang/Object", null);
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "value", "()I", null, null);
        method.visitCode();
        method.visitInsn(loadOpcode);
        method.visitInsn(Opcodes.IRETURN);
        // A static no-argument method needs a stack of one value and no local slots.
        method.visitMaxs(1, 0);
        method.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    @Test
    void verifyClassFileRejectsBrokenStacksOnly() {
        // ICONST_1 pushes an int, which matches IRETURN, so no exception is expected.
        ASMUtils.verifyClassFile(classReturning(Opcodes.ICONST_1), Textifier::new);

        // ACONST_NULL pushes a reference where IRETURN needs an int; the message must name the
        // dotted class name, the method with its descriptor and the failing instruction as
        // Textifier prints it.
        InvalidClassFileException failure = assertThrows(InvalidClassFileException.class,
                () -> ASMUtils.verifyClassFile(classReturning(Opcodes.ACONST_NULL), Textifier::new));
        assertTrue(failure.getMessage().contains("v.Checked"), failure.getMessage());
        assertTrue(failure.getMessage().contains("value()I"), failure.getMessage());
        assertTrue(failure.getMessage().contains("ACONST_NULL"), failure.getMessage());
    }

    @Test
    void thisSignatureOfGenericAndPlainClasses() {
        Type box = Type.getObjectType("p/Box");
        // Each type parameter of the class signature becomes a type variable argument in
        // declaration order, T then U, whatever their bounds.
        assertEquals("Lp/Box<TT;TU;>;", LocalVariableTypeSignatureVisitor.buildLocalVariableTypeSignature(box,
                "<T:Ljava/lang/Object;U::Ljava/lang/Runnable;>Ljava/lang/Object;"));
        // Without a class signature, or with one that declares no type parameters, no signature is
        // built.
        assertNull(LocalVariableTypeSignatureVisitor.buildLocalVariableTypeSignature(box, null));
        assertNull(LocalVariableTypeSignatureVisitor.buildLocalVariableTypeSignature(box, "Ljava/lang/Object;Ljava/util/List<Ljava/lang/String;>;"));
    }
}
