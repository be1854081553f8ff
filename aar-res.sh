#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of the AARs that Maven copied into
# target/aar-main and target/aar-test on the class path, then links the app's resources with
# theirs through Debian's aapt into target/resources.ap_ and the R classes, and tells Robolectric
# where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=()
packages=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in "$T"/aar-$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            # aapt v1 does not take the <id name="x"/> short form
            find "$dir/res" -path '*values*' -name '*.xml' \
                -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
            res+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
        fi
    done
done
packages+=(com.syretor.android.framework.uix)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/resources.ap_" -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.techyoup.installer
EOF
