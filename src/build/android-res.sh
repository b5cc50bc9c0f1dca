#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into $1/aars (its classes into $1/classes), then makes R for the
# app and the AARs' packages with aapt, and the resource package $1/resources.ap_ that Robolectric reads.
set -e
out=$1; framework=$2
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar"
res="-S src/main/res"; pkgs=
for aar in "$out"/aars/*.aar; do
  d=$out/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*'
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
assets=; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res $assets \
  --extra-packages "${pkgs#:}" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
