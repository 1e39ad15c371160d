#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aars into what a plain JVM build can use: their classes
# go into target/classes (test AARs: target/test-classes), Debian's aapt makes R for the app and each
# library, and Robolectric gets its test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
stamp=$T/aars/.prepared
inputs=$(cat pom.xml src/main/AndroidManifest.xml; find src/main/res -type f -exec cat {} + 2>/dev/null)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$(printf '%s' "$inputs" | md5sum)" ] && [ -f $T/resources.ap_ ]; then
    exit 0
fi
rm -rf $T/aars/x $T/generated-sources/aapt
mkdir -p $T/aars/x $T/classes $T/test-classes $T/generated-sources/aapt
res_args=() packages=()
unpack() { # $1 aar, $2 classes folder
    local name dir
    name=$(basename "$1" .aar); dir=$T/aars/x/$name
    mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 knows neither <id name=".."/> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#android:lStar#lStar#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/aapt --extra-packages "$extra" -F $T/resources.ap_
# core's code reads ColorStateListItem_android_lStar, which the patched resources no longer declare.
core_r=$T/generated-sources/aapt/androidx/core/R.java
if ! grep -q ColorStateListItem_android_lStar $core_r; then
    sed -i 's/\(public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' $core_r
fi
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example
PROPS
printf '%s' "$inputs" | md5sum > "$stamp"
