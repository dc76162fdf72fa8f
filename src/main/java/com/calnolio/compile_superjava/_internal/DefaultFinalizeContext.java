package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.FileCreator;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.FinalizeContext;

import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of {@link FinalizeContext}.
 */
public final class DefaultFinalizeContext extends DefaultContext implements FinalizeContext {

    private final @NotNull Function<String, ClassModifier> classModifierFunction;
    private final @NotNull Predicate<String> moduleDescriptorTest;
    private final @NotNull Function<String, ClassModifier> moduleDescriptorModifierFunction;
    private final @NotNull FileCreator fileCreator;

    /**
     * Package-private constructor.
     *
     * @param loader A <code>FileLoader</code> object for the current artifact.
     * @param fileCreator The <code>FileCreator</code> returned by {@link #getFileCreator()}.
     * @param classModifierFunction A function accessing a <code>ClassModifier</code> object for a given class.
     * @param moduleDescriptorTest A function stating if a certain module descriptor can be modified.
     * @param moduleDescriptorModifierFunction A function accessing a <code>ClassModifier</code> object for a given module.
     * @param incremental Passed on to {@link DefaultContext}.
     */
    DefaultFinalizeContext(
            @NotNull FileLoader loader,
            @NotNull FileCreator fileCreator,
            @NotNull Function<String, ClassModifier> classModifierFunction,
            @NotNull Predicate<String> moduleDescriptorTest,
            @NotNull Function<String, ClassModifier> moduleDescriptorModifierFunction,
            boolean incremental) {
        super(loader, incremental);
        this.fileCreator = fileCreator;
        this.classModifierFunction = classModifierFunction;
        this.moduleDescriptorTest = moduleDescriptorTest;
        this.moduleDescriptorModifierFunction = moduleDescriptorModifierFunction;
    }

    @Override
    public @NotNull ClassModifier modifyClass(@NotNull String className) {
        // This class keeps no cache. Every call goes through the supplied function, so whether one
        // class gets the same modifier twice depends on that function.
        return classModifierFunction.apply(className);
    }

    @Override
    public boolean isModuleDescriptorModifiable(@NotNull String moduleName) {
        // Nothing here checks this test before modifyModuleDescriptor runs, so callers decide
        // whether to ask first.
        return moduleDescriptorTest.test(moduleName);
    }

    @Override
    public @NotNull ClassModifier modifyModuleDescriptor(@NotNull String moduleName) {
        // This is applied directly, whatever isModuleDescriptorModifiable would answer for the
        // same module name.
        return moduleDescriptorModifierFunction.apply(moduleName);
    }

    @Override
    public @NotNull FileCreator getFileCreator() {
        // The same instance given to the constructor is returned on every call.
        return fileCreator;
    }

}
