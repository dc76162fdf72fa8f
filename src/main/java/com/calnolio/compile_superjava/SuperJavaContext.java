/*
 * Holds a single shared Java language level and the class-file version derived from it. SuperJava
 * sets the level through the package-private setter, and each getter throws until that has
 * happened. The version packs the major number in the low 16 bits and the minor number in the high
 * 16 bits.
 */
package com.calnolio.compile_superjava;

import com.calnolio.compile_asm.ASMUtils;

public class SuperJavaContext {

    /**
     * INSTANCE is created on the first getInstance call, through JVM class initialization.
     */
    private static class InstanceHolder {
        private static final SuperJavaContext INSTANCE = new SuperJavaContext();
    }

    public static SuperJavaContext getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private int javaLanguageLevel;

    private int targetClassFileVersion;

    private boolean initialized;

    public int getJavaLanguageLevel() {
        ensureInitialized();
        return javaLanguageLevel;
    }

    public int getTargetClassFileVersion() {
        ensureInitialized();
        return targetClassFileVersion;
    }

    /**
     * Example: 0x0003002D gives major 45 and minor 3.
     */
    public int getTargetClassFileMajorVersion() {
        ensureInitialized();
        return targetClassFileVersion & 0xFFFF;
    }

    public int getTargetClassFileMinorVersion() {
        ensureInitialized();
        // The minor version is stored in the upper 16 bits
        return targetClassFileVersion >>> 16;
    }

    void setJavaLanguageLevel(int javaLanguageLevel) {
        this.javaLanguageLevel = javaLanguageLevel;
        // Both fields change together, so the version always matches the latest language level.
        this.targetClassFileVersion = ASMUtils.calculateClassFileVersion(javaLanguageLevel);
        initialized = true;
    }

    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Not yet initialized. Make sure to wait for its initialization by "
                    + "SuperJava before using it.");
        }
    }

}
