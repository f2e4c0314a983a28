#!/bin/bash
# Run by Maven in generate-sources: unpacks each AAR, puts its classes on the class path
# (target/classes) and makes R for la.swapit and every AAR package, plus the resource apk
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res=()
pkgs=()
for a in $t/aars/*.aar; do
  d=${a%.aar}/
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
  done
  [ -d "$d"res ] && res+=(-S "$d"res)
  [ -d "$d"assets ] && res+=(-A "$d"assets)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/swapit.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
