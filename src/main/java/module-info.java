/**
 * This module contains the SuperJavaCompiler main class and interfaces for custom SuperJavaComponent.
 *
 */
module com.calnolio.compile_superjava {
    // external dependency
    requires java.instrument;
    requires jdk.compiler;
    requires java.logging;
    requires org.objectweb.asm;
    requires org.objectweb.asm.commons;
    requires org.objectweb.asm.util;
    requires org.apache.logging.log4j;
    requires org.apache.logging.log4j.core;
    requires org.jetbrains.annotations;

    // define public exports
    exports com.calnolio.compile_superjava;
    exports com.calnolio.compile_superjava.component;
    exports com.calnolio.compile_superjava.trace;
    exports com.calnolio.compile_base.name;
    exports com.calnolio.compile_base.util;
    exports com.calnolio.compile_asm;
    exports com.calnolio.compile_ast.node;

    // define used services
    uses com.calnolio.compile_superjava.component.SuperJavaComponent;

    // add build-in services
    provides com.sun.source.util.Plugin with com.calnolio.compile_superjava.SuperJavaCompilerPlugin;
}
