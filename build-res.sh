#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar and target/aar-test, puts their classes on the class paths, and makes every R class
# and the resources apk that Robolectric loads with one run of Debian's aapt (v1, API 29).
# Usage: build-res.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    out="$T/classes"
    case "$aar" in "$T"/aar-test/*) out="$T/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know some of aapt2's forms: they are rewritten in this fresh copy.
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' \
            -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" name="\1">\2<\/item>/g'
        find "$dir/res" \( -path '*/layout*' -o -path '*/menu*' -o -path '*/xml*' \) -name '*.xml' -print0 \
            | xargs -0 -r sed -i -e 's/="@id\//="@+id\//g'
        # material uses aapt2's <macro>: each @macro/x is replaced by its value.
        macros=$(grep -rhoE '<macro name="[^"]*">[^<]*</macro>' "$dir/res" || true)
        if [ -n "$macros" ]; then
            script=$(sed -E 's/<macro name="([^"]*)">([^<]*)<\/macro>/s|@macro\/\1|\2|g;/' <<<"$macros")
            find "$dir/res" -name '*.xml' -print0 | xargs -0 sed -i -E -e "$script" -e '/<macro name=/d'
        fi
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -oE 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --max-res-version 29 \
    -M src/main/AndroidManifest.xml -I "$1" "${res_args[@]}" \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telvafen.georeminder
EOF
