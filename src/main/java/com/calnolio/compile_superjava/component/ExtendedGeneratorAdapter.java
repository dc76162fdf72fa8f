package com.calnolio.compile_superjava.component;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.ExtendedMethod;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.SuperJavaContext;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * Adds helpers to ASM's GeneratorAdapter for line numbers, boxing and unboxing, field initializers
 * and lambdas built through invokedynamic. ownerType is the class that receives initialized fields
 * and holds generated lambda bodies.
 */
public class ExtendedGeneratorAdapter extends GeneratorAdapter {

    /**
     * Bootstrap handle for LambdaMetafactory.metafactory, shared by every lambda call site this
     * adapter emits. The last argument is false because the owner is a class, not an interface.
     */
    private static final Handle LAMBDA_METAFACTORY_HANDLE = new Handle(
            Opcodes.H_INVOKESTATIC,
            SuperJavaCommons.TYPE_LAMBDA_METAFACTORY.getInternalName(),
            SuperJavaCommons.METHOD_LAMBDA_METAFACTORY_METAFACTORY.getName(),
            SuperJavaCommons.METHOD_LAMBDA_METAFACTORY_METAFACTORY.getDescriptor(),
            false
    );

    /**
     * Used as the PUTFIELD owner in addFieldInitializer and as the owner of every lambda body
     * handle.
     */
    private final Type ownerType;

    private final LambdaMethodCreator lambdaMethodCreator;

    public ExtendedGeneratorAdapter(int api, @NotNull MethodVisitor methodVisitor, int access, @NotNull String name, @NotNull String descriptor, @NotNull Type ownerType, @NotNull LambdaMethodCreator lambdaMethodCreator) {
        super(api, methodVisitor, access, name, descriptor);
        this.ownerType = ownerType;
        this.lambdaMethodCreator = lambdaMethodCreator;
    }

    /**
     * A fresh label is placed at the current position, so the line entry covers the next
     * instruction emitted. Each call allocates a new label.
     */
    public void lineNumber(int lineIndex) {
        Label label = newLabel();
        visitLabel(label);
        visitLineNumber(lineIndex, label);
    }

