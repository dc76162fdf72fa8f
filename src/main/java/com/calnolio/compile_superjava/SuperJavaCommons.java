/*
 * Shared constants for bytecode generation with ASM: dotted names of SuperJava's own types in
 * com.calnolio.base.superjava, ASM Type objects for those and for JDK classes, and ASM Method
 * name-and-descriptor pairs for JDK methods. Each Method constant is resolved reflectively in its
 * own static block during class initialization, the blocks running in source order; a failed
 * lookup becomes an IllegalStateException, which makes class initialization fail.
 */
package com.calnolio.compile_superjava;

import com.calnolio.compile_asm.ASMUtils;

import java.io.IOException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Objects;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public final class SuperJavaCommons {

    /**
     * Private so the class is never instantiated; it only holds static constants.
     */
    private SuperJavaCommons() {
    }

    /**
     * Dotted names; the TYPE_ constants below derive their ASM types from them.
     */
    public static final String GENERATED_BY_SUPER_JAVA_CLASS_NAME =
            "com.calnolio.base.superjava.GeneratedBySuperJava";
    public static final String ENHANCEDE_BY_SUPER_JAVA_CLASS_NAME =
            "com.calnolio.base.superjava.EnhancedBySuperJava";
    public static final String NO_SUPER_JAVA_CLASS_NAME =
            "com.calnolio.base.superjava.NoSuperJava";
    public static final String OPEN_CLASS_NAME =
            "com.calnolio.base.superjava.Open";

    /**
     * Class.getName gives dotted names such as "java.lang.String".
     */
    public static final String CLASS_CLASS_NAME = Class.class.getName();
    public static final String OBJECT_CLASS_NAME = Object.class.getName();
    public static final String STRING_CLASS_NAME = String.class.getName();

    private static final Type TYPE_VOID = ASMUtils.TYPE_VOID;
    /**
     * ASMUtils.toAsmDescriptor turns the dotted name into a descriptor string that Type.getType
     * then parses.
     */
    public static final Type TYPE_GENERATED_BY_SUPER_JAVA = Type.getType(
            ASMUtils.toAsmDescriptor(GENERATED_BY_SUPER_JAVA_CLASS_NAME)
    );
    public static final Type TYPE_ENHANCED_BY_SUPER_JAVA = Type.getType(
            ASMUtils.toAsmDescriptor(ENHANCEDE_BY_SUPER_JAVA_CLASS_NAME)
    );
    public static final Type TYPE_NO_SUPER_JAVA = Type.getType(
            ASMUtils.toAsmDescriptor(NO_SUPER_JAVA_CLASS_NAME)
    );
    public static final Type TYPE_OPEN = Type.getType(
            ASMUtils.toAsmDescriptor(OPEN_CLASS_NAME)
    );

    /**
     * Built from loaded classes, so no name conversion is needed.
     */
    public static final Type TYPE_OBJECT = Type.getType(Object.class);
    public static final Type TYPE_OBJECTS = Type.getType(Objects.class);
    public static final Type TYPE_ARRAYS = Type.getType(Arrays.class);
    public static final Type TYPE_OVERRIDE = Type.getType(Override.class);
    /**
     * The same type as Type.VOID_TYPE, descriptor "V".
     */
    public static final Type TYPE_PRIMITIVE_VOID = Type.getType(void.class);
    public static final Type TYPE_LAMBDA_METAFACTORY = Type.getType(LambdaMetafactory.class);
    public static final Type TYPE_IO_EXCEPTION = Type.getType(IOException.class);

    /**
     * Assigned in the static block that follows; a static final field must be set exactly once
     * there.
     */
    public static final Method METHOD_OBJECTS_EQUALS;

    static {
        try {
            // Method.getMethod copies the reflected method's name and descriptor, here "equals"
            // with "(Ljava/lang/Object;Ljava/lang/Object;)Z".
            METHOD_OBJECTS_EQUALS = Method.getMethod(Objects.class.getMethod("equals", Object.class, Object.class));
        } catch (NoSuchMethodException e) {
            // Reachable only if the running JDK lacked the method; wrapping it lets a checked
            // exception leave a static initializer.
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_OBJECTS_HASH;

    static {
        try {
            // hash is varargs, so its parameter is looked up as Object[]; descriptor
            // "([Ljava/lang/Object;)I".
            METHOD_OBJECTS_HASH = Method.getMethod(Objects.class.getMethod("hash", Object[].class));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_ARRAYS_EQUALS_OBJECT;

    static {
        try {
            // The Object[] parameter types pick the reference-array overload among the many
            // Arrays.equals variants; descriptor "([Ljava/lang/Object;[Ljava/lang/Object;)Z".
            METHOD_ARRAYS_EQUALS_OBJECT = Method.getMethod(Arrays.class.getMethod("equals", Object[].class, Object[].class)
            );
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_ARRAYS_HASH_CODE_OBJECT;

    static {
        try {
            // Again the Object[] overload, descriptor "([Ljava/lang/Object;)I".
            METHOD_ARRAYS_HASH_CODE_OBJECT = Method.getMethod(Arrays.class.getMethod("hashCode", Object[].class));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_OBJECT_EQUALS;

    static {
        try {
            // Instance equals with descriptor "(Ljava/lang/Object;)Z"; unlike
            // METHOD_OBJECTS_EQUALS it takes one argument besides the receiver.
            METHOD_OBJECT_EQUALS = Method.getMethod(Object.class.getMethod("equals", Object.class));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_OBJECT_HASH_CODE;

    static {
        try {
            // No parameters, descriptor "()I".
            METHOD_OBJECT_HASH_CODE = Method.getMethod(Object.class.getMethod("hashCode"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_OBJECT_GET_CLASS;

    static {
        try {
            // No parameters, descriptor "()Ljava/lang/Class;".
            METHOD_OBJECT_GET_CLASS = Method.getMethod(Object.class.getMethod("getClass"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_FLOAT_COMPARE;

    static {
        try {
            // Primitive parameter classes select compare(float, float), descriptor "(FF)I".
            METHOD_FLOAT_COMPARE = Method.getMethod(
                    Float.class.getMethod("compare", float.class, float.class)
            );
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_DOUBLE_COMPARE;

    static {
        try {
            // Likewise "(DD)I" for doubles.
            METHOD_DOUBLE_COMPARE = Method.getMethod(
                    Double.class.getMethod("compare", double.class, double.class)
            );
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_LAMBDA_METAFACTORY_METAFACTORY;

    static {
        try {
            // The six parameter types match the standard lambda bootstrap method, whose descriptor
            // ends in ")Ljava/lang/invoke/CallSite;".
            METHOD_LAMBDA_METAFACTORY_METAFACTORY = Method.getMethod(
                    LambdaMetafactory.class.getMethod(
                            "metafactory", MethodHandles.Lookup.class, String.class, MethodType.class,
                            MethodType.class, MethodHandle.class, MethodType.class
                    )
            );
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_INTEGER_INT_VALUE;

    static {
        try {
            // This and the unboxing methods that follow take no arguments and return the matching
            // primitive, e.g. "()I" here, "()J" for longValue and "()Z" for booleanValue.
            METHOD_INTEGER_INT_VALUE = Method.getMethod(Integer.class.getMethod("intValue"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_LONG_LONG_VALUE;

    static {
        try {
            METHOD_LONG_LONG_VALUE = Method.getMethod(Long.class.getMethod("longValue"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_DOUBLE_DOUBLE_VALUE;

    static {
        try {
            METHOD_DOUBLE_DOUBLE_VALUE = Method.getMethod(Double.class.getMethod("doubleValue"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_FLOAT_FLOAT_VALUE;

    static {
        try {
            METHOD_FLOAT_FLOAT_VALUE = Method.getMethod(Float.class.getMethod("floatValue"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_SHORT_SHORT_VALUE;

    static {
        try {
            METHOD_SHORT_SHORT_VALUE = Method.getMethod(Short.class.getMethod("shortValue"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_BYTE_BYTE_VALUE;

    static {
        try {
            METHOD_BYTE_BYTE_VALUE = Method.getMethod(Byte.class.getMethod("byteValue"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_CHARACTER_CHAR_VALUE;

    static {
        try {
            METHOD_CHARACTER_CHAR_VALUE = Method.getMethod(Character.class.getMethod("charValue"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Method METHOD_BOOLEAN_BOOLEAN_VALUE;

    static {
        try {
            METHOD_BOOLEAN_BOOLEAN_VALUE = Method.getMethod(Boolean.class.getMethod("booleanValue"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Built directly instead of by reflection: the no-argument constructor "<init>" with
     * descriptor "()V".
     */
    public static final Method SIMPLE_CONSTRUCTOR = new Method("<init>", Type.VOID_TYPE, new Type[0]);
}
