#!/bin/bash
# Generates R.java with Debian's aapt from the manifest, src/main/res and the resources of each AAR,
# and writes Robolectric's test_config.properties. Usage: aapt.sh <basedir> <target dir>
set -e
base=$1; target=$2
aars=$target/aars; out=$target/aar-unpacked
res_args=(); packages=()
mkdir -p "$out" "$target/classes" "$target/generated-sources/aapt" "$target/aapt" "$target/test-config/com/android/tools"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
if ! log=$(aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/aapt" -F "$target/aapt/resources.ap_" 2>&1); then
  echo "$log"; echo "aapt failed"; exit 1
fi
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=cyralix.offeria
PROPS
