#!/usr/bin/env bash
# Puts the AARs' classes on the class path and builds R and the resource package with Debian's aapt.
# $1 = Maven's target folder; Maven has copied the AARs into $1/aar/.
set -euo pipefail
target=$1
radice=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

for file in "$target"/aar/*.aar; do
  rm -rf "${file%.aar}" && unzip -qo "$file" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "${file%.aar}" || true
done

# The AARs' classes go with the app's own, so they reach the compile and test class paths.
mkdir -p "$target/classes"
for jar in "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -x META-INF/MANIFEST.MF -d "$target/classes"
done

# A copy of each AAR's res that this aapt can read: <id name=…/> becomes <item type="id" …/>,
# and android:lStar, which API 29 lacks, is left out.
cartelle=() pacchetti=()
rm -rf "$target/aar-res"
for aar in "$target"/aar/*/; do
  nome=$(basename "$aar")
  [ -d "$aar/res" ] || continue
  mkdir -p "$target/aar-res/$nome"
  cp -r "$aar/res" "$target/aar-res/$nome/"
  find "$target/aar-res/$nome/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
  cartelle+=(-S "$target/aar-res/$nome/res")
  pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done

mkdir -p "$target/generated-sources/r" "$target/test-classes"
extra=$(IFS=:; echo "${pacchetti[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$radice/src/main/AndroidManifest.xml" -S "$radice/src/main/res" "${cartelle[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/risorse.ap_"

# Robolectric finds the app's manifest and resource package through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<FINE
android_merged_manifest=$radice/src/main/AndroidManifest.xml
android_resource_apk=$target/risorse.ap_
android_custom_package=it.bradalia.mirror
FINE
