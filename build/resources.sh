#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class paths,
# makes R with Debian's aapt and writes the config that points Robolectric at the app's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res) packages=()
for aar in "$T"/aars/main/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt v1 knows neither <id name=…/> nor the API 31 attribute android:lStar.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g; s#android:lStar#lStar#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aars/test/*.aar; do
  unzip -qo "$aar" classes.jar -d "$T/aar/test"
  unzip -qo "$T/aar/test/classes.jar" -d "$T/test-classes"
done
# The API 29 framework knows none of the service's foreground types; Robolectric reads them from
# the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 29 -M "$T/aar/AndroidManifest.xml" \
  "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.torbetro.message\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