    public void invokeStatic(@NotNull Type type, @NotNull Method method, boolean isInterface) {
        // Array owners are passed as their descriptor, for example "[Ljava/lang/String;". The
        // interface flag is passed through unchanged, which static methods declared on interfaces
        // require.
        String ownerName = type.getSort() == Type.ARRAY ? type.getDescriptor() : type.getInternalName();
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, ownerName, method.getName(), method.getDescriptor(), isInterface);
    }

    /**
     * Uses the wrapper's valueOf. Object, array and void sorts fall through with no instruction,
     * so the stack is left as it was.
     */
    public final void boxIfPrimitiveType(@NotNull Type type) {
        switch (type.getSort()) {
            case Type.BOOLEAN -> visitMethodInsn(Opcodes.INVOKESTATIC, ASMUtils.TYPE_OBJECT_BOOLEAN.getInternalName(), "valueOf", "(Z)Ljava/lang/Boolean;", false);
            case Type.CHAR -> visitMethodInsn(Opcodes.INVOKESTATIC, ASMUtils.TYPE_OBJECT_CHARACTER.getInternalName(), "valueOf", "(C)Ljava/lang/Character;", false);
            case Type.DOUBLE -> visitMethodInsn(Opcodes.INVOKESTATIC, ASMUtils.TYPE_OBJECT_DOUBLE.getInternalName(), "valueOf", "(D)Ljava/lang/Double;", false);
            case Type.FLOAT -> visitMethodInsn(Opcodes.INVOKESTATIC, ASMUtils.TYPE_OBJECT_FLOAT.getInternalName(), "valueOf", "(F)Ljava/lang/Float;", false);
            case Type.INT -> visitMethodInsn(Opcodes.INVOKESTATIC, ASMUtils.TYPE_OBJECT_INTEGER.getInternalName(), "valueOf", "(I)Ljava/lang/Integer;", false);
            case Type.LONG -> visitMethodInsn(Opcodes.INVOKESTATIC, ASMUtils.TYPE_OBJECT_LONG.getInternalName(), "valueOf", "(J)Ljava/lang/Long;", false);
            case Type.SHORT -> visitMethodInsn(Opcodes.INVOKESTATIC, ASMUtils.TYPE_OBJECT_SHORT.getInternalName(), "valueOf", "(S)Ljava/lang/Short;", false);
            case Type.BYTE -> visitMethodInsn(Opcodes.INVOKESTATIC, ASMUtils.TYPE_OBJECT_BYTE.getInternalName(), "valueOf", "(B)Ljava/lang/Byte;", false);
        }
    }

    /**
     * Replays a tree instruction through this visitor, so it lands in the same output as the other
     * emitted code.
     */
    public final void addInstruction(@NotNull AbstractInsnNode instruction) {
        instruction.accept(this);
    }

    /**
     * Precondition: the target object reference is already on the stack. The replayed instructions
     * must leave exactly one value of type field.desc above it, because PUTFIELD pops the value
     * and then the reference. Example: ALOAD 0, ICONST_1, then PUTFIELD for field x:I.
     */
    public final void addFieldInitializer(@NotNull FieldNode field, @NotNull List<AbstractInsnNode> initializerInstructions) {
        initializerInstructions.forEach(instruction -> instruction.accept(this));
        visitFieldInsn(Opcodes.PUTFIELD, ownerType.getInternalName(), field.name, field.desc);
    }

    /**
     * Expects the wrapper type, not the primitive. Matching is by exact type equality, so
     * primitives, Number or any other type emit nothing. A null wrapper on the stack fails at run
     * time inside the xxxValue call.
     */
    public final void unboxIfPrimitiveType(@NotNull Type type) {

        if (type.equals(ASMUtils.TYPE_OBJECT_CHARACTER)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_CHARACTER, SuperJavaCommons.METHOD_CHARACTER_CHAR_VALUE);
        } else if (type.equals(ASMUtils.TYPE_OBJECT_BOOLEAN)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_BOOLEAN, SuperJavaCommons.METHOD_BOOLEAN_BOOLEAN_VALUE);
        } else if (type.equals(ASMUtils.TYPE_OBJECT_BYTE)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_BYTE, SuperJavaCommons.METHOD_BYTE_BYTE_VALUE);
        } else if (type.equals(ASMUtils.TYPE_OBJECT_SHORT)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_SHORT, SuperJavaCommons.METHOD_SHORT_SHORT_VALUE);
        } else if (type.equals(ASMUtils.TYPE_OBJECT_INTEGER)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_INTEGER, SuperJavaCommons.METHOD_INTEGER_INT_VALUE);
        } else if (type.equals(ASMUtils.TYPE_OBJECT_FLOAT)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_FLOAT, SuperJavaCommons.METHOD_FLOAT_FLOAT_VALUE);
        } else if (type.equals(ASMUtils.TYPE_OBJECT_LONG)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_LONG, SuperJavaCommons.METHOD_LONG_LONG_VALUE);
        } else if (type.equals(ASMUtils.TYPE_OBJECT_DOUBLE)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_DOUBLE, SuperJavaCommons.METHOD_DOUBLE_DOUBLE_VALUE);
        }

    }

    public final void returnVoid() {
        visitInsn(Opcodes.RETURN);
    }

    /**
     * The boolean is pushed as int 1. returnValue picks the return opcode from this method's
     * declared return type, so this is only valid in methods that return boolean or int.
     */
    public final void returnTrue() {
        push(1);
        returnValue();
    }

    /**
     * Same as returnTrue, with int 0.
     */
    public final void returnFalse() {
        push(0);
        returnValue();
    }

    public final void pushNull() {
        visitInsn(Opcodes.ACONST_NULL);
    }

    public final void returnObject() {
        visitInsn(Opcodes.ARETURN);
    }

    /**
     * IFEQ pops an int and jumps when it is 0, that is, false.
     */
    public final void createIfFalse(@NotNull Label ifFalseLabel) {
        visitJumpInsn(Opcodes.IFEQ, ifFalseLabel);
    }

    /**
     * IFNE pops an int and jumps when it is non-zero, that is, true.
     */
    public final void createIfTrue(@NotNull Label ifTrueLabel) {
        visitJumpInsn(Opcodes.IFNE, ifTrueLabel);
    }

    /**
     * The length must be on the stack before the array creation instruction, because that
     * instruction pops it as the element count.
     */
    public final void newArray(@NotNull Type type, int size) {
        push(size);
        newArray(type);
    }

    /**
     * Calls a method reference using invokedynamic, given the method method details, the method to override and the method to call.
     *
     * @param methodSpecialization the method details to override, such as the method name and its return type
     * @param methodTypeSpecialization the type of the method to override
     * @param methodToInvokeOpcode the opcode of the method that does the body
     * @param methodToInvokeOwner the owner of the method that does the body
     * @param methodToInvokeIsInterface whether the owner of the method that does the body is an interface
     * @param methodToInvokeNameAndDesc the method details of the method that does the body
     */
    @Deprecated(forRemoval = true)
    public final void callMethodReference(@NotNull Method methodSpecialization, @NotNull Type methodTypeSpecialization, @NotNull Type  methodTypeToInvoke, int methodToInvokeOpcode, @NotNull Type methodToInvokeOwner, boolean methodToInvokeIsInterface, @NotNull Method methodToInvokeNameAndDesc) {

        // The value is a Handle tag, not a bytecode opcode. Tags H_GETFIELD (1) through
        // H_INVOKEINTERFACE (9) are the only valid ones.
        if (methodToInvokeOpcode < Opcodes.H_GETFIELD || methodToInvokeOpcode > Opcodes.H_INVOKEINTERFACE) {
            throw new IllegalArgumentException("Method reference opcode must be in range [1, 9].");
        }

        // methodTypeToInvoke supplies both the functional interface type (its return type) and the
        // captured values (its argument types).
        this.callMethodReference(methodTypeToInvoke.getReturnType(), methodSpecialization,
                methodTypeSpecialization, ASMUtils.getHandle(methodToInvokeOpcode, methodToInvokeOwner, methodToInvokeNameAndDesc, methodToInvokeIsInterface), methodTypeToInvoke.getArgumentTypes());
    }

    /**
     * Calls a method reference using invokedynamic, given the return type of the lambda's wrapper type, the method to
     * override and a {@link Handle} representing the target of that method reference
     *
     * @param lambdaWrapperReturnType the return type of the lambda's wrapper type
     * @param methodToOverride the method details to override, such as the method name and its return type
     * @param methodTypeSpecialization the type of the method to override
     * @param methodHandle a handle representing the target of the method reference
     * @param capturedArguments an array of {@link Type}s for the enclosing types that are captured
     */
    public final void callMethodReference(@NotNull Type lambdaWrapperReturnType, @NotNull Method methodToOverride, @NotNull Type  methodTypeSpecialization, @NotNull Handle methodHandle, @NotNull Type @NotNull ... capturedArguments) {

        // Each parameter of the overridden method needs a matching parameter in the specialized
        // type.
        if (methodToOverride.getArgumentTypes().length != methodTypeSpecialization.getArgumentTypes().length) {
            throw new IllegalArgumentException("methodTypeSpecialization must have the same amount of arguments as methodToOverride!");
        }

        // The handle must take the captured values followed by the interface method's parameters.
        // Example: one captured value plus apply(Object) needs 2. For H_INVOKEVIRTUAL the receiver
        // counts as one of them.
        int expectedNumOfArgumentsForHandle = methodToOverride.getArgumentTypes().length + capturedArguments.length;
        int numOfArgumentsForHandle = handleArgumentTypes(methodHandle).length;

        if (expectedNumOfArgumentsForHandle != numOfArgumentsForHandle) {
            // The first number is the handle's parameter count, the second the expected count.
            throw new IllegalArgumentException(String.format("methodToInvoke has %d parameter(s) but %d argument(s) are given!", numOfArgumentsForHandle, expectedNumOfArgumentsForHandle));
        }

        // Name = interface method name; descriptor = (captured types) returning the wrapper type.
        // The bootstrap arguments are, in the order metafactory requires: erased method type,
        // implementation handle, instantiated method type.
        invokeDynamic(methodToOverride.getName(), Type.getMethodDescriptor(lambdaWrapperReturnType, capturedArguments), LAMBDA_METAFACTORY_HANDLE, Type.getMethodType(methodToOverride.getDescriptor()), methodHandle, methodTypeSpecialization);
    }

    /**
     * Calls a lambda by instantiating its wrapper type and calling the corresponding method reference.
     *
     * @param methodToOverride the method details of the method to override, such as the method name and its return type
     * @param methodTypeSpecialization the type of the lambda's body, also used as the type of the method to override
     * @param methodTypeToInvoke the type whose return type is the lambda's wrapper type and whose argument types are
     *                           the captured arguments
     * @param isStatic whether or not the lambda's body type is required to be static. if true then the opcode
     *                 {@link Opcodes#H_INVOKESTATIC H_INVOKESTATIC} will be used, otherwise the most applicable method
     *                 invocation will be used.
     * @param codeGenerator an instance of {@link LambdaBody}, a functional interface whose single method takes a
     *                      {@link NewMethod} and throws {@link FatalErrorException}.
     * @param parameterNames the parameter names of the lambda's body
     * @throws FatalErrorException if codeGenerator throws {@code FatalErrorException}. <p>Other possible fatal errors at
     * runtime regarding {@link #callMethodReference(Type, Method, Type, Handle, Type...) callMethodReference()}.</p>
     */
    public final void callLambda(@NotNull ExtendedMethod methodToOverride, @NotNull Type methodTypeSpecialization, @NotNull Type methodTypeToInvoke, boolean isStatic, @NotNull LambdaBody codeGenerator, @NotNull String @NotNull ... parameterNames) throws FatalErrorException {

        // The lambda body's type also serves as the instantiated type of the overridden method.
        this.callLambda(methodToOverride, methodTypeSpecialization, methodTypeSpecialization, methodTypeToInvoke, isStatic, codeGenerator, parameterNames);

    }
    /**
     * Calls a lambda by instantiating its wrapper type and calling the corresponding method reference.
     *
     * @param methodToOverride the method details of the method to override, such as the method name and its return type
     * @param methodTypeSpecialization the type of the lambda's body
     * @param documentedTypeSpecialization the type of the method to override
     * @param methodTypeToInvoke the type whose return type is the lambda's wrapper type and whose argument types are
     *                           the captured arguments
     * @param isStatic whether or not the lambda's body type is required to be static. if true then the opcode
     *                 {@link Opcodes#H_INVOKESTATIC H_INVOKESTATIC} will be used, otherwise the most applicable method
     *                 invocation will be used.
     * @param codeGenerator an instance of {@link LambdaBody}, a functional interface whose single method takes a
     *                      {@link NewMethod} and throws {@link FatalErrorException}.
     * @param parameterNames the parameter names of the lambda's body
     * @throws FatalErrorException if codeGenerator throws {@code FatalErrorException}. <p>Other possible fatal errors at
     * runtime regarding {@link #callMethodReference(Type, Method, Type, Handle, Type...) callMethodReference()}.</p>
     */
    public final void callLambda(@NotNull ExtendedMethod methodToOverride, @NotNull Type methodTypeSpecialization, @NotNull Type documentedTypeSpecialization, @NotNull Type methodTypeToInvoke, boolean isStatic, @NotNull LambdaBody codeGenerator, @NotNull String @NotNull ... parameterNames) throws FatalErrorException {

        // The body method is created before the call site is emitted, because the handle needs the
        // method's final name and descriptor. The exception types of the overridden method are
        // carried over to it.
        NewMethod lambdaBodyMethod = this.lambdaMethodCreator.createMethodForLambdaBody(getName(), methodTypeSpecialization.getReturnType(), methodTypeSpecialization.getArgumentTypes(), parameterNames, methodToOverride.getExceptionTypes(), isStatic);
        // If the generator throws FatalErrorException, it propagates before endMethod runs and
        // before any invokedynamic is emitted.
        codeGenerator.getInstructions(lambdaBodyMethod);

        // Closes the body method once its instructions are written.
        lambdaBodyMethod.endMethod();

        // non-static lambda bodies are invoked virtually on newer targets, via invokespecial on older ones
        int lambdaOpcode = SuperJavaContext.getInstance().getTargetClassFileMajorVersion() >= ASMUtils.getMajorVersionFromClassFileVersion(Opcodes.V15) ? Opcodes.H_INVOKEVIRTUAL : Opcodes.H_INVOKESPECIAL;

        // The handle always points into ownerType with isInterface false, so the body becomes a
        // method of the class being generated.
        this.callMethodReference(methodTypeToInvoke.getReturnType(), methodToOverride, documentedTypeSpecialization,
                ASMUtils.getHandle(isStatic ? Opcodes.H_INVOKESTATIC : lambdaOpcode, this.ownerType, lambdaBodyMethod.getAsmMethod(), false),
                methodTypeToInvoke.getArgumentTypes());
    }

    /**
     * Returns the parameter list the metafactory sees for a handle. Instance field and method
     * handles get the owner as the first parameter. Examples: H_INVOKEVIRTUAL (I)V gives [owner,
     * int]; H_PUTSTATIC gives [field type]; H_GETSTATIC gives an empty array.
     */
    private static Type[] handleArgumentTypes(@NotNull Handle handle) {
        return switch (handle.getTag()) {
            case Opcodes.H_GETFIELD -> new Type[] {Type.getObjectType(handle.getOwner())};
            case Opcodes.H_GETSTATIC -> new Type[] {};
            case Opcodes.H_PUTFIELD -> new Type[] {Type.getObjectType(handle.getOwner()), Type.getType(handle.getDesc())};
            case Opcodes.H_PUTSTATIC -> new Type[] {Type.getType(handle.getDesc())};
            // A constructor handle creates its own receiver, so only the declared arguments count.
            case Opcodes.H_INVOKESTATIC, Opcodes.H_NEWINVOKESPECIAL -> Type.getArgumentTypes(handle.getDesc());
            case Opcodes.H_INVOKESPECIAL, Opcodes.H_INVOKEINTERFACE, Opcodes.H_INVOKEVIRTUAL -> Stream.concat(Stream.of(Type.getObjectType(handle.getOwner())), Arrays.stream(Type.getArgumentTypes(handle.getDesc()))).toArray(Type[]::new);
            // Any tag outside the nine handle kinds is rejected.
            default -> throw new IllegalStateException("Illegal value for Handle.getTag()");
        };
    }

    /**
     * Writes the instructions of a lambda body into the NewMethod it is given. endMethod is called
     * by callLambda afterwards.
     */
    @FunctionalInterface
    public interface LambdaBody {

        void getInstructions(@NotNull NewMethod m) throws FatalErrorException;

    }
}
