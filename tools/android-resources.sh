#!/usr/bin/env bash
# Makes R.java (app and library packages) and the resource APK with aapt2, and puts the
# classes of every unpacked AAR on the class path (target/classes).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/flat $t/generated-sources/r $t/test-classes/com/android/tools
if [ ! -f $t/android-34.apk ]; then
  rm -rf $t/android-34 && mkdir -p $t/android-34
  (cd $t/android-34 && unzip -q -o ../android-all-14.jar AndroidManifest.xml resources.arsc && zip -q -0 ../android-34.apk AndroidManifest.xml resources.arsc)
fi
libs=() pkgs=()
for f in $t/aar-files/*.aar; do
  d=$t/aars/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -q -o "$f" -d "$d"; }
done
for aar in $t/aars/*/; do
  name=$(basename "$aar")
  [ -f "$aar/classes.jar" ] && unzip -q -o "$aar/classes.jar" -d $t/classes
  [ -d "$aar/libs" ] && for j in "$aar"/libs/*.jar; do unzip -q -o "$j" -d $t/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    aapt2 compile --dir "$aar/res" -o $t/flat/$name.zip
    libs+=(-R $t/flat/$name.zip)
  fi
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o $t/resources.ap_ -I $t/android-34.apk --manifest src/main/AndroidManifest.xml \
  --java $t/generated-sources/r --auto-add-overlay --extra-packages "$extra" "${libs[@]}" $t/flat/app.zip
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lantator.typepilot
PROPS
