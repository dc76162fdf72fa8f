/*
 * Wraps one parsed class node together with its loader and lazily computed data. The SuperJava
 * class state and the field initializer map come from suppliers called on first use. The type,
 * type node and module node are derived or loaded on first request and cached. Inheritance queries
 * go through InheritanceUtil, and diagnostics are raised through DefaultContext with the class's
 * fully qualified name as location. These members read the private classNode field directly, so a
 * subclass that overrides getClassNode still gets them for the original node.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.SuperJavaClassState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * @see ClassFileToValidate
 */
public class DefaultClassFileToValidate extends DefaultContext implements ClassFileToValidate
{

    private final ClassNode classNode;
    private @Nullable("Lazy by getType()") Type type;
    private @Nullable TypeNode<?> typeNode;
    /**
     * Separate flags mark the loads as done, so the loader is asked at most once for each node.
     */
    private boolean typeNodeLoaded = false;
    private @Nullable ModuleNode<?> moduleNode;
    private boolean moduleNodeLoaded = false;
    private @Nullable("Lazy by getSuperJavaClassState()") SuperJavaClassState superJavaClassState;
    private final Supplier<SuperJavaClassState> superJavaClassStateSupplier;
    private @Nullable("Lazy by getFieldsInitializer()") LinkedHashMap<FieldNode, List<AbstractInsnNode>> fieldsInitializer;
    /**
     * Name-keyed view of fieldsInitializer, built on the first lookup by name.
     */
    private @Nullable("Lazy by fieldsInitializerByFieldName()") LinkedHashMap<String, List<AbstractInsnNode>> fieldsInitializerByName;
    private final Supplier<LinkedHashMap<FieldNode, List<AbstractInsnNode>>> fieldsInitializerSupplier;

    DefaultClassFileToValidate(
        @NotNull ClassNode classNode, @NotNull FileLoader loader,
        @NotNull Supplier<SuperJavaClassState> superJavaClassStateSupplier,
        @NotNull Supplier<LinkedHashMap<FieldNode, List<AbstractInsnNode>>> fieldsInitializerSupplier,
        boolean isIncremental)
    {
        super(loader, isIncremental);
        this.classNode = classNode;
        this.superJavaClassStateSupplier = superJavaClassStateSupplier;
        this.fieldsInitializerSupplier = fieldsInitializerSupplier;
    }

    @Override
    @NotNull
    public SuperJavaClassState getSuperJavaClassState()
    {
        if (this.superJavaClassState == null)
            this.superJavaClassState = this.superJavaClassStateSupplier.get();

        return this.superJavaClassState;
    }

    @Override
    @NotNull
    public LinkedHashMap<FieldNode, List<AbstractInsnNode>> getFieldsInitializer()
    {
        if (this.fieldsInitializer == null)
            this.fieldsInitializer = this.fieldsInitializerSupplier.get();

        return this.fieldsInitializer;
    }

    @Override
    @NotNull
    public Optional<List<AbstractInsnNode>> getFieldsInitializer(@NotNull String name)
    {
        // Sequential collection into a LinkedHashMap keeps the field order; the no-op combiner is
        // only needed for parallel streams. If two fields share a name, the later field's
        // instructions win.
        if (this.fieldsInitializerByName == null)
            this.fieldsInitializerByName = this.getFieldsInitializer().entrySet().stream()
                .collect(LinkedHashMap::new,
                    (m, e) -> m.put(e.getKey().name, e.getValue()),
                    (m1, m2) -> {});

        // Empty when no field of that name has an initializer entry.
        return Optional.ofNullable(this.fieldsInitializerByName.get(name));
    }

    @Override
    @NotNull
    public ClassNode getClassNode()
    {
        return this.classNode;
    }

    @Override
    @NotNull
    public ClassNode getSuperClassNode()
    {
        // Goes through getSuperName so a subclass can supply another super name. The
        // slash-separated internal name is converted to a fully qualified one before loading.
        String superName = getSuperName();
        if (superName == null || superName.isEmpty())
            throw new IllegalStateException("class has no valid super class");

        return getFileLoader().getClass(ASMUtils.toFullyQualifiedName(superName));
    }

    @Nullable
    String getSuperName()
    {
        return this.classNode.superName;
    }

    @Override
    @NotNull
    public TypeNode<?> getTypeNode()
    {
        // Decided by the module access flag of the class node.
        if (ASMUtils.isModuleDescriptor(this.classNode.access))
            throw new IllegalStateException(String.format("Class file '%s' is a module descriptor. This method can only be called for class files that are not representing a module descriptor.", this.classNode.name));

        if (!this.typeNodeLoaded)
        {
            this.typeNode = this.getFileLoader().getTypeNode(this.classNode.name);
            this.typeNodeLoaded = true;
        }

        assert this.typeNode != null;
        return this.typeNode;
    }

    @Override
    @NotNull
    public ModuleNode getModuleNode()
    {
        if (!ASMUtils.isModuleDescriptor(this.classNode.access))
            throw new IllegalStateException(String.format("Class file '%s' is not module descriptor. This method can only be called for class files that are representing a module descriptor.", ASMUtils.toFullyQualifiedName(classNode)));

        if (!this.moduleNodeLoaded)
        {
            // Looked up by the module attribute's name, not by the class name.
            this.moduleNode = this.getFileLoader().getModuleNode(this.classNode.module.name);
            this.moduleNodeLoaded = true;
        }

        assert this.moduleNode != null;
        return this.moduleNode;
    }

    @Override
    @NotNull
    public Type getType()
    {
        if (this.type == null)
            this.type = Type.getObjectType(classNode.name);

        return this.type;
    }

    /**
     * Takes the simple name after the last slash; for com/x/package-info that is package-info, so
     * the result is false. A name without a slash is compared whole, since lastIndexOf gives -1.
     */
    @Override
    public boolean isType()
    {
        // Module descriptors and the package-info of any package do not count as types.
        if (isModuleDescriptor())
            return false;
        else if (this.classNode.name.substring(this.classNode.name.lastIndexOf('/') + 1).equals("package-info"))
            return false;
        else
            return true;
    }

    @Override
    public boolean isModuleDescriptor()
    {
        // Matches only the exact internal name module-info.
        return this.classNode.name.equals("module-info");
    }

    @Override
    @NotNull
    public FieldNode getField(@NotNull String name)
    {
        return ASMUtils.getField(this.classNode, name);
    }

    @Override
    public boolean isInstanceOf(@NotNull String typeName)
    {
        // Both checks start from this class node and give InheritanceUtil this file as context.
        return InheritanceUtil.getInstance(this).isInstanceOf(this.classNode, typeName);
    }

    @Override
    public boolean isSubtypeOf(@NotNull String typeName)
    {
        return InheritanceUtil.getInstance(this).isSubtypeOf(this.classNode, typeName);
    }

    @Override
    @NotNull
    public FatalErrorException raiseFatalErrorOnCurrentClass(@NotNull String message, @Nullable String details)
    {
        // Returns the exception for the caller to throw; the location is this class's fully
        // qualified name.
        return super.raiseFatalErrorDiagnostic(message, ASMUtils.toFullyQualifiedName(this.classNode), details);
    }

    @Override
    public void raiseDiagnosticOnCurrentClass(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable String details)
    {
        super.raiseDiagnostic(kind, message, ASMUtils.toFullyQualifiedName(this.classNode), details);
    }
}
