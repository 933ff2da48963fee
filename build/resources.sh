#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and compiles the app's resources, with the
# AARs' resources, into target/talq.ap_ (the table Robolectric reads) with Debian's aapt.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar/unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar/unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

resources=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target"/aar/$scope/*/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # An AAR that the app also uses is unpacked once, onto the main class path.
    [ "$scope" = test ] && [ -d "$target/aar/unpacked/$name" ] && continue
    dir=$target/aar/unpacked/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 knows neither android:lStar (API 31) nor <id name=""/> shorthand in values files.
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<attr name="android:lStar"/>##g' -e 's#<attr name="android:lStar" />##g' \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="\([^"]*\)" />#<item type="id" name="\1"/>#g' {} +
      resources+=(-S "$dir/res")
    fi
  done
done

packages=androidx.core:androidx.recyclerview:androidx.emoji2.emojipicker:androidx.work:androidx.startup
packages=$packages:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:com.google.android.gms.common
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${resources[@]}" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/talq.ap_"

# The first commit's own R classes stay; public.xml keeps their ids in the table.
rm -rf "$target/generated-sources/r/com/evvilor" "$target/generated-sources/r/androidx/fragment"
core=$target/generated-sources/r/androidx/core/R.java
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  sed -i 's#^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$core"
fi
