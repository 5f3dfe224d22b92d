#!/bin/sh
# Links the app's resources with those of its AAR libraries into R classes (one per library
# package, as Android's build does) and the binary resources Robolectric loads.
# Usage: link-resources.sh AAR_DIR MANIFEST RES_DIR FRAMEWORK_RES R_DIR RESOURCES_AP
set -e
aars=$1 manifest=$2 res=$3 framework=$4 rdir=$5 out=$6
work=$aars/res
rm -rf "$work"
mkdir -p "$work"
sources="" packages=""
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    jar tf "$aar" | grep -q '^res/' || continue
    mkdir -p "$work/$name"
    (cd "$work/$name" && jar xf "$aar" res AndroidManifest.xml)
    sources="$sources -S $work/$name/res"
    packages="$packages:$(grep -o 'package="[^"]*"' "$work/$name/AndroidManifest.xml" | cut -d'"' -f2)"
done
# This aapt reads <item type="id"> but not <id>, and knows no attribute newer than API 29.
find "$work" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M "$manifest" -S "$res" $sources \
    -I "$framework" -J "$rdir" -F "$out"
