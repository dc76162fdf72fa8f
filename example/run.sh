#!/usr/bin/env bash
# Builds the example component and compiles src/demo/Hello.java with the SuperJava plug-in.
# Run `mvn -B verify` in the project root first.
set -euo pipefail
cd "$(dirname "$0")"
root=..
plugin_path="$(ls "$root"/target/compile-superjava-*.jar | head -n 1):$(ls "$root"/target/lib/*.jar | tr '\n' ':')"
rm -rf out && mkdir -p out/component out/classes
javac -d out/component -cp "$plugin_path" component/example/ExampleComponent.java
cp -r component/META-INF out/component/
javac -d out/classes -processorpath "$plugin_path:out/component" \
    -Xplugin:"superjava classes.input.dir=out/classes" src/demo/Hello.java
javap -p -cp out/classes demo.Hello
