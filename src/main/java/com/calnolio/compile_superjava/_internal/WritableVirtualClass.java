/*
 * Represents a class whose bytes can be changed and written back to disk. The constructor
 * serializes the node once into a writer that computes frames and maxes, then picks the state and
 * the modifier according to the modified flag. The modifier records changes, and writeNeeded
 * reports whether any were made. write may run only when writeNeeded is true. It flushes
 * attributes, applies the state's class visitors, takes the bytes, checks and verifies them, and
 * then writes them under the resolved path. The thread's context class loader is swapped for the
 * duration of write and restored in a finally block.
 */
package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.ImprovedClassWriter;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.ModifiableSuperJavaClassState;
import com.calnolio.compile_superjava.trace.SuperJavaTracer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.Textifier;

final class WritableVirtualClass extends AbstractVirtualClass implements WritableVirtualFile {
    private static final Logger LOGGER = LogManager.getLogger(WritableVirtualClass.class);

    private final DefaultClassModifier modifier;
    private final Path path;
    /**
     * Fixed at construction and returned by getState in place of the superclass's lazily built
     * state.
     */
    private final DefaultSuperJavaClassState classState;
    private final ClassLoader classLoader;

    WritableVirtualClass(@NotNull ClassNode node,
                         @NotNull Path basePath,
                         boolean modified,
                         @NotNull ClassLoader classLoader,
                         boolean modifiedFile,
                         boolean modifiedPackage,
                         @Nullable String classPathOverride) {
        super(node);
        this.classLoader = classLoader;
        final String className = getNode().name;
        // The internal name com/a/B resolves to basePath/com/a/B.class, unless a class path
        // override gives the path below basePath.
        this.path = basePath.resolve(classPathOverride != null ? classPathOverride : className + ".class");
        // The whole class is written into this writer at construction, before any modification is
        // made.
        final ImprovedClassWriter writer = new ImprovedClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        getNode().accept(writer);
        this.classState = modified
                ? DefaultSuperJavaClassState.createFromName(className, modifiedFile, modifiedPackage)
                : DefaultSuperJavaClassState.createFromNode(getNode(), modifiedFile, modifiedPackage);
        this.modifier = modified ?
                DefaultClassModifier.createModified(writer, className, getNode().signature, this.classState)
                : DefaultClassModifier.createUnmodified(writer, className, getNode().signature, this.classState);
    }

    @NotNull
    ClassModifier getModifier() {
        return this.modifier;
    }

    @Override
    @NotNull
    ModifiableSuperJavaClassState getState() {
        return this.classState;
    }

    @Override
    @NotNull
    public Path getPath() {
        return this.path;
    }

    @Override
    public boolean writeNeeded() {
        return this.modifier.isModified();
    }

    @Override
    public void write(@NotNull SuperJavaTracer tracer) throws SuperJavaExecutorException {
        // Active only with assertions enabled; callers are expected to check writeNeeded first.
        assert this.modifier.isModified();

        // Saved so the finally block restores it even when a step throws.
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.classLoader);

            this.modifier.flushAttributes();

            {
                final long startTime = System.nanoTime();
                tracer.writeModifiedFileApplySuperJavaAnnotationsStart(this.path, startTime);
                LOGGER.debug("Apply SuperJava annotations to class '{}'.", ASMUtils.toFullyQualifiedName(getNode()));
                this.modifier.accept(this.classState::createClassVisitor);
                tracer.writeModifiedFileApplySuperJavaAnnotationsEnd(this.path, startTime);
            }

            // Taken after the visitor pass, so the bytes that are verified and written include its
            // changes.
            final byte[] classBytes = this.modifier.toByteArray();
            {
                final long startTime = System.nanoTime();
                tracer.writeModifiedFileVerifyClassStart(this.path, startTime);
                LOGGER.debug("Verify class '{}'.", ASMUtils.toFullyQualifiedName(getNode()));
                // Both checks run before the disk write, so if either throws, nothing is written.
                // Only IOException is wrapped below; any other exception passes out unchanged.
                this.modifier.ensureValidState();
                ASMUtils.verifyClassFile(classBytes, Textifier::new);
                tracer.writeModifiedFileVerifyClassEnd(this.path, startTime);
            }

            {
                final long startTime = System.nanoTime();
                tracer.writeModifiedFileDiskWriteStart(this.path, startTime);
                LOGGER.debug("Write modified class file to '{}'.", this.path.toString());
                // getParent is null for a single-name relative path, and then no directory is
                // created.
                if (this.path.getParent() != null) {
                    Files.createDirectories(this.path.getParent());
                }

                // With no options given, Files.write creates the file or truncates an existing
                // one.
                Files.write(this.path, classBytes);
                tracer.writeModifiedFileDiskWriteEnd(this.path, startTime);
            }
        } catch (IOException e) {
            throw new SuperJavaExecutorException(
                    String.format("Failed to write class file to '%s'.", this.path.toString()), e);
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }
}
