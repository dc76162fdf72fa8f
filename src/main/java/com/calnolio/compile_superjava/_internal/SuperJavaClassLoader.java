package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the classes of the classes input dir and the class path, and the classes created during
 * the execution, so frame computation and verification can resolve them. Its parent is the
 * platform class loader.
 */
final class SuperJavaClassLoader extends URLClassLoader {

    private final Map<String, WritableVirtualClass> createdClasses = new ConcurrentHashMap<>();

    private SuperJavaClassLoader(@NotNull URL[] urls) {
        super("SuperJavaClassLoader", urls, ClassLoader.getPlatformClassLoader());
    }

    @NotNull
    static SuperJavaClassLoader create(@NotNull ExecutorContext context) {
        final long startTime = System.nanoTime();
        context.getTracer().createSuperJavaClassLoaderStart(startTime);
        final URL[] urls = Stream.concat(Stream.of(context.getClassesInputDir()), context.getClasspath().getEntries().stream())
                .map(SuperJavaClassLoader::toUrl)
                .toArray(URL[]::new);
        final SuperJavaClassLoader classLoader = new SuperJavaClassLoader(urls);
        context.getTracer().createSuperJavaClassLoaderEnd(startTime);
        return classLoader;
    }

    private static URL toUrl(@NotNull Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("Invalid class path entry '%s'.", path), e);
        }
    }

    /**
     * Makes a class created during the execution loadable through this class loader.
     */
    void registerClass(@NotNull WritableVirtualClass createdClass, @Nullable String classPathOverride) {
        this.createdClasses.put(ASMUtils.toFullyQualifiedName(createdClass.getNode()), createdClass);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        final WritableVirtualClass createdClass = this.createdClasses.get(name);
        if (createdClass == null) {
            return super.findClass(name);
        }
        final byte[] bytes = createdClass.getModifier().toByteArray();
        return defineClass(name, bytes, 0, bytes.length);
    }
}
