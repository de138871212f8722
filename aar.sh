#!/usr/bin/env bash
# Unpacks each AAR, puts the classes of its classes.jar in target/classes (so on the class path), and
# makes R for this project's packages and for each AAR, and the resource apk that
# Robolectric loads through com/android/tools/test_config.properties.
# Usage: aar.sh <dir of the AAR files> <R source dir> <target dir>
set -euo pipefail
aars=$1; gen=$2; target=$3
here=$(cd "$(dirname "$0")" && pwd)
res=(-S "$here/src/main/res")
packages=com.dorsaza.online.android
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay -M "$here/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$packages" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_custom_package=br.com.alnevo.vvsplayer
PROPERTIES
