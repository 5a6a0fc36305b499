#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to target/aar,
# puts their classes where javac and Surefire see them, and compiles the app's and their resources
# with Debian's aapt into R classes and the resource package that Robolectric loads.
set -euo pipefail
t=target; x=$t/aar-unpacked
rm -rf "$x"; mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res); pkgs=()
for aar in "$t"/aar/*/*.aar; do
  d=$x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  out=$t/classes; [[ $aar == */test/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out"; done
  [[ $out == */classes ]] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # Debian's aapt (API 29) rejects some newer forms; each is rewritten plainly
  rm -rf "$d"/res/*-v3?*
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' -e 's|<attr format="[^"]*" (name="android:)|<attr \1|g' \
    -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' \
    -e 's|"@id/|"@+id/|g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --custom-package de.lorvenix --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
p=$(pwd); mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.lorvenix\n' \
  "$p/src/main/AndroidManifest.xml" "$p/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
