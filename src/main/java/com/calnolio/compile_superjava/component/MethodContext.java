package com.calnolio.compile_superjava.component;

import com.calnolio.compile_ast.node.TypeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Helper-interface that collects the needed information of a method (such as the method itself) to allow
 * stuff like data-flow validation.
 */
public interface MethodContext extends Context {

    /**
     * Returns the asm method node of the method
     * @return asm representation of the method
     */
    @NotNull
    MethodNode getAsmMethodNode();

    /**
     * Returns the super java method node of the method
     * @return superjava representation of the method
     */
    @NotNull
    com.calnolio.compile_ast.node.MethodNode getMethodNode();

    /**
     * Returns the frames of the method
     * @return the frames
     * @throws FatalErrorException when an frame can't be generated.
     */
    @NotNull
    Frame<BasicValue>[] getFrames() throws FatalErrorException;

    /**
     * Return the owner class of the method
     * @return the asm representation of the method's owner class
     */
    @NotNull
    ClassNode getOwnerClassNode();

    /**
     * Return information of the owner class of the method
     * @return the super java class state of the method's owner class
     */
    @NotNull
    SuperJavaClassState getOwnerSuperJavaClassState();

    /**
     * Return the type node of the owner class of the method
     * @return the type node of the method's owner class
     */
    @NotNull
    TypeNode<?> getOwnerTypeNode();

    /**
     * Raise a fatal error of the method's owner class
     * @param message the error message that came up
     * @param errorOffsetInfo an instruction that marks the error, else null
     * @return the fatal error exception that may be thrown
     */
    @NotNull
    FatalErrorException raiseFatalErrorOnOwnerClass(@NotNull String message, @Nullable String errorOffsetInfo);

    /**
     * Raise a diagnostic of the method's owner class
     * @param kind the kind of the diagnostic
     * @param message the message of the diagnostic
     * @param errorOffsetInfo an instruction that marks where the diagnostic originated, else null
     */
    void raiseDiagnosticOnOwnerClass(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable String errorOffsetInfo);

}
