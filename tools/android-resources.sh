#!/usr/bin/env bash
# Turns the AARs that Maven copied into what javac and Robolectric read: their classes go into
# target/classes (target/test-classes for the test AARs), and one aapt run links the app's,
# Capacitor's and the AARs' resources into target/app.ap_ with R sources for Capacitor and the
# libraries. The app keeps its committed R.java; a check fails the build where aapt gave a
# resource another id than R.java does.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/aapt" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/aapt/assets" "$target/generated-sources/aapt" "$target/classes" \
  "$target/test-classes/com/android/tools"

resources=(-S src/main/res -S "$capacitor/res")
packages=()
unpack() { # aar, classes folder
  local dir="$target/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows ids only in the <item type="id"> form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

# framework-res.apk is API 29; these attributes came later and the AARs use them.
extra="$target/aapt/framework-extra"
mkdir -p "$extra/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />' > "$extra/AndroidManifest.xml"
{
  echo '<resources>'
  for attribute in windowSplashScreenBackground:0x0101062c:color windowSplashScreenAnimatedIcon:0x0101062d:reference \
      windowSplashScreenAnimationDuration:0x0101062e:integer windowSplashScreenIconBackgroundColor:0x01010630:color \
      lStar:0x01010647:float; do
    IFS=: read -r name id format <<< "$attribute"
    echo "  <attr name=\"$name\" format=\"$format\" /><public type=\"attr\" name=\"$name\" id=\"$id\" />"
  done
  echo '</resources>'
} > "$extra/res/values/attrs.xml"
# aapt warns at every look-up of these attributes, which framework-res.apk doesn't count.
quiet() { "$@" 2> >(grep -v -e 'ResourceType W' -e 'Package not found for resource' >&2); }
quiet aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$extra.apk"

cp -r src/main/assets/. "$capacitor/assets/." "$target/aapt/assets/"
quiet aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -A "$target/aapt/assets" -I "$framework" -I "$extra.apk" \
  -J "$target/generated-sources/aapt" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols "$target/aapt" -F "$target/app.ap_"

# Every R.java resource that aapt knows must carry the same id.
awk 'FNR == NR { if ($1 == "int") id[$2 "." $3] = $4; next }
     /class [a-z]+ \{/ { type = $5 }
     /static int/ { name = $4; value = $6 + 0; key = type "." name
       if (key in id && sprintf("0x%08x", value) != id[key]) { print "R.java " key " = " value ", aapt gave " id[key]; bad = 1 } }
     END { exit bad }' "$target/aapt/R.txt" src/main/java/ru/valneren/planpreview/R.java

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/aapt/assets
android_custom_package=ru.valneren.planpreview
PROPERTIES
