#!/bin/bash
# Run by the pom at generate-sources: unzips the AARs that Maven copied to target/aars, puts their
# classes in target/classes, merges the assets, and has aapt make the R classes and the resource apk.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/assets target/generated-sources/r
mkdir -p target/aar target/assets target/classes target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # Written for a newer aapt and framework than Debian's
  rm -rf "$dir"/res/*-v3[1-9]* "$dir"/res/*-v[4-9][0-9]*
  find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. "$cap/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A target/assets \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$packages"
# The checked-in R.java is compiled instead
rm target/generated-sources/r/com/zennobex/livitrade/R.java
