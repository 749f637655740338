#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar (classes into
# target/classes, test-only ones into target/test-classes), links the app's resources with theirs
# using Debian's aapt, compiles the libraries' R classes (the app's R.java is committed) and writes
# the config from which Robolectric reads the manifest and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target A=$PWD/target/aar
rm -rf "$A/x" "$A/fw" "$T/gen"
mkdir -p "$A/x" "$A/fw/res/values" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$A"/compile/*.aar "$A"/test/*.aar; do
  d=$A/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/classes; [[ $aar == */test/* ]] && out=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    # aapt knows <item type="id"> only, not aapt2's <id name="x"/>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done

# Framework attributes newer than Debian's framework-res (API 29), with their real ids.
echo '<manifest package="android"/>' > "$A/fw/AndroidManifest.xml"
cat > "$A/fw/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="dataExtractionRules" format="reference"/>
  <attr name="lStar" format="float"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$A/fw/AndroidManifest.xml" -S "$A/fw/res" -F "$A/fw.apk"

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$A/fw.apk" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app.ap_" 2> >(grep -v ResourceType >&2)
rm "$T/gen/com/cynelin/secondscreen/R.java"
find "$T/gen" -name R.java > "$T/gen/sources"
javac -nowarn -d "$T/classes" @"$T/gen/sources"

printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$T/app.ap_" \
  android_custom_package=com.cynelin.secondscreen > "$T/test-classes/com/android/tools/test_config.properties"
