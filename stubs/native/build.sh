#!/bin/sh
# Builds the JNI stand-ins of this folder (libStreamingDataCollector.so, libSIGINTSender.so) into
# target/native with gcc; `mvn package` runs it, and a start command finds them with
# -Djava.library.path=target/native. JAVA_HOME (the JDK with include/jni.h) is taken from javac when unset.
set -e
cd "$(dirname "$0")/../.."
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p target/native
for lib in StreamingDataCollector SIGINTSender; do
  gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "target/native/lib$lib.so" "stubs/native/$lib.c" -lpthread
done
