package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.MethodContext;
import com.calnolio.compile_superjava.component.SuperJavaClassState;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Default implementation of {@link MethodContext}.
 */
public final class DefaultMethodContext extends DefaultContext implements MethodContext {

    private final @NotNull MethodNode asmMethodNode;
    private final @NotNull ClassNode ownerClassNode;
    /**
     * The four nullable fields are lazy caches where null means not yet computed. Each is filled
     * at most once per context and then reused.
     */
    private @Nullable SuperJavaClassState ownerSuperJavaClassState;
    private @Nullable TypeNode<?> ownerTypeNode;
    /**
     * The analysis runs once and its array is handed out on every later call, so all callers share
     * one array.
     */
    private @Nullable Frame<BasicValue>[] frames;
    private @Nullable com.calnolio.compile_ast.node.MethodNode methodNode;

    /**
     * Package-private constructor.
     *
     * @param asmMethodNode The method this context is for.
     * @param ownerClassNode The class node of the class the method must be part of.
     * @param ownerSuperJavaClassState The <code>SuperJavaClassState</code> for the <code>asmMethodNode</code>.
     *                                 If <code>null</code>, it is lazy computed.
     * @param loader The <code>FileLoader</code> for this method ownerClassNode
     * @param incremental Passed on to {@link DefaultContext}.
     */
    DefaultMethodContext(
            @NotNull MethodNode asmMethodNode,
            @NotNull ClassNode ownerClassNode,
            @Nullable("If it should be lazy computed") SuperJavaClassState ownerSuperJavaClassState,
            @NotNull FileLoader loader,
            boolean incremental) {
        super(loader, incremental);
        this.asmMethodNode = asmMethodNode;
        this.ownerClassNode = ownerClassNode;
        this.ownerSuperJavaClassState = ownerSuperJavaClassState;
    }

    @Override
    public @NotNull MethodNode getAsmMethodNode() {
        return asmMethodNode;
    }

    @Override
    public @NotNull com.calnolio.compile_ast.node.MethodNode getMethodNode() {
        ensureMethodNode();
        // ensureMethodNode either sets the field or throws IllegalStateException, so this only
        // fires if that contract changes.
        assert methodNode != null;
        return methodNode;
    }

    @Override
    public @NotNull Frame<BasicValue>[] getFrames() throws FatalErrorException {
        // If the analysis fails, frames stays null, so the next call runs it again and fails the
        // same way.
        computeFrames();
        assert frames != null;
        return frames;
    }

    @Override
    public @NotNull ClassNode getOwnerClassNode() {
        return ownerClassNode;
    }

    @Override
    public @NotNull SuperJavaClassState getOwnerSuperJavaClassState() {
        if (ownerSuperJavaClassState == null) {
            // The state is looked up by the owner's internal name only when none was passed to the
            // constructor, and then kept.
            ownerSuperJavaClassState = getFileLoader().getSuperJavaClassState(ownerClassNode.name);
        }
        return ownerSuperJavaClassState;
    }

    @Override
    public @NotNull TypeNode<?> getOwnerTypeNode() {
        ensureOwnerTypeNode();
        assert ownerTypeNode != null;
        return ownerTypeNode;
    }

    /**
     * Equality uses only the ASM method and owner nodes, not the loader, incremental flag or cached
     * values. ASM tree nodes keep identity equality, so two contexts are equal only when they wrap
     * the very same node objects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DefaultMethodContext context = (DefaultMethodContext) o;
        // Method equality
        if (!asmMethodNode.equals(context.asmMethodNode)) return false;

        // Owner class equality
        return ownerClassNode.equals(context.ownerClassNode);
    }

    @Override
    public int hashCode() {
        // This must use the same two fields as equals.
        return Objects.hash(asmMethodNode, ownerClassNode);
    }

    @Override
    public String toString() {
        return ASMUtils.toDisplayableString(ownerClassNode, asmMethodNode);
    }

    @Override
    public @NotNull FatalErrorException raiseFatalErrorOnOwnerClass(
            @NotNull String message,
            @Nullable String detail
    ) {
        return raiseFatalErrorDiagnostic(message, ASMUtils.toFullyQualifiedName(ownerClassNode), detail);
    }

    @Override
    public void raiseDiagnosticOnOwnerClass(@NotNull Diagnostic.Kind kind,
                                            @NotNull String message,
                                            @Nullable String detail) {
        raiseDiagnostic(kind, message, ASMUtils.toFullyQualifiedName(ownerClassNode), detail);
    }

    /**
     * Makes sure that <code>methodNode</code> field is not null (if it can be initialized).
     *
     * @throws IllegalStateException If the method could not be found inside <code>ownerTypeNode</code>.
     */
    private void ensureMethodNode() {
        if (methodNode != null)
            return;

        // The owner type node has to be loaded first because the search runs over its methods.
        ensureOwnerTypeNode();
        assert ownerTypeNode != null;

        for (com.calnolio.compile_ast.node.MethodNode method : ownerTypeNode.getMethods()) {
            // The descriptor is compared as well as the name because overloads share a name. For
            // example, run with ()V and run with (I)V are different methods.
            if (method.info().name.equals(asmMethodNode.name)
                    && method.info().descriptor.equals(asmMethodNode.desc)) {
                methodNode = method;
                return;
            }
        }

        // This is unchecked and does not go through the diagnostic path, so getMethodNode declares
        // no checked exception.
        throw new IllegalStateException(String.format("Can't find method '%s' of class '%s' in corresponding " +
                "in type node.", ASMUtils.toDisplayableString(asmMethodNode), ASMUtils.toFullyQualifiedName(ownerClassNode)));
    }

    /**
     * Makes sure that <code>ownerTypeNode</code> field is not null (if it can be initialized).
     */
    private void ensureOwnerTypeNode() {
        if (ownerTypeNode == null) {
            // The type node is loaded once per context by the owner's internal name.
            ownerTypeNode = getFileLoader().getTypeNode(ownerClassNode.name);
        }
    }

    /**
     * Makes sure that <code>frames</code> field is not null (if it can be initialized).
     *
     * @throws FatalErrorException If the frames could not be computed.
     */
    private void computeFrames() throws FatalErrorException {
        if (frames != null)
            return;

        try {
            frames = ASMUtils.getFrames(asmMethodNode, ownerClassNode.name);
        } catch (AnalyzerException e) {
            // raiseFatalErrorOnOwnerClass returns the exception rather than throwing it, so it is
            // thrown here. The diagnostic is reported on the owner class with no detail.
            throw raiseFatalErrorOnOwnerClass(String.format("Failed to analzes frames of method '%s': %s",
                    ASMUtils.toDisplayableString(asmMethodNode), e.getMessage()), null);
        }
    }
}
