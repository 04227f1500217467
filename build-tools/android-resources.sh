#!/usr/bin/env bash
# Unpacks the module's AAR dependencies and generates R with aapt.
# Run by maven-antrun-plugin in generate-sources, from the app module's folder.
#   target/aar       AARs of the app (compile scope): classes into target/classes, res to aapt
#   target/aar-test  every AAR (test scope included): those not in target/aar go into target/test-classes
set -euo pipefail
cd "${1:-.}"
module=$(pwd)
out=target/aar-unpacked
rm -rf "$out" && mkdir -p "$out" target/classes target/test-classes target/generated-sources/r

res_args=()
packages=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

for aar in target/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "target/aar/$name.aar" ] && continue
    dir="$out/test-$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -S ../stubs/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$extra"

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$module/src/main/AndroidManifest.xml
android_resource_apk=$module/target/resources.ap_
android_custom_package=org.velvalin.nettalktext
PROPS
