#!/usr/bin/env bash
# Runs in generate-sources (pom.xml): unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path (target/classes) and links their resources with the app's through
# Debian's aapt into target/resources.ap_, which Robolectric reads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
gen=$T/generated-sources/aapt
rm -rf "$T/aar" "$gen" "$T/classes"
mkdir -p "$T/aar" "$gen" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=()
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither android:lStar (API 31) nor the <id name=…/> shorthand
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
            -e 's|<id name="([^"]+)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
    p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.recyclerview keeps its hand-written R (src/main/java/androidx/recyclerview/R.java)
    [ -n "$p" ] && [ "$p" != androidx.recyclerview ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --custom-package com.dorroren.player \
    -F "$T/resources.ap_"
# the app's own R is the hand-written src/main/java/com/dorroren/player/R.java
rm -f "$gen/com/dorroren/player/R.java"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
