#!/usr/bin/env bash
# Run by Maven in module android (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied every AAR to target/aar/. Makes, in android/target/:
#   classes/                <- every AAR's classes.jar and libs/*.jar, unpacked
#   classes/**/R.class      <- R of the app and of each library with resources (aapt: one table, 0x7f ids)
#   resources.ap_           <- the app's and libraries' compiled resources + manifest, for Robolectric
#   classes/com/android/tools/test_config.properties <- tells Robolectric where those are
set -euo pipefail
cd "$(dirname "$0")"
APP=$(cd ../app/src/main && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
  else
    echo "android-prep: need aapt: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
  fi
fi
unpack() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
T=$PWD/target
rm -rf "$T/aar-x" "$T/gen-r"; mkdir -p "$T/aar-x" "$T/gen-r" "$T/classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar); mkdir -p "$d"
  unpack "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unpack "$j" "$T/classes"; fi
  done
  if [ -s "$d/R.txt" ]; then      # the library has resources, so its code uses its own R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # Debian's aapt knows no <id name=".."/> tag; framework-res.apk is API 29, so drop android:lStar (API 31)
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' {} +
      res+=(-S "$d/res")
    fi
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
# One resource table for app + libraries; R.java for the app and for every library package (--extra-packages).
aapt package -f -m --auto-add-overlay \
  -M "$APP/AndroidManifest.xml" -S "$APP/res" "${res[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/gen-r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac --release 17 -nowarn -d "$T/classes" $(find "$T/gen-r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.evsalio.app\n' \
  "$APP/AndroidManifest.xml" "$T/resources.ap_" > "$T/classes/com/android/tools/test_config.properties"
