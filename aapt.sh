#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources): unpacks the AARs that Maven copied to
# target/aar and target/aar-test, puts their classes on the class paths (target/classes,
# target/test-classes), and links src/main/res with the AARs' res/ through Debian's aapt.
# aapt writes the libraries' R classes; the app's own R.java is the committed one.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar aar-test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    out=classes; [[ $aar == aar-test/* ]] && out=test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [[ $aar == aar-test/* ]] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
    "${res[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r -F resources.ap_
rm -f generated-sources/r/ps/salvation/tayarsender/R.java
