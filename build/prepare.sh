#!/usr/bin/env bash
# Android steps that Maven has no plug-in for, run by the pom in generate-sources:
#  1. the sources to compile: src/main/java and stubs/, less the files the pom keeps out;
#  2. the AARs' classes unpacked onto the class path (test-only AARs into target/test-classes);
#  3. Debian's aapt over src/main/res and the AARs' res: the resource apk and the R classes of the
#     libraries; the hand-kept R classes stay the compiled ones and must agree with aapt's;
#  4. Robolectric's test_config.properties.
# Usage: prepare.sh <project dir> <excluded paths...>
set -euo pipefail
top=$1; shift
t=$top/target
src=$t/src-main
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $framework ] || { echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$src" "$t/aar-res" "$t/gen"
mkdir -p "$src" "$t/aar-res" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
cp -r "$top/src/main/java/." "$src/"
[ -d "$top/stubs" ] && cp -r "$top/stubs/." "$src/"
for x in "$@"; do [ -n "$x" ] && rm -rf "${src:?}/$x"; done

unpack() { # aar, classes dir
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" -d "$tmp"
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  echo "$tmp"
}
packages=ru.ixsarix.weartracker.common:ru.ixsarix.lib
res_args=()
for aar in "$t"/aar/main/*.aar; do
  tmp=$(unpack "$aar" "$t/classes")
  name=$(basename "$aar" .aar)
  if [ -d "$tmp/res" ]; then
    cp -r "$tmp/res" "$t/aar-res/$name"
    # aapt (v1) rejects <id name="x"/> in values
    { grep -rl '<id name=' "$t/aar-res/$name" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$t/aar-res/$name")
  fi
  if [ -s "$tmp/R.txt" ]; then
    packages=$packages:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
  fi
  rm -rf "$tmp"
done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$aar" ] && rm -rf "$(unpack "$aar" "$t/test-classes")"
done

aapt package -f --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -I $framework \
  -S "$top/src/main/res" "${res_args[@]}" -m -J "$t/gen" --extra-packages "$packages" -F "$t/app.ap_"

# the hand-kept R classes must hold aapt's values; aapt's copies of them are set aside
python3 "$top/build/check-r.py" "$top/src/main/java" "$t/gen" \
  ru/ixsarix/weartracker ru/ixsarix/weartracker/common ru/ixsarix/lib
for p in ru/ixsarix/weartracker ru/ixsarix/weartracker/common ru/ixsarix/lib; do rm "$t/gen/$p/R.java"; done
cp -r "$t/gen/." "$src/"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=ru.ixsarix.weartracker
PROPS
