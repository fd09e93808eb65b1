#!/bin/sh
# Build step (run by Maven in generate-sources): unpacks the AARs in target/aars, puts their
# classes in target/classes and makes R with Debian's aapt from src/main/res and their resources.
set -e
cd target
rm -rf aar
mkdir -p aar classes generated-sources/r
RES=""
PKGS=""
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
    done
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $RES \
    --extra-packages "${PKGS#:}" -J generated-sources/r -F app.ap_
