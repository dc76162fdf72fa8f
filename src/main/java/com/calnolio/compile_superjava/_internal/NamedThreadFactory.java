/*
 * Creates threads that carry a shared name prefix and a fixed context class loader, with a handler
 * that logs any uncaught exception at fatal level.
 */
package com.calnolio.compile_superjava._internal;

import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

final class NamedThreadFactory implements ThreadFactory {
    private final String threadNamePrefix;
    private final ClassLoader contextClassLoader;

    NamedThreadFactory(@NotNull final String threadNamePrefix, @NotNull final ClassLoader classLoader) {
        this.threadNamePrefix = threadNamePrefix;
        this.contextClassLoader = classLoader;
    }

    static final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            logger.fatal(String.format("Uncaught exception occurred in thread '%s'.", t.getName()), e);
        }

        private static final Logger logger = LogManager.getLogger(UncaughtExceptionLogger.class);
    }

    @Override
    public Thread newThread(@NotNull final Runnable r) {
        final var thread = new Thread(r);
        // The thread id makes each name distinct; for example, prefix "worker" and id 42 give
        // "worker-42".
        thread.setName(this.threadNamePrefix + "-" + thread.getId());
        // This replaces the loader a new thread would otherwise inherit from the thread that
        // created it.
        thread.setContextClassLoader(this.contextClassLoader);
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        return thread;
    }
}
