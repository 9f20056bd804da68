#!/usr/bin/env bash
# Expands the support AARs (classes into target/classes, resources beside them), then links the
# app's resources with theirs through aapt: R for the app and each library package, and
# target/resources.ap_, the resource apk that Robolectric loads.
# $1: the compile-scope AARs, $2: the test-scope AARs (space-separated).
set -euo pipefail
out=target
mkdir -p "$out/aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=(-S src/main/res)
packages=()
expand() { # AAR path -> its folder, named groupId.artifactId
  local dir="$out/aars/$(echo "$1" | sed 's#.*/repository/##; s#/[^/]*/[^/]*$##; s#/#.#g')"
  mkdir -p "$dir" && unzip -o -q "$1" -d "$dir"
  echo "$dir"
}
for aar in $1; do
  dir=$(expand "$aar")
  [ -f "$dir/classes.jar" ] && unzip -o -q "$dir/classes.jar" -x 'META-INF/*' -d "$out/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for aar in $2; do
  case " $1 " in *" $aar "*) continue ;; esac
  dir=$(expand "$aar")
  [ -f "$dir/classes.jar" ] && unzip -o -q "$dir/classes.jar" -x 'META-INF/*' -d "$out/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -0 mp3 \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prirolio.kpop.kpopringtonesoffline
PROPS
