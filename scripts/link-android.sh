#!/usr/bin/env bash
# Run by Maven (generate-sources) with Capacitor's src/main as $1. Unpacks the classes of the
# androidx and Cordova AARs onto the class path (Robolectric's androidx.test:monitor onto the test
# class path), then links Capacitor's and the AARs' res with Debian's aapt: R classes for
# every package, and the resources APK (with the assets) that Robolectric reads.
set -euo pipefail
capacitor=$1
target=$PWD/target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resources=(-S "$capacitor/res")
packages=com.getcapacitor.android

for library in "$target"/android-libs/*; do
  name=$(basename "${library%.*}")
  classes=$target/classes
  [[ $name == monitor-* ]] && classes=$target/test-classes
  if [[ $library == *.jar ]]; then
    unzip -qo "$library" -d "$classes"
    continue
  fi
  aar=$target/aar/$name
  rm -rf "$aar"
  unzip -qo "$library" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$classes"
  done
  if [[ -n $(ls -A "$aar/res" 2>/dev/null) ]]; then
    # Debian's aapt knows the API 29 framework: newer res folders and attributes go.
    find "$aar/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
    find "$aar/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' -e '/<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
  fi
done
# Jar descriptors would make javac read the class folders as modules.
rm -rf "$target"/classes/{META-INF,module-info.class} "$target"/test-classes/{META-INF,module-info.class}

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${resources[@]}" -A src/main/assets -A "$capacitor/assets" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/test-classes/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/test-classes/resources.apk
android_custom_package=com.melnevan.app
EOF
