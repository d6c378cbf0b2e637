#!/usr/bin/env bash
# Links the app's resources with every unpacked AAR's res/ through Debian's aapt (API 29 framework):
# R classes for the app and each library package into target/generated-sources/r, the resource apk
# Robolectric loads, and the test config that points Robolectric at them.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
aars=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$target/test-classes/com/android/tools"

args=(-S "$base/src/main/res")
packages=(com.velletia.camera com.jl.module_camera)
for dir in "$aars"/*/; do
  manifest=$dir/AndroidManifest.xml
  [ -f "$manifest" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # Textual forms aapt v1 rejects in these libraries: <id> tags, a format on android: attrs
  # inside declare-styleable, forward @id references.
  { grep -rlE '<id name=|<attr format="[^"]*" name="android:|"@id/' "$dir/res" 2>/dev/null || true; } | while read -r f; do
    sed -i -E -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
              -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
              -e 's#"@id/#"@+id/#g' "$f"
  done
  args+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")

stamp=$target/resources.stamp
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" -newer "$stamp" 2>/dev/null | head -n 1)" ]; then
  exit 0
fi
rm -rf "$gen" && mkdir -p "$gen"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$framework" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ys.peaswalk
PROPS
touch "$stamp"
