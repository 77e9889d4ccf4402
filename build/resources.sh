#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the support library AARs, puts
# their classes where javac and Robolectric find them, runs aapt over the app's and their resources
# (R with final ids), writes Robolectric's test config and the stand-ins' key stores.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/tmp"
res=() packages=()
for kind in main test; do
  out=$target/classes
  [ $kind = test ] && out=$target/test-classes
  for f in "$target"/aars/$kind/*.aar; do
    [ -e "$f" ] || continue
    d=$target/aar/$(basename "$f" .aar)
    [ -d "$d" ] || unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$root/src/main/AndroidManifest.xml" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra" -S "$root/src/main/res" "${res[@]}"
# src/main/java holds its own Manifest.java; aapt's copy would clash with it.
rm -f "$target/generated-sources/r/com/tortavo/mobileOfficer/Manifest.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.tortavo.mobileOfficer\n' \
  "$target/resources.ap_" "$root/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
bash "$root/stubs/keystore.sh" "$target"
