#!/usr/bin/env bash
# Android resource step of the Maven build, with Debian's aapt. Unpacks the AARs that
# copy-dependencies put in target/aars: their classes go to target/classes, their res/ to aapt.
# Links them with src/main/res into target/resources.ap_ (what Robolectric loads) and writes the
# AAR packages' R classes to target/generated-sources/r. The app's R is the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/classes $t/aar $t/generated-sources/r
res=() packages=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
# Debian's aapt reads neither <id name="x"/> nor android:lStar (API 31) in the AARs' values.
find $t/aar -path '*/res/values*/*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/com/soltevio/soilTester/R.java
