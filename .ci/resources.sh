#!/bin/sh
# Unpacks the AARs onto the class path and makes R with Debian's aapt (v1).
# $1: the app's src/main, $2: target, $3: the R classes' source root
set -e
app=$1; target=$2; out=$3
rm -rf "$target/aar" && mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$out"
res="-S $app/res"; pkgs=""
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J "$out" -M "$app/AndroidManifest.xml" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -F "$target/resources.ap_"
abs=$(cd "$app" && pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$abs/AndroidManifest.xml
android_custom_package=elvirio.flatocrextractor
END
