#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes onto the class path, res/ into aapt),
# makes R (final ints) and target/resources.ap_ with aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
framework="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
t="$root/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-res"
res_args=(-S "$root/src/main/res")
packages=()
unpack() { # aar, destination of its classes
  local aar="$1" dest="$2" name tmp
  name="$(basename "$aar" .aar)"
  tmp="$t/aar-res/$name"
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -qo "$aar" -d "$tmp"
  for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ "$dest" = "$t/classes" ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    res_args+=(-S "$tmp/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$t"/aar/main/*.aar; do [ -f "$aar" ] && unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/all/*.aar; do
  [ -f "$aar" ] && [ ! -f "$t/aar/main/$(basename "$aar")" ] && unpack "$aar" "$t/test-classes"
done
extra="$(IFS=:; echo "com.iqiyi.loginui${packages[*]:+:${packages[*]}}")"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.iqiyi.openqiju
PROPS
