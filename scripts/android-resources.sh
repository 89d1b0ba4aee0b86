#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class paths), links the app's,
# Capacitor's and the AARs' resources with Debian's aapt (R classes into target/gen) and writes
# the test_config.properties through which Robolectric finds the linked apk.
# Usage: android-resources.sh CAPACITOR_SRC_MAIN (run from the project's root by Maven)
set -eu
cap=$1
top=$PWD
t=$top/target
rm -rf "$t/aar" "$t/gen" "$t/assets" "$t/test-aar-classes"
mkdir -p "$t/aar" "$t/gen" "$t/assets" "$t/classes" "$t/test-aar-classes" "$t/test-classes/com/android/tools"
res=(-S "$top/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  classes=$t/test-aar-classes
  if [ -e "$t/aars/main/$name.aar" ]; then
    classes=$t/classes
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the shorthand <id name="x"/>
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done
cp -r "$cap/assets/." "$top/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$t/assets" -J "$t/gen" --custom-package com.getcapacitor.android \
  --extra-packages "$packages" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=ro.dravetia.com
PROPS
