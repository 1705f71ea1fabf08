#!/usr/bin/env bash
# Android steps of the Maven build: unpacks the AARs onto the class paths, runs aapt (R classes and
# the resource APK Robolectric loads) and makes the site stand-in's key store.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

res_args=()
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    out="$target/test-classes"
    [ -e "$target/aars/main/$name.aar" ] && out="$target/classes"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar" && rm -rf META-INF)
    done
    if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.callefen.my6love
EOF

if [ ! -f "$target/site.p12" ]; then
    keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=www.datingsite.example" -storetype PKCS12 \
        -keystore "$target/site.p12" -storepass changeit -keypass changeit \
        -ext "SAN=dns:www.datingsite.example,dns:www.dating-app.example,dns:www.app-server.example,dns:www.social-site.example,dns:localhost" >/dev/null 2>&1
fi
