#!/bin/sh
# Build steps Maven has no plugin for: AAR classes onto the class path, resources through
# Debian's aapt (one R for the app's three packages and each AAR's), the JNI stand-in through gcc.
# Arguments: aar-dir classes-dir test-classes-dir r-source-dir android-out-dir framework-res java-home
set -e
AAR=$1; CLASSES=$2; TEST_CLASSES=$3; GEN=$4; OUT=$5; FRAMEWORK=$6; JAVA_HOME=$7
BASE=$(cd "$(dirname "$0")" && pwd)
RES_ARGS=""
PACKAGES="cz.dorvezo.gui:cz.dorvezo.gui.softphone"
for aar in "$AAR"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$AAR/$name"
    if [ ! -f "$dir.done" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        case "$name" in
            androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$TEST_CLASSES" ;;
            *) unzip -q -o "$dir/classes.jar" -d "$CLASSES" ;;
        esac
        touch "$dir.done"
    fi
    case "$name" in
        com.android.support.*)
            if [ -d "$dir/res" ]; then
                RES_ARGS="$RES_ARGS -S $dir/res"
                PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
            fi ;;
    esac
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $RES_ARGS \
    -A "$BASE/src/main/assets" -I "$FRAMEWORK" \
    -J "$GEN" -F "$OUT/resources.ap_" \
    --custom-package cz.dorvezo.cloudsoftphone --extra-packages "$PACKAGES"
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/libsoftphone.so" "$BASE/stubs/c/softphone.c"
