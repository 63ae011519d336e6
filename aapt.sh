#!/bin/bash
# Unpacks the support AARs (classes into target/classes) and links the app's resources with
# theirs: R.java into target/r, the resource apk that Robolectric reads into target/app.apk.
set -e
cd "$(dirname "$0")"
S=(-S src/main/res); P=
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -q "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  [ ! -d "$d/res" ] || S+=(-S "$d/res")
  P+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"):
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets --extra-packages "${P%:}" -J target/r -F target/app.apk
