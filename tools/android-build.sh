#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts the classes of every AAR that Maven copied to
# target/aars on the class path, and runs Debian's aapt to make every R class and the resource APK
# that Robolectric loads. Called by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
splash=node_modules/react-native-splash-screen/android/src/main

[ -d "$splash" ] || npm install --legacy-peer-deps --no-audit --no-fund >/dev/null

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Unzip each AAR once: its classes and libs go to target/classes, its res stays for aapt.
if [ ! -f "$target/aar/.done" ]; then
  rm -rf "$target/aar"
  for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir" -x 'jni/*' 'prefab/*' || [ $? -eq 11 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    # Debian's aapt rejects <id name="x"/>; it reads <item type="id" name="x"/>.
    if [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    fi
  done
  touch "$target/aar/.done"
fi

# The splash screen's own refs.xml points launch_screen at itself: drop such items from a copy.
rm -rf "$target/splash-res" && cp -r "$splash/res" "$target/splash-res"
sed -i -E '/<item type="layout" name="launch_screen">/,/<\/item>/d' "$target/splash-res/values/refs.xml"

packages=org.devio.rn.splashscreen
res_args=(-S src/main/res -S "$target/splash-res")
for dir in "$target"/aar/*/; do
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done

aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/app.ap_" -A src/main/assets "${res_args[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=com.taldevik
EOF
