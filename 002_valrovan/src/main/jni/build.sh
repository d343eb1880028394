#!/bin/bash
# Builds libApkPatchLibrary.so (the JNI bspatch behind PatchUtil.patch) for this machine into $1.
# Needs gcc, a JDK (JAVA_HOME, or the JDK of the javac on PATH) and libbz2 (Debian: libbz2-dev).
set -euo pipefail
out="${1:?usage: build.sh <outdir>}"
src="$(cd "$(dirname "$0")" && pwd)"
jdk="${JAVA_HOME:-}"
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
if [ ! -f "$jdk/include/jni.h" ]; then
    echo "build.sh: no jni.h under $jdk/include (set JAVA_HOME to a JDK)" >&2
    exit 1
fi
includes=(-I"$jdk/include")
for d in "$jdk"/include/*/; do
    includes+=(-I"$d")
done
mkdir -p "$out"
gcc -std=gnu99 -O2 -Wall -fPIC -shared "${includes[@]}" \
    -o "$out/libApkPatchLibrary.so" "$src/bspatch.c" -lbz2
