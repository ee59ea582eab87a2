#!/bin/bash
# Unpacks the AARs that build/pom.xml copied to target/aars, merges their classes into target/aar-classes.jar,
# makes R for the app and the libraries with Debian's aapt, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/generated-sources/r $T/classes/com/android/tools src/main/assets
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
done
if [ ! -f $T/aar-classes.jar ]; then
    rm -rf $T/aar-merged && mkdir -p $T/aar-merged
    for d in $T/aar/*; do [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/aar-merged; done
    rm -rf $T/aar-merged/META-INF
    (cd $T/aar-merged && jar cf ../aar-classes.jar .)
fi
res=() packages=()
for d in $T/aar/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.synelin.masterkicau
PROPS
