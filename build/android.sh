#!/usr/bin/env bash
# Turns the AndroidX AARs that Maven copied under target/aars into what a plain JVM build uses.
#   main: their classes into target/classes, their res beside the app's, and R for the app and for
#         each AAR package with resources (Debian's aapt), compiled into target/classes;
#   test: the test AARs' classes into target/test-classes, and Robolectric's test_config.properties.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# unpack AAR_FOLDER CLASSES_DIR
unpack() {
  local name tmp j m
  name=$(basename "$1"); tmp=$T/aar/$name
  rm -rf "$tmp"; mkdir -p "$tmp/classes"
  unzip -qo "$1"/*.aar -d "$tmp"
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$tmp/classes"; fi
  done
  # Same-named kotlin_module files would overwrite each other in one folder.
  for m in "$tmp"/classes/META-INF/*.kotlin_module; do
    if [ -f "$m" ]; then mv "$m" "$tmp/classes/META-INF/$name-$(basename "$m")"; fi
  done
  cp -r "$tmp/classes/." "$2/"
}

if [ "$1" = main ]; then
  mkdir -p $T/classes $T/aar-res $T/aapt $T/generated-sources/r
  res=(); pkgs=()
  for d in $T/aars/main/*/; do
    unpack "$d" $T/classes
    name=$(basename "$d")
    if [ -n "$(ls -A "$T/aar/$name/res" 2>/dev/null)" ]; then
      rm -rf "$T/aar-res/$name"; cp -r "$T/aar/$name/res" "$T/aar-res/$name"
      # Debian's aapt (API 29) reads neither <id name="x"/> nor the newer android:lStar attribute.
      find "$T/aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$T/aar-res/$name")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
  done
  # aapt rejects foregroundServiceType="specialUse": it gets a copy without it; Robolectric reads the real one.
  sed 's/android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
  find $T/generated-sources/r -name R.java -print0 | xargs -0 javac -nowarn -d $T/classes
else
  mkdir -p $T/test-classes/com/android/tools
  for d in $T/aars/test/*/; do unpack "$d" $T/test-classes; done
  root=$(pwd)
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.galtara.vanta.arena
PROPS
fi
