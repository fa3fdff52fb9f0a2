#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, process-sources); $1 is the build directory.
# Unpacks each AAR's classes.jar into the class path, makes R with Debian's aapt, compiles it,
# and points Robolectric at the resource APK and manifest.
set -euo pipefail
out=$1
mkdir -p "$out/classes" "$out/gen" "$out/dfu-res" "$out/test-classes/com/android/tools"
for aar in "$out"/aar/*.aar; do
  unzip -p "$aar" classes.jar > "$out/classes.jar"
  (cd "$out/classes" && unzip -qo ../classes.jar)
done
unzip -qo "$out/aar/dfu.aar" 'res/*' -d "$out/dfu-res"
aapt package -f -m --auto-add-overlay --extra-packages no.nordicsemi.android.dfu \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$out/dfu-res/res" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/gen" -F "$out/res.apk"
javac -nowarn -d "$out/classes" $(find "$out/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$out/res.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$out/test-classes/com/android/tools/test_config.properties"
