#!/usr/bin/env bash
# Makes what Android's build tools would: R classes (the app's com.lorriRix.R and the libraries' own R),
# the binary resource apk that Robolectric reads, and Robolectric's test_config.properties. Uses Debian's aapt
# against Android's framework-res.apk.
set -euo pipefail
app="$(cd "$(dirname "$0")" && pwd)"
root="$(dirname "$app")"
target="$app/target"
aars="$root/libraries/target/aar"
framework=/usr/share/android-framework-res/framework-res.apk

# Library resources: aapt 29 takes neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
rm -rf "$target/libres" "$target/generated-sources/r"
mkdir -p "$target/libres" "$target/generated-sources/r"
args=() packages=()
for dir in "$aars"/*/; do
  name="$(basename "$dir")"
  [ -s "$dir/R.txt" ] && [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$target/libres/$name"
  find "$target/libres/$name" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  args+=(-S "$target/libres/$name")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$framework" --custom-package com.lorriRix --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar: point it at the library's own lStar.
core_r="$target/generated-sources/r/androidx/core/R.java"
index="$(sed -n 's/.*int ColorStateListItem_lStar\s*=\s*\([0-9]*\);.*/\1/p' "$core_r")"
sed -i "s/\(public static final int ColorStateListItem_lStar\s*=\s*[0-9]*;\)/\1\n        public static final int ColorStateListItem_android_lStar = $index;/" "$core_r"

# Robolectric finds the app's resources and manifest through this file on the test class path.
config="$target/generated-test-resources/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorriRix
PROPS
