#!/bin/sh
# Android build steps that Maven lacks, called by pom.xml:
#   aapt.sh unpack DEST AAR   unpacks an AAR under target/aar and its classes into DEST
#   aapt.sh link CAPACITOR    links the app's, Capacitor's and the AARs' resources with Debian's aapt:
#                             R.java under target/generated-sources/r and target/resources.apk
set -e
base=$(cd "$(dirname "$0")" && pwd)
aars=$base/target/aar
case "$1" in
unpack)
  dir=$aars/$(basename "$3" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$3" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
  done
  exit 0 ;;
link)
  set -- -S "$base/src/main/res" -S "$2/res" -A "$base/src/main/assets" -A "$2/assets"
  packages=com.getcapacitor.android
  for dir in "$aars"/*/; do
    if [ -d "$dir/res" ]; then
      # aapt 1 reads no <id name=…/> in values files
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      set -- "$@" -S "$dir/res"
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    [ -n "$package" ] && packages=$packages:$package
  done
  mkdir -p "$base/target/generated-sources/r"
  aapt package -f -m --auto-add-overlay -J "$base/target/generated-sources/r" -F "$base/target/resources.apk" \
    -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" "$@" ;;
esac
