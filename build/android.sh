#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources). Maven puts no AAR on a class path,
# so this unpacks the AARs that maven-dependency-plugin copied into target/aar/{main,test}, then
# links the app's and the libraries' resources with Debian's aapt: R.java for every package, the
# .ap_ that Robolectric loads, and the test_config.properties that points Robolectric at both.
set -euo pipefail
framework=$1
t=$PWD/target
rm -rf "$t/aar/x" "$t/aar/res"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/x" "$t/aar/res"

unpack() { # aar file, class folder
  local x=$t/aar/x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

res_args=(-S src/main/res)
packages=()
for aar in "$t"/aar/main/*.aar; do
  unpack "$aar" "$t/classes"
  x=$t/aar/x/$(basename "$aar" .aar)
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    res=$t/aar/res/$(basename "$aar" .aar)
    cp -r "$x/res" "$res"
    # aapt (API 29) reads neither aapt2's <id/> items, nor android:lStar, nor the API 31 splash attributes.
    find "$res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
      s#<id name="([^"]*)"\s*/>#<item name="$1" type="id"/>#g;
      s#\s*<attr name="android:lStar"\s*/>##g;
      s#\s*<item name="android:windowSplashScreen[^"]*">.*?</item>##gs' {} +
    res_args+=(-S "$res")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$t"/aar/test/*.aar; do
  if [ ! -e "$t/aar/main/$(basename "$aar")" ]; then unpack "$aar" "$t/test-classes"; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar; it takes the index of the app attribute lStar.
find "$t/generated-sources/r" -name R.java -exec sed -i -E \
  's/(public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\3;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dalrono.unpack
PROPS
