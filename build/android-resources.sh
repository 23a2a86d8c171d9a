#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes) and makes every R class and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=$top/target
capacitor=$top/node_modules/@capacitor/android/capacitor/src/main

# The run's TLS key, which the local servers serve and the JVM trusts (see the pom's argLine).
[ -f "$out/tls.p12" ] || { mkdir -p "$out" && keytool -genkeypair -alias local -keyalg RSA \
  -keysize 2048 -validity 3650 -dname CN=localhost -storetype PKCS12 -storepass changeit \
  -ext SAN=dns:api.service.example,dns:api-nonprod.example,dns:localhost \
  -keystore "$out/tls.p12" 2>/dev/null; }

# Nothing to do when the resource APK is newer than every input.
if [ -f "$out/app.apk" ] && [ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets \
    "$out/aars" "$0" -newer "$out/app.apk" | head -n 1)" ]; then
  exit 0
fi
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$out"/aars/*/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$classes" ] && (cd "$out/classes" && jar xf "$classes")
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$out/assets/"
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
rm -rf "$out/classes/META-INF"

# Debian's aapt predates two things the AARs use: the aapt2-only <id name="x"/> tag, and
# android:lStar (API 31), which framework-res 29 lacks; ttcIndex stands in for it and the field
# is renamed back below, because AppCompat reads ColorStateListItem_android_lStar.
find "$out/aar" -path '*/res/values*' -name '*.xml' -exec \
  sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
find "$out/aar" -path '*/res/values*' -name '*.xml' -exec grep -l 'ColorStateListItem' {} + |
  xargs sed -i 's/name="android:lStar"/name="android:ttcIndex"/'

cp -r "$capacitor/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$out/assets" -J "$out/generated-sources/r" \
  --custom-package com.zalnoro.lawyer --extra-packages "$packages" -F "$out/app.apk"
find "$out/generated-sources/r" -name R.java -exec \
  sed -i 's/ColorStateListItem_android_ttcIndex/ColorStateListItem_android_lStar/' {} +

# Robolectric finds the resources and manifest through this file on the test class path.
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.zalnoro.lawyer
PROPS
