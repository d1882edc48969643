#!/usr/bin/env bash
# Build step run by Maven (generate-sources), given Capacitor's src/main: installs Capacitor from npm,
# unpacks the AARs that dependency:copy-dependencies left in target/aar (their classes onto the class
# path), and links the app's, Capacitor's and the AARs' resources with aapt into the resource apk that
# Robolectric loads, writing the libraries' R classes beside it. The app's own R stays the committed one.
set -euo pipefail
cap=$1
[ -d $cap ] || npm ci --no-audit --no-fund
out=target
rm -rf $out/aar-res $out/assets $out/generated-sources/r
mkdir -p $out/aar-res $out/assets $out/generated-sources/r
res=(-S src/main/res -S $cap/res)
packages=
for aar in $out/aar/*/*.aar; do
    dir=$out/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [[ $aar == */test/* ]] && classes=$out/test-classes || classes=$out/classes
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
cp src/main/assets/* $cap/assets/* $out/assets/
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A $out/assets -J $out/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$packages" -F $out/resources.ap_
