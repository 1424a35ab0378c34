#!/bin/sh
# Run by Maven (antrun, generate-sources): unpacks each AAR that Maven copied to target/aar, puts its
# classes in target/classes, and has Debian's aapt make R for the app and every AAR from their res/,
# packaging the resources as target/ispeed.ap_ for Robolectric.
set -e
cd target
mkdir -p gen classes
res=''
for aar in aar/*.aar; do
  rm -rf "$aar.d" && unzip -qo "$aar" -d "$aar.d"
  if [ -f "$aar.d/classes.jar" ]; then unzip -qo "$aar.d/classes.jar" -d classes; fi
  if [ -d "$aar.d/res" ]; then res="$res -S $aar.d/res"; fi
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*.aar.d/AndroidManifest.xml | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -J gen -F ispeed.ap_
