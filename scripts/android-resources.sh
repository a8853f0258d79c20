#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (see README): unpacks the AAR dependencies onto
# the class path, makes R and the resource table with aapt, Java from the AIDL files with aidl, and
# tells Robolectric where the resources are.
# Usage: scripts/android-resources.sh <build dir> <framework-res.apk>
set -euo pipefail
build=$1
framework=$2
mkdir -p "$build/aar" "$build/classes" "$build/test-classes/com/android/tools" \
    "$build/generated-sources/r" "$build/generated-sources/aidl"

res_args=()
packages=com.brimevia.services
for aar in "$build"/aars/*.aar; do
    dir=$build/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$build/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 does not know the <id name="..."/> tag of newer AARs
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay -J "$build/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$packages" -I "$framework" -F "$build/resources.ap_"

if [ -d stubs/aidl ]; then
    find stubs/aidl -name '*.aidl' -not -path 'stubs/aidl/android/*' | while read -r file; do
        aidl -Istubs/aidl -o"$build/generated-sources/aidl" "$file"
    done
fi

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$build/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.android.devicecontrol
PROPS
