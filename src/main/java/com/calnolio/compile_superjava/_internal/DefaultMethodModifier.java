/*
 * Emits JVM bytecode into a wrapped method visitor by extending GeneratorAdapter with shorthand
 * for boxing and unboxing, fixed returns, boolean jumps, sized arrays and invokedynamic call
 * sites. Method references become one invokedynamic instruction bootstrapped by the lambda
 * metafactory, pointing at an existing method handle. Lambdas take a longer path: callLambda asks
 * the LambdaMethodCreator for a new method, lets the caller's LambdaBodyGenerator write its body,
 * closes it, then emits an invokedynamic whose implementation handle points at that method in
 * ownerType. The owner type and the creator are the only state, both fixed at construction.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.ExtendedMethod;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.SuperJavaContext;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.LambdaMethodCreator;
import com.calnolio.compile_superjava.component.NewMethod;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * A {@link GeneratorAdapter} with helpers for boxing, returns, method references and lambdas.
 */
public final class DefaultMethodModifier extends GeneratorAdapter {

    /**
     * Used only as the owner class of the implementation handle built in callLambda, so it must
     * name the class where lambdaMethodCreator places the body methods.
     */
    private final @NotNull Type ownerType;
    /**
     * Creates the method that receives each lambda body written in callLambda.
     */
    private final @NotNull LambdaMethodCreator lambdaMethodCreator;

    /**
     * Package-private constructor.
     *
     * @param api The method visitor API.
     * @param methodVisitor The actual method visitor to visit the instructions.
     * @param access access flags the method.
     * @param name The method's name.
     * @param descriptor The method's descriptor.
     * @param ownerType A <code>Type</code> object instance of the class that owns this method.
     * @param lambdaMethodCreator A <code>LambdaMethodCreator</code> for the owner class this method belongs to.
     */
    DefaultMethodModifier(int api,
                          @NotNull MethodVisitor methodVisitor,
                          int access,
                          @NotNull String name,
                          @NotNull String descriptor,
                          @NotNull Type ownerType,
                          @NotNull LambdaMethodCreator lambdaMethodCreator) {
        // GeneratorAdapter keeps access, name and descriptor; returnValue later picks its return
        // opcode from this descriptor's return type, and callLambda derives the body method's name
        // from getName().
        super(api, methodVisitor, access, name, descriptor);
        this.ownerType = ownerType;
        this.lambdaMethodCreator = lambdaMethodCreator;
    }

    /**
     * Converts the primitive on top of the stack to its wrapper via the static valueOf call for
     * its sort; for example INT emits Integer.valueOf(I). VOID, object and array sorts emit
     * nothing, leaving the stack unchanged.
     */
    public final void boxIfPrimitiveType(@NotNull Type type) {
        switch (type.getSort()) {
            case Type.VOID:
                // void can't be boxed
                break;
            case Type.BOOLEAN:
                visitMethodInsn(Opcodes.INVOKESTATIC,
                        ASMUtils.TYPE_OBJECT_BOOLEAN.getInternalName(),
                        "valueOf",
                        "(Z)Ljava/lang/Boolean;",
                        false);
                break;
            case Type.CHAR:
                visitMethodInsn(Opcodes.INVOKESTATIC,
                        ASMUtils.TYPE_OBJECT_CHARACTER.getInternalName(),
                        "valueOf",
                        "(C)Ljava/lang/Character;",
                        false);
                break;
            case Type.BYTE:
                visitMethodInsn(Opcodes.INVOKESTATIC,
                        ASMUtils.TYPE_OBJECT_BYTE.getInternalName(),
                        "valueOf",
                        "(B)Ljava/lang/Byte;",
                        false);
                break;
            case Type.SHORT:
                visitMethodInsn(Opcodes.INVOKESTATIC,
                        ASMUtils.TYPE_OBJECT_SHORT.getInternalName(),
                        "valueOf",
                        "(S)Ljava/lang/Short;",
                        false);
                break;
            case Type.INT:
                visitMethodInsn(Opcodes.INVOKESTATIC,
                        ASMUtils.TYPE_OBJECT_INTEGER.getInternalName(),
                        "valueOf",
                        "(I)Ljava/lang/Integer;",
                        false);
                break;
            case Type.FLOAT:
                visitMethodInsn(Opcodes.INVOKESTATIC,
                        ASMUtils.TYPE_OBJECT_FLOAT.getInternalName(),
                        "valueOf",
                        "(F)Ljava/lang/Float;",
                        false);
                break;
            case Type.LONG:
                visitMethodInsn(Opcodes.INVOKESTATIC,
                        ASMUtils.TYPE_OBJECT_LONG.getInternalName(),
                        "valueOf",
                        "(J)Ljava/lang/Long;",
                        false);
                break;
            case Type.DOUBLE:
                visitMethodInsn(Opcodes.INVOKESTATIC,
                        ASMUtils.TYPE_OBJECT_DOUBLE.getInternalName(),
                        "valueOf",
                        "(D)Ljava/lang/Double;",
                        false);
                break;
        }
    }

