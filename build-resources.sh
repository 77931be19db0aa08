#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put under target/,
# puts their classes where the Kotlin compiler (target/classes) and the tests
# (target/test-aar-classes) see them, links the app's and the AARs' resources with aapt into
# target/resources.ap_ and compiles the generated R classes.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/gen" "$T/test-aar-classes"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-aar-classes"

unpack_classes() { # aar folder, destination
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    unpack_classes "$d" "$T/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt1 predates the <id name="x"/> tag.
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
    fi
    if [ -f "$d/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# AARs only the tests use (androidx.test's monitor and friends).
for aar in "$T"/aars-test/*.aar; do
    [ -e "$T/aars/$(basename "$aar")" ] && continue
    d="$T/aar/test-$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    unpack_classes "$d" "$T/test-aar-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$T/gen" -F "$T/resources.ap_"

find "$T/gen" -name R.java > "$T/r-sources.txt"
javac -nowarn -d "$T/classes" @"$T/r-sources.txt"
