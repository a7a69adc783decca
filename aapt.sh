#!/bin/sh
# Run by Maven in generate-sources, from the project dir:  sh aapt.sh <target dir> <framework-res.apk>
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aar/{compile,test}/, puts their
# classes.jar on the class paths (target/classes, target/test-classes), compiles app + library res
# with aapt into <target>/resources.ap_ and R.java files, and writes Robolectric's test_config.
set -eu
T=$1
FW=$2
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1"; }   # package attribute of a manifest
set --            # will hold "-S <lib>/res" for each library
PKGS=             # will hold ":<lib package>" for each library
for aar in "$T"/aar/*/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "$aar")
  case $aar in
    "$T"/aar/test/*)
      (cd "$T/test-classes" && jar xf "$d/classes.jar") ;;
    *)
      (cd "$T/classes" && jar xf "$d/classes.jar")
      if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
      PKGS=$PKGS:$(pkg "$d/AndroidManifest.xml") ;;
  esac
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "$@" \
  --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg src/main/AndroidManifest.xml)
PROPS