    /**
     * Expects a wrapper type, not a primitive: when the type equals one of the eight wrappers it
     * calls that wrapper's value method, such as Integer.intValue. Any other type, including
     * primitive types, emits nothing. No checkcast is emitted, so the stack top must already be of
     * that wrapper type.
     */
    public final void unboxIfPrimitiveType(@NotNull Type type) {
        if (type.equals(ASMUtils.TYPE_OBJECT_CHARACTER)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_CHARACTER, SuperJavaCommons.METHOD_CHARACTER_CHAR_VALUE);
            return;
        }
        if (type.equals(ASMUtils.TYPE_OBJECT_BOOLEAN)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_BOOLEAN, SuperJavaCommons.METHOD_BOOLEAN_BOOLEAN_VALUE);
            return;
        }
        if (type.equals(ASMUtils.TYPE_OBJECT_BYTE)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_BYTE, SuperJavaCommons.METHOD_BYTE_BYTE_VALUE);
            return;
        }
        if (type.equals(ASMUtils.TYPE_OBJECT_SHORT)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_SHORT, SuperJavaCommons.METHOD_SHORT_SHORT_VALUE);
            return;
        }
        if (type.equals(ASMUtils.TYPE_OBJECT_INTEGER)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_INTEGER, SuperJavaCommons.METHOD_INTEGER_INT_VALUE);
            return;
        }
        if (type.equals(ASMUtils.TYPE_OBJECT_FLOAT)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_FLOAT, SuperJavaCommons.METHOD_FLOAT_FLOAT_VALUE);
            return;
        }
        if (type.equals(ASMUtils.TYPE_OBJECT_LONG)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_LONG, SuperJavaCommons.METHOD_LONG_LONG_VALUE);
            return;
        }
        if (type.equals(ASMUtils.TYPE_OBJECT_DOUBLE)) {
            invokeVirtual(ASMUtils.TYPE_OBJECT_DOUBLE, SuperJavaCommons.METHOD_DOUBLE_DOUBLE_VALUE);
        }
    }

    /**
     * Emits a bare RETURN whatever the descriptor says, so it is only valid in void methods.
     */
    public final void returnVoid() {
        visitInsn(Opcodes.RETURN);
    }

    /**
     * Pushes int 1 and relies on returnValue choosing IRETURN from the descriptor's return type;
     * this only yields true when the method returns boolean or another int-like type.
     */
    public final void returnTrue() {
        push(1);
        returnValue();
    }

    public final void returnFalse() {
        push(0);
        returnValue();
    }

    public final void pushNull() {
        visitInsn(Opcodes.ACONST_NULL);
    }

    /**
     * Emits ARETURN unconditionally; an object reference must be on the stack.
     */
    public final void returnObject() {
        visitInsn(Opcodes.ARETURN);
    }

    /**
     * IFEQ pops an int and jumps when it is zero, which is false for a boolean.
     */
    public final void createIfFalse(@NotNull Label label) {
        visitJumpInsn(Opcodes.IFEQ, label);
    }

    /**
     * IFNE pops an int and jumps when it is nonzero, so any value other than zero counts as true.
     */
    public final void createIfTrue(@NotNull Label label) {
        visitJumpInsn(Opcodes.IFNE, label);
    }

    /**
     * Pushes the length, then GeneratorAdapter emits NEWARRAY for primitive element types or
     * ANEWARRAY otherwise; for example, INT_TYPE with count 3 builds an int[3].
     */
    public final void newArray(@NotNull Type type, int count) {
        this.push(count);
        this.newArray(type);
    }

    /**
     * Builds a method reference as a single invokedynamic: methodDescriptor is the call-site type,
     * taking the captured values and producing the interface, while refType and refMethod with
     * methodRefOpcode form the target handle.
     */
    public final void callMethodReference(@NotNull Method samMethod,
                                          @NotNull Type methodRefOwnerType,
                                          @NotNull Type methodDescriptor,
                                          int methodRefOpcode,
                                          @NotNull Type refType,
                                          boolean methodRefIsInterface,
                                          @NotNull Method refMethod) {
        // H_GETFIELD is 1 and H_INVOKEINTERFACE is 9, so this range covers exactly the nine handle
        // kinds; any other value fails before anything is emitted.
        if (!(methodRefOpcode >= Opcodes.H_GETFIELD && methodRefOpcode <= Opcodes.H_INVOKEINTERFACE)) {
            throw new IllegalArgumentException("Method reference opcode must be in range [1, 9].");
        }

        Handle bootStrap = new Handle(
                Opcodes.H_INVOKESTATIC,
                SuperJavaCommons.TYPE_LAMBDA_METAFACTORY.getInternalName(),
                SuperJavaCommons.METHOD_LAMBDA_METAFACTORY_METAFACTORY.getName(),
                SuperJavaCommons.METHOD_LAMBDA_METAFACTORY_METAFACTORY.getDescriptor(),
                false);

        Handle methodRef = new Handle(
                methodRefOpcode,
                refType.getInternalName(),
                refMethod.getName(),
                refMethod.getDescriptor(),
                methodRefIsInterface);

        // Bootstrap arguments follow metafactory order: the interface method's type from
        // samMethod, the implementation handle, then methodRefOwnerType as the instantiated method
        // type.
        visitInvokeDynamicInsn(
                samMethod.getName(),
                methodDescriptor.getDescriptor(),
                bootStrap,
                Type.getType(samMethod.getDescriptor()), methodRef, methodRefOwnerType);
    }

    public final void callLambda(
            @NotNull ExtendedMethod methodToImplement,
            @NotNull Type methodDescriptor,
            @NotNull Type runtimeDescriptor,
            boolean isStatic,
            @NotNull LambdaBodyGenerator bodyGenerator,
            @NotNull String ... bodyArgumentNames
    ) throws FatalErrorException {
        // Passes methodDescriptor twice, so the lambda body's own descriptor also serves as the
        // instantiated method type given to the metafactory.
        callLambda(
                methodToImplement,
                methodDescriptor,
                methodDescriptor,
                runtimeDescriptor,
                isStatic,
                bodyGenerator,
                bodyArgumentNames);
    }

    public final void callLambda(
            @NotNull ExtendedMethod methodToImplement,
            @NotNull Type methodDescriptor,
            @NotNull Type methodErased,
            @NotNull Type runtimeDescriptor,
            boolean isStatic,
            @NotNull LambdaBodyGenerator bodyGenerator,
            @NotNull String ... bodyArgumentNames
    ) throws FatalErrorException {
        // Create the lambda method
        NewMethod lambdaMethod = lambdaMethodCreator.createMethodForLambdaBody(
                this.getName(),
                methodDescriptor.getReturnType(),
                methodDescriptor.getArgumentTypes(),
                bodyArgumentNames,
                methodToImplement.getExceptionTypes(),
                isStatic);

        // The body must be fully written and the method ended before the handle below reads its
        // name and descriptor; a FatalErrorException from the generator leaves callLambda before
        // any invokedynamic is emitted.
        bodyGenerator.fill(lambdaMethod);
        lambdaMethod.endMethod();

        // Define the bootstrap handle for the lambda metafactory
        Handle bootStrap = new Handle(
                Opcodes.H_INVOKESTATIC,
                SuperJavaCommons.TYPE_LAMBDA_METAFACTORY.getInternalName(),
                SuperJavaCommons.METHOD_LAMBDA_METAFACTORY_METAFACTORY.getName(),
                SuperJavaCommons.METHOD_LAMBDA_METAFACTORY_METAFACTORY.getDescriptor(),
                false);

        // Compares the target major version with that of Java 15 class files, which is 59; a
        // target of 61 gives H_INVOKEVIRTUAL, while a target of 52 gives H_INVOKESPECIAL.
        int classFileMajorVersion = SuperJavaContext.getInstance().getTargetClassFileMajorVersion();
        int targetMajorVersion = ASMUtils.getMajorVersionFromClassFileVersion(Opcodes.V15);

        // Define the target lambda body handle
        // Note: non-static bodies use invokevirtual from Java 15 class files on, invokespecial before
        Handle handle = new Handle(
                isStatic ? Opcodes.H_INVOKESTATIC
                        : (classFileMajorVersion >= targetMajorVersion ? Opcodes.H_INVOKEVIRTUAL : Opcodes.H_INVOKESPECIAL),
                ownerType.getInternalName(),
                lambdaMethod.getAsmMethod().getName(),
                lambdaMethod.getAsmMethod().getDescriptor(),
                false);

        // runtimeDescriptor describes the captured values on the stack and returns the interface
        // type; for a non-static body the metafactory treats its first captured argument as the
        // receiver, so that value must be on the stack with the others.
        visitInvokeDynamicInsn(
                methodToImplement.getName(),
                runtimeDescriptor.getDescriptor(),
                bootStrap,
                Type.getType(methodToImplement.getDescriptor()), handle, methodErased);
    }

    /**
     * Callback that callLambda hands the freshly created NewMethod so the caller can emit the
     * lambda body into it; callLambda ends the method afterwards, so the implementation must not
     * end it itself.
     */
    @FunctionalInterface
    public interface LambdaBodyGenerator {
        void fill(@NotNull NewMethod lambdaMethod) throws FatalErrorException;
    }
}
