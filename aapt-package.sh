#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AAR libraries that
# maven-dependency-plugin copied into target/aars, puts their classes.jar contents on the classpath (target/classes), compiles
# the app's resources merged with theirs into R classes and a resource apk with aapt, and tells
# Robolectric where the apk, the manifest and the assets are.
# Argument: the framework-res.apk to compile against.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
target=$PWD/target

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for entry in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$entry" .aar)
    unzip -qo "$entry" -d "$dir"
    if [[ -f $dir/classes.jar ]]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [[ -d $dir/res ]]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The project's own Manifest class stays the only one.
rm -f "$target/generated-sources/r/com/galrarel/achiever974/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.galrarel.achiever974
EOF
