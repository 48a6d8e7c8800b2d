#!/bin/bash
# Build step run by Maven in generate-sources: every AAR dependency (copied to target/aar by
# maven-dependency-plugin) has its classes.jar unpacked into target/classes, and Debian's aapt
# links src/main/res with the AARs' res/ into target/resources.ap_ for Robolectric. The library
# R classes that aapt writes are compiled; the app's own R is src/main/java/.../R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/aapt
mkdir -p $T/aar-x $T/classes $T/generated-sources/aapt
RES=()
PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d $T/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$EXTRA" \
  -J $T/generated-sources/aapt \
  -F $T/resources.ap_
rm -f $T/generated-sources/aapt/com/ralrorel/scandeal/R.java
