#!/usr/bin/env bash
# Run by Maven (generate-sources) after it has copied the AARs to target/aar. Unzips their classes
# where javac and surefire see them, links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.ap_, writes the libraries' R classes, and tells Robolectric
# where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=""
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    unzip -qo "$aar" -d "$dir"
    # androidx.test's monitor and espresso's idling resource are Robolectric's, for the tests only.
    case $name in androidx.test*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = "$t/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt 29 knows neither android:lStar nor the <id name=".."/> short form.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -A node_modules/@capacitor/android/capacitor/src/main/assets \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
# androidx.core reads the styleable index of android:lStar, dropped above: it gets app:lStar's.
find "$t/generated-sources/r" -name R.java -exec sed -i \
    's/\(\s*public static final int ColorStateListItem_\)lStar\(\s*=\s*[0-9]*;\)/&\n\1android_lStar\2/' {} +
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alvovex.robov
END
