#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources), after copy-dependencies has put the AARs in
# TARGET/aars/main and TARGET/aars/test. It
#  - unpacks each AAR's classes.jar and libs/*.jar into TARGET/classes (main) or TARGET/test-classes;
#  - links src/main/res, the manifest and every AAR's res/ with aapt into TARGET/resources.ap_,
#    the resource apk that Robolectric loads, and writes the AARs' own R classes to
#    TARGET/generated-sources/aapt (the app's R.java files in src/main/java stay the app's R);
#  - writes com/android/tools/test_config.properties, which points Robolectric at both.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "aars.sh: $framework missing: apt-get install aapt android-framework-res" >&2; exit 1; }

exploded="$target/aars/exploded"
rm -rf "$exploded"
mkdir -p "$exploded" "$target/classes" "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for scope in main test; do
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$exploded/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt1 rejects <id name="x"/> and the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

gen="$target/aapt-r"
rm -rf "$gen" "$target/generated-sources/aapt"
mkdir -p "$gen" "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
# The app's own R classes are the ones in src/main/java, with their ids pinned by public.xml.
(cd "$gen" && find . -name R.java ! -path './com/dravorio/*' -exec cp --parents {} "$target/generated-sources/aapt/" \;)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dravorio.cakecrush
PROPS
