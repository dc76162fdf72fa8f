/**
 * This module contains the SuperJavaCompiler main class and interfaces for custom SuperJavaComponent.
 *
 */
module com.calnolio.compile_superjava {
    // internal dependency
    requires com.calnolio.compile_ast;
    requires com.calnolio.compile_asm;

    // external dependency
    requires java.instrument;
    requires jdk.compiler;
    requires java.logging;
    requires org.objectweb.asm;
    requires org.objectweb.asm.commons;
    requires org.objectweb.asm.util;
    requires org.apache.logging.log4j;
    requires org.apache.logging.log4j.core;
    requires annotations;

    // define public exports
    exports com.calnolio.compile_superjava;
    exports com.calnolio.compile_superjava.component;
    exports com.calnolio.compile_superjava.trace;

    // define used services
    uses com.calnolio.compile_superjava.component.SuperJavaComponent;

    // add build-in services
    provides com.sun.source.util.Plugin with com.calnolio.compile_superjava.SuperJavaCompilerPlugin;
}
