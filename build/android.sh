#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for, after the AARs are copied:
# unpacks them, puts each AAR's classes with the app's, makes R for the app and every library package with
# Debian's aapt, and writes the config through which Robolectric finds the app's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=target
res=()
pkgs=()
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools" src/main/assets
for file in "$out"/aars/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$out/classes" -x 'META-INF/*'
    fi
    if [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$out/generated-sources/r" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=ixvilor.movil.muestreo2
EOF
