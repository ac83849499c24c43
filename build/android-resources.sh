#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aar into what a Gradle build would make of them:
# their classes next to the app's, one resource apk linked by Debian's aapt with R classes for
# every library package, and Capacitor's assets merged with the app's.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$target/classes" "$target/test-classes" "$target/assets" "$target/generated-sources/r"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs belong to the tests only.
  classes="$target/classes"; case "$aar" in */androidx.test.*) classes="$target/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt takes no <id name="..."/> shorthand in values files.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's own R is the checked-in one, whose ids res/values/public.xml pins.
rm -f "$target/generated-sources/r/com/ixtavo/nodastep/R.java"
