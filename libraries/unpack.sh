#!/usr/bin/env bash
# Unpacks each copied AAR into target/aar/<name>/ (res, R.txt, manifest for aapt) and merges its classes
# (classes.jar and libs/*.jar) into target/classes. Multiplatform root AARs hold no classes.jar.
set -euo pipefail
target="$1"
stamp="$target/aar/.unpacked"
[ -f "$stamp" ] && [ -z "$(find "$target/aars" -newer "$stamp" -name '*.aar')" ] && exit 0
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes"
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$target/classes"
  done
done
touch "$stamp"
