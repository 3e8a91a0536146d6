#!/bin/sh
# Unpacks the support library's AARs (classes into the class folder, resources beside them)
# and runs aapt over the app's and the AARs' resources: R classes and the resource APK.
# Usage: build-res.sh <build directory>
set -e
out=$1
aars=$out/aar
mkdir -p "$out/classes" "$out/generated-sources/r"
res=''
pkgs=''
for a in "$aars"/*.aar; do
  d=$aars/x/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "${pkgs#:}" -F "$out/resources.ap_"
