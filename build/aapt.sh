#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the class path (target/classes) and links the app's and the
# AARs' resources with Debian's aapt: R.java for the app and each library package, res.apk, and the
# file through which Robolectric finds them. Usage: aapt.sh <build dir>
set -euo pipefail
BUILD_DIR=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$BUILD_DIR/classes/com/android/tools" "$BUILD_DIR/generated-sources/r"
res=() packages=()
for file in "$BUILD_DIR"/aar-files/*.aar; do
    dir="$BUILD_DIR/aars/$(basename "$file" .aar)"
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
done
for aar in "$BUILD_DIR"/aars/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$BUILD_DIR/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*')
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && (cd "$BUILD_DIR/classes" && unzip -qo "$jar" -x 'META-INF/*'); done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
        # androidx.cardview's R is src/main/java/androidx/cardview/R.java
        [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res[@]}" \
    -I "$FRAMEWORK" -J "$BUILD_DIR/generated-sources/r" -F "$BUILD_DIR/res.apk" --extra-packages "$extra"
cat > "$BUILD_DIR/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$BUILD_DIR/res.apk
android_custom_package=com.valtavel.cipl
PROPS
