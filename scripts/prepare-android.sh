#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: unpacks the AARs that copy-dependencies left in target/aars
# (classes into target/classes, test-only ones into target/test-classes), merges their manifests into the app's,
# and has Debian's aapt make R and the resource package that Robolectric reads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-exploded" "$T/generated-sources/r"
mkdir -p "$T/aar-exploded" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

explode() { # $1 aar, $2 folder its classes go to; prints the exploded folder
    local dir="$T/aar-exploded/$(basename "$1" .aar)-$(echo "$1" | md5sum | cut -c1-6)"
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"; done
    echo "$dir"
}

main_aars=$(cd "$T/aars/main" && find . -name '*.aar' | sort)
res_args=(); packages=(); manifests=()
for aar in $main_aars; do
    dir=$(explode "$T/aars/main/$aar" "$T/classes")
    manifests+=("$dir/AndroidManifest.xml")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $(cd "$T/aars/all" && find . -name '*.aar' | sort); do
    echo "$main_aars" | grep -qxF "$aar" || explode "$T/aars/all/$aar" "$T/test-classes" > /dev/null
done

java scripts/MergeManifests.java src/main/AndroidManifest.xml "$T/AndroidManifest.xml" "${manifests[@]}"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.caltavo.weather.forecast.radar
PROPS
