#!/bin/bash
# Run by exec-maven-plugin (generate-sources) from the project dir, after
# maven-dependency-plugin copied every AAR (transitives too) into target/aars/.
# 1. unpacks each AAR into target/aars/<groupId.artifactId-version>/ and its classes.jar
#    (+ libs/*.jar) into target/classes, so they are on the compile and test class path
#    (this includes the test-scoped androidx.test:monitor AAR that Robolectric needs; not into
#    target/test-classes: surefire would scan those classes for tests and die on missing Kotlin)
# 2. runs aapt over src/main/res + every AAR's res -> R.java (target/generated-sources/r) + target/app-res.apk
# 3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
set -euo pipefail
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(-S src/main/res) PKGS=()
for a in "$T"/aars/*.aar; do
  d=${a%.aar}/; unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d"res ] && RES+=(-S "$d"res)
  [ -s "$d"R.txt ] && PKGS+=("$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | head -1 | cut -d'"' -f2)")
done
ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/app-res.apk"
{ echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$T/app-res.apk"
  echo "android_custom_package=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"
