#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied
# into target/aars, puts their classes on the class path and makes R and the resources apk with
# Debian's aapt, plus the file through which Robolectric finds them.
set -e
t=$1
# Nothing to do while the resources apk is newer than the resources, the manifest and the AARs.
if [ -f "$t/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$t/aars" -newer "$t/resources.ap_")" ]; then
  exit 0
fi
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/tmp"
res=()
pkgs=""
for a in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  unzip -q -o "$a" -d "$d"
  case $a in */main/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'
  case $a in */main/*)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)" ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.solravan.miramedialive\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
