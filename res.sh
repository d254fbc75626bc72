#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (antrun): puts the classes of
# the AARs that copy-dependencies left in target/aars on the class paths, and
# links the app's, Capacitor's and the AARs' res with Debian's aapt into one
# resource package for Robolectric, with an R class for each library package.
set -euo pipefail
T=$1
cd "$(dirname "$0")"
CAP=node_modules/@capacitor/android/capacitor/src/main
R="$T/generated-sources/r"
TEST="$T/test-aar-classes"
rm -rf "$T/aar" "$R" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$TEST/com/android/tools" "$R" "$T/assets"
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  unzip -qo "$f" -d "$d"
  out="$T/classes"
  case $n in monitor-*|espresso-idling-resource-*) out="$TEST";; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt knows neither the <id/> shorthand nor android:lStar (newer than its framework).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
cp "$CAP/assets/"* src/main/assets/* "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$T/assets" \
  -F "$T/resources.ap_" -J "$R" --extra-packages "$pkgs"
# The app's R is the committed one; its ids are pinned by res/values/public.xml.
rm -f "$R/pro/torrifen/app/R.java"
cat > "$TEST/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=pro.torrifen.app
P
