/*
 * Static helpers over ASM: conversions between dotted names, internal names and descriptors, bit
 * tests on access flags, frame analysis, and a structural comparison of instructions that also
 * works across two methods. Labels are compared by their index in their instruction list, through
 * position, positions and frameValues. verifyClassFile parses the bytes and runs SimpleVerifier on
 * each method in turn. The first method that fails becomes an InvalidClassFileException that
 * carries the method's printed code.
 */
package com.calnolio.compile_asm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SimpleVerifier;
import org.objectweb.asm.util.Printer;
import org.objectweb.asm.util.TraceMethodVisitor;

/**
 * Helpers for ASM: name conversions, access flag tests, instruction comparison, frames and class
 * file verification.
 */
public final class ASMUtils {

    public static final Type TYPE_VOID = Type.VOID_TYPE;
    /**
     * Boxed wrapper types as object types, as opposed to ASM's primitive Type constants.
     */
    public static final Type TYPE_OBJECT_BOOLEAN = Type.getType(Boolean.class);
    public static final Type TYPE_OBJECT_CHARACTER = Type.getType(Character.class);
    public static final Type TYPE_OBJECT_BYTE = Type.getType(Byte.class);
    public static final Type TYPE_OBJECT_SHORT = Type.getType(Short.class);
    public static final Type TYPE_OBJECT_INTEGER = Type.getType(Integer.class);
    public static final Type TYPE_OBJECT_FLOAT = Type.getType(Float.class);
    public static final Type TYPE_OBJECT_LONG = Type.getType(Long.class);
    public static final Type TYPE_OBJECT_DOUBLE = Type.getType(Double.class);

    /**
     * Holds java/lang/Object.
     */
    public static final String OBJECT_INTERNAL = Type.getInternalName(Object.class);

    /**
     * Class file major versions are the Java language level plus this offset, e.g. 17 gives 61.
     */
    private static final int MAJOR_VERSION_OFFSET = 44;

    private ASMUtils() {
    }

    /**
     * {@code java.lang.String} gives {@code java/lang/String}; an internal name stays as it is.
     */
    @NotNull
    public static String toAsmInternalName(@NotNull String name) {
        // Every dot becomes a slash, so a name without dots comes back unchanged.
        return name.replace('.', '/');
    }

    /**
     * {@code java.lang.String} gives {@code Ljava/lang/String;}; a descriptor stays as it is.
     */
    @NotNull
    public static String toAsmDescriptor(@NotNull String name) {
        // Array descriptors start with [ and object descriptors end with ;, so both are returned
        // as they are.
        if (name.startsWith("[") || name.endsWith(";")) {
            return name;
        }
        return "L" + toAsmInternalName(name) + ";";
    }

    /**
     * {@code java/lang/String} gives {@code java.lang.String}; a dotted name stays as it is.
     */
    @NotNull
    public static String toFullyQualifiedName(@NotNull String name) {
        // Every slash becomes a dot, e.g. p/Box gives p.Box.
        return name.replace('/', '.');
    }

    @NotNull
    public static String toFullyQualifiedName(@NotNull ClassNode classNode) {
        return toFullyQualifiedName(classNode.name);
    }

    public static boolean isPrivate(int access) {
        // Each flag test masks a single bit, e.g. access 0x19 (public, static, final) makes
        // isPrivate false and both isStatic and isFinal true.
        return (access & Opcodes.ACC_PRIVATE) != 0;
    }

    public static boolean isFinal(int access) {
        return (access & Opcodes.ACC_FINAL) != 0;
    }

