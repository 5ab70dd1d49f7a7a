#!/usr/bin/env bash
# Generates R.java (for the app and for every unpacked AAR that has resources) and
# target/resources.ap_ with Debian's aapt. Run by Maven in generate-sources; $1 is the
# framework-res.apk to link against.
set -euo pipefail
framework="$1"
res_args=(-S src/main/res)
packages=()
# The stand-in widgets of stubs/ read their layout attributes through R of their own packages.
[ -d stubs/res ] && res_args+=(-S stubs/res) && packages+=(com.nightonke.boommenu com.warkiz.widget)
for dir in target/aar/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J target/generated-sources/r \
    ${extra:+--extra-packages "$extra"} -F target/resources.ap_
