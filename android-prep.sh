#!/bin/sh
# Runs in generate-sources, after maven-dependency-plugin copy-dependencies put the .aar files in target/aar-files/{main,all}.
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (compile AARs) or target/test-classes (test-only AARs)
#  2. aapt (Debian, Android 10 aapt1): app res + every AAR res -> resources.ap_ + R.java for app and library packages
#  3. test_config.properties so Robolectric finds manifest + resource apk
set -e
B=$(pwd); T=$B/target; FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aapt
rm -rf $T/aar; mkdir -p $T/aar
# main (compile-scope) AARs: unpack, classes -> target/classes
for a in $T/aar-files/main/*.aar; do
  n=$(basename $a .aar); mkdir -p $T/aar/$n
  unzip -qo $a 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d $T/aar/$n 2>/dev/null || true
  for j in $T/aar/$n/classes.jar $T/aar/$n/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
done
# android:lStar (API 31) is unknown to the API 29 framework-res.apk -> dropped from core's ColorStateListItem styleable
# aapt1 (Android 10) does not know the short <id name="x"/> tag that AAPT2-era AARs use
for f in $T/aar/*/res/values*/*.xml; do
  [ -f "$f" ] && sed -i -e '/<attr name="android:lStar"\/>/d' -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' "$f"
done
# test-only AARs: classes -> target/test-classes
for a in $T/aar-files/all/*.aar; do
  n=$(basename $a .aar); [ -f $T/aar-files/main/$n.aar ] && continue
  mkdir -p $T/aar-test/$n; unzip -qo $a 'classes.jar' 'libs/*' -d $T/aar-test/$n 2>/dev/null || true
  for j in $T/aar-test/$n/classes.jar $T/aar-test/$n/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/test-classes
  done
done
# resource dirs + library packages
RES="-S src/main/res"; PKGS=""
for d in $T/aar/*/; do
  [ -f $d/AndroidManifest.xml ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then RES="$RES -S ${d}res"; fi
  if [ -s $d/R.txt ] || { [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; }; then PKGS="$PKGS:$p"; fi
done
PKGS=$(echo "$PKGS" | tr ':' '\n' | grep -v "^$APP_PKG\$" | sort -u | grep . | paste -sd: -)
rm -rf $T/generated-sources/r/*
# aapt1 knows the attributes of API 29 only: the newer localeConfig and foregroundServiceType are left out of the copy it
# compiles (Robolectric reads the manifest itself)
sed -e 's/ android:localeConfig="[^"]*"//' -e 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M $T/aapt/AndroidManifest.xml $RES -A src/main/assets \
  -I $FW \
  --extra-packages "$PKGS" \
  -J $T/generated-sources/r -F $T/aapt/resources.ap_
# the app package keeps its hand-committed R.java (fixed ids pinned via res/values/public.xml)
rm -f $T/generated-sources/r/$(echo $APP_PKG | tr . /)/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$APP_PKG
P
