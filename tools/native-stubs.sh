#!/usr/bin/env bash
# Builds the JNI stand-in stubs/hev-socks5-tunnel/tproxy.c into <out>/libhev-socks5-tunnel.so for
# the tests (surefire puts <out> on java.library.path). Args: <basedir> <out dir> <java.home>.
set -euo pipefail
base=$1 out=$2 jhome=$3
src=$base/stubs/hev-socks5-tunnel/tproxy.c
lib=$out/libhev-socks5-tunnel.so
mkdir -p "$out"
[ -f "$lib" ] && [ "$lib" -nt "$src" ] && exit 0
inc=$jhome/include
[ -f "$inc/jni.h" ] || inc=$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")/include
gcc -shared -fPIC -O2 -I"$inc" -I"$inc/linux" -o "$lib" "$src"
