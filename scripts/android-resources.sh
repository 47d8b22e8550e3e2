#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, makes R (app, com.brirera.acsqzc and every
# library package) and the resource table with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=()
packages=com.brirera.acsqzc
for f in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    n=$(basename "$f" .aar)
    d="$t/aar/$n"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
        case "$f" in
            */test-aars/*) unzip -qo "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*' ;;
            *) [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' ;;
        esac
        # API 29's framework-res has no android:lStar, which androidx.core 1.6+ declares (ANDROID-BUILD.md).
        if [ -f "$d/res/values/values.xml" ]; then sed -i '/lStar/d' "$d/res/values/values.xml"; fi
    fi
    if [ -d "$d/res" ]; then
        res_args+=(-S "$d/res")
        packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ixrinia.student
PROPS