    public static boolean isStatic(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    public static boolean isBridge(int access) {
        return (access & Opcodes.ACC_BRIDGE) != 0;
    }

    public static boolean isModuleDescriptor(int access) {
        // ACC_MODULE is set only on a module-info class.
        return (access & Opcodes.ACC_MODULE) != 0;
    }

    public static boolean isConstructor(@NotNull MethodNode method) {
        // The check looks only at the name, not at the descriptor or the flags.
        return "<init>".equals(method.name);
    }

    public static boolean isClassInitializationMethod(@NotNull MethodNode method) {
        return "<clinit>".equals(method.name);
    }

    @NotNull
    public static FieldNode getField(@NotNull ClassNode classNode, @NotNull String name) {
        // Only the fields declared in this class are searched, not those of super types. The first
        // field with the name is returned; if none matches, IllegalArgumentException is thrown.
        return classNode.fields.stream()
                .filter(field -> field.name.equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                        "Field '%s' not found in class '%s'.", name, toFullyQualifiedName(classNode))));
    }

    @NotNull
    public static Frame<BasicValue>[] getFrames(@NotNull MethodNode method, @NotNull String ownerInternalName)
            throws AnalyzerException {
        // The frame array holds one entry per instruction of the method, and ASM leaves
        // unreachable instructions without a frame. Malformed code throws AnalyzerException.
        return new Analyzer<>(new BasicInterpreter()).analyze(ownerInternalName, method);
    }

    @NotNull
    public static Handle getHandle(int tag, @NotNull Type owner, @NotNull Method method, boolean isInterface) {
        // The tag chooses the handle kind (e.g. Opcodes.H_INVOKESTATIC), and the owner is stored
        // by its internal name.
        return new Handle(tag, owner.getInternalName(), method.getName(), method.getDescriptor(), isInterface);
    }

    /**
     * True when both instructions have the same opcode and operands. Labels compare by their
     * position in their own method, so instructions of two methods can be compared.
     */
    public static boolean instructionsEquals(@NotNull AbstractInsnNode a, @NotNull AbstractInsnNode b) {
        // Type and opcode are checked first, so each cast below matches both nodes.
        if (a.getType() != b.getType() || a.getOpcode() != b.getOpcode()) {
            return false;
        }
        switch (a.getType()) {
            case AbstractInsnNode.INT_INSN:
                return ((IntInsnNode) a).operand == ((IntInsnNode) b).operand;
            case AbstractInsnNode.VAR_INSN:
                return ((VarInsnNode) a).var == ((VarInsnNode) b).var;
            case AbstractInsnNode.TYPE_INSN:
                // For NEW, ANEWARRAY, CHECKCAST and INSTANCEOF the operand is an internal name.
                return ((TypeInsnNode) a).desc.equals(((TypeInsnNode) b).desc);
            case AbstractInsnNode.FIELD_INSN: {
                FieldInsnNode fa = (FieldInsnNode) a, fb = (FieldInsnNode) b;
                return fa.owner.equals(fb.owner) && fa.name.equals(fb.name) && fa.desc.equals(fb.desc);
            }
            case AbstractInsnNode.METHOD_INSN: {
                MethodInsnNode ma = (MethodInsnNode) a, mb = (MethodInsnNode) b;
                // itf is compared as well, so the same method called on a class and on an
                // interface owner differs.
                return ma.owner.equals(mb.owner) && ma.name.equals(mb.name) && ma.desc.equals(mb.desc) && ma.itf == mb.itf;
            }
            case AbstractInsnNode.INVOKE_DYNAMIC_INSN: {
                InvokeDynamicInsnNode ia = (InvokeDynamicInsnNode) a, ib = (InvokeDynamicInsnNode) b;
                // Bootstrap arguments are compared element by element with equals.
                return ia.name.equals(ib.name) && ia.desc.equals(ib.desc) && ia.bsm.equals(ib.bsm)
                        && Arrays.equals(ia.bsmArgs, ib.bsmArgs);
            }
            case AbstractInsnNode.JUMP_INSN:
                // Jumps match when their target labels sit at the same index, e.g. both at index
                // 7, even though the label objects differ.
                return position(((JumpInsnNode) a).label) == position(((JumpInsnNode) b).label);
            case AbstractInsnNode.LABEL:
                return position(a) == position(b);
            case AbstractInsnNode.LDC_INSN:
                return Objects.equals(((LdcInsnNode) a).cst, ((LdcInsnNode) b).cst);
            case AbstractInsnNode.IINC_INSN:
                return ((IincInsnNode) a).var == ((IincInsnNode) b).var && ((IincInsnNode) a).incr == ((IincInsnNode) b).incr;
            case AbstractInsnNode.TABLESWITCH_INSN: {
                TableSwitchInsnNode ta = (TableSwitchInsnNode) a, tb = (TableSwitchInsnNode) b;
                // The case range, the default target and each case target (by index) must all
                // match.
                return ta.min == tb.min && ta.max == tb.max && position(ta.dflt) == position(tb.dflt)
                        && positions(ta.labels).equals(positions(tb.labels));
            }
            case AbstractInsnNode.LOOKUPSWITCH_INSN: {
                LookupSwitchInsnNode la = (LookupSwitchInsnNode) a, lb = (LookupSwitchInsnNode) b;
                // keys is a list of Integer, so it is compared element by element.
                return la.keys.equals(lb.keys) && position(la.dflt) == position(lb.dflt)
                        && positions(la.labels).equals(positions(lb.labels));
            }
            case AbstractInsnNode.MULTIANEWARRAY_INSN:
                return ((MultiANewArrayInsnNode) a).desc.equals(((MultiANewArrayInsnNode) b).desc)
                        && ((MultiANewArrayInsnNode) a).dims == ((MultiANewArrayInsnNode) b).dims;
            case AbstractInsnNode.FRAME: {
                FrameNode fa = (FrameNode) a, fb = (FrameNode) b;
                // frameValues turns labels in the local and stack lists into indexes; other
                // entries compare by equals.
                return fa.type == fb.type && frameValues(fa.local).equals(frameValues(fb.local))
                        && frameValues(fa.stack).equals(frameValues(fb.stack));
            }
            case AbstractInsnNode.LINE:
                // A line entry needs the same number and a start label at the same index.
                return ((LineNumberNode) a).line == ((LineNumberNode) b).line
                        && position(((LineNumberNode) a).start) == position(((LineNumberNode) b).start);
            default:
                // INSN: the opcode is the whole instruction.
                return true;
        }
    }

    /**
     * Packed as {@code minor << 16 | major}; the minor version is 0.
     */
    public static int calculateClassFileVersion(int javaLanguageLevel) {
        // E.g. level 17 gives 17 + 44 = 61. The minor part is 0, so no shift is needed.
        return javaLanguageLevel + MAJOR_VERSION_OFFSET;
    }

    public static int getMajorVersionFromClassFileVersion(int classFileVersion) {
        // Keeps the low 16 bits, e.g. (3 << 16) | 45 gives 45, and a plain 61 stays 61.
        return classFileVersion & 0xFFFF;
    }

    @NotNull
    public static String toDisplayableString(@NotNull MethodNode method) {
        // E.g. run()V.
        return method.name + method.desc;
    }

    @NotNull
    public static String toDisplayableString(@NotNull Method method) {
        return method.getName() + method.getDescriptor();
    }

    @NotNull
    public static String toDisplayableString(@NotNull ClassNode classNode, @NotNull MethodNode method) {
        // E.g. p.Box#run()V.
        return toFullyQualifiedName(classNode) + "#" + toDisplayableString(method);
    }

    /**
     * Verifies every method of the class with ASM's SimpleVerifier; referenced types are loaded
     * through the thread's context class loader.
     *
     * @throws InvalidClassFileException naming the method and the error, with the method's code
     *                                   printed through a printer of the given factory.
     */
    public static void verifyClassFile(byte @NotNull [] classFile, @NotNull Supplier<? extends Printer> printerFactory) {
        ClassNode classNode = new ClassNode();
        // With no flags the reader keeps code, debug information and frames, which the analysis
        // needs.
        new ClassReader(classFile).accept(classNode, 0);
        // superName is null only for java.lang.Object and module-info, so the verifier then gets
        // no super type.
        Type superType = classNode.superName == null ? null : Type.getObjectType(classNode.superName);
        // Interfaces are given as object types so the verifier can decide assignability to them.
        List<Type> interfaces = classNode.interfaces.stream().map(Type::getObjectType).collect(Collectors.toList());
        for (MethodNode method : classNode.methods) {
            // A new verifier is made for each method, so no state carries over from one method to
            // the next.
            SimpleVerifier verifier = new SimpleVerifier(Type.getObjectType(classNode.name), superType, interfaces,
                    (classNode.access & Opcodes.ACC_INTERFACE) != 0);
            // Referenced types are loaded through this loader when assignability has to be
            // checked.
            verifier.setClassLoader(Thread.currentThread().getContextClassLoader());
            try {
                new Analyzer<>(verifier).analyze(classNode.name, method);
            } catch (AnalyzerException e) {
                // A printer is only created on failure, and it prints the method's code as ASM
                // holds it.
                Printer printer = printerFactory.get();
                method.accept(new TraceMethodVisitor(printer));
                StringWriter code = new StringWriter();
                printer.print(new PrintWriter(code));
                throw new InvalidClassFileException(classNode, String.format("Method '%s' does not verify: %s%n%s",
                        toDisplayableString(method), e.getMessage(), code));
            }
        }
    }

    private static int position(@Nullable AbstractInsnNode instruction) {
        // Counts the nodes before the given one, so the first node is 0 and null gives -1. The
        // walk is linear in the index.
        int position = -1;
        for (AbstractInsnNode current = instruction; current != null; current = current.getPrevious()) {
            position++;
        }
        return position;
    }

    @NotNull
    private static List<Integer> positions(@NotNull List<LabelNode> labels) {
        return labels.stream().map(ASMUtils::position).collect(Collectors.toList());
    }

    @NotNull
    private static List<Object> frameValues(@Nullable List<Object> values) {
        // A null list is treated as empty, and label entries (uninitialized values) become their
        // indexes.
        return values == null ? List.of() : values.stream()
                .map(value -> value instanceof LabelNode ? position((LabelNode) value) : value)
                .collect(Collectors.toList());
    }
}
