#!/bin/bash
# Unpacks the AAR dependencies onto the class path and the apklibs' sources into
# target/generated-sources/apklib, and runs aapt over the app's resources and theirs: R for each
# package into target/generated-sources/r, and the resource package that Robolectric reads (named
# in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/../.."
BASE=$(pwd)
T=$BASE/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-x"

RES_ARGS=()
PACKAGES=()
unpack() { # $1 = aar, $2 = class folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$T/aar-x/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
# An apklib holds Java sources (src/) rather than classes: they go to a source folder of the build.
rm -rf "$T/generated-sources/apklib" && mkdir -p "$T/generated-sources/apklib"
for apklib in "$T"/aar/*.apklib; do
    [ -f "$apklib" ] || continue
    dir=$T/aar-x/$(basename "$apklib" .apklib)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$apklib" -d "$dir"
    cp -r "$dir"/src/. "$T/generated-sources/apklib/"
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar-test/*.aar; do
    [ -f "$T/aar/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --min-sdk-version 16 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
    --extra-packages "$EXTRA" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/handpick.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/handpick.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.veltadex.android
EOF
