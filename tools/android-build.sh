#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: installs Capacitor from npm, puts each AAR's
# classes beside the app's, and links the app's, Capacitor's and every AAR's resources and assets
# into one resource apk with Debian's aapt, writing R.java for Capacitor and each AAR's package.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --ignore-scripts --no-audit --no-fund --silent
cap=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/r
rm -rf target/aar-res "$gen"
mkdir -p target/aar-res "$gen" target/classes
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt 1 reads neither <id name="x"/> nor API 31's android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/app.ap_
# The app's own R.java is the committed one.
rm "$gen/app/otaku/anime/R.java"
