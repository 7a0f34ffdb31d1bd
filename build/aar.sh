#!/usr/bin/env bash
# Build step (run by maven-antrun in generate-sources): puts the classes of every AAR that
# copy-dependencies left in target/aars on the class paths (target/classes), packages the app's and
# the AARs' resources with Debian's aapt into target/resources.ap_, generates the libraries' R
# classes, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/tmp"

res_args=()
packages=()
: > "$T/aar/classes.list"
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -Z1 "$jar" | grep '\.class$' | sed "s|\$| $name|" >> "$T/aar/classes.list" || true
    unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 (framework API 29) reads neither <id name="x"/> nor attributes newer than API 29.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

dups=$(awk '{print $1}' "$T/aar/classes.list" | sort | uniq -d | head -n 5)
if [ -n "$dups" ]; then
  echo "Classes found in two AARs:" >&2
  for c in $dups; do grep "^$c " "$T/aar/classes.list" >&2; done
  exit 1
fi

# The manifest aapt compiles: attributes newer than the framework it links against are dropped.
sed -e 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aar/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R.java stays the app's R; its ids must stand in the packaged table.
rm -f "$T/generated-sources/r/com/alnenix/onboard/R.java"
aapt dump resources "$T/resources.ap_" > "$T/aar/resources.txt"
for id in $(grep -o '0x7f[0-9a-f]*' src/main/java/com/alnenix/onboard/R.java); do
  if ! grep -q "resource $id com.alnenix.onboard:" "$T/aar/resources.txt"; then
    echo "R.java id $id is not in the packaged resources" >&2
    exit 1
  fi
done

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/$T/aar/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.alnenix.onboard
EOF
