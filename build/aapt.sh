#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks each AAR (classes into target/classes, test ones into
# target/test-classes), then has Debian's aapt make R (the app's and each AAR's package) and the
# resources package target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/tmp
res=(); pkgs=()
unpack() {  # $1: folder of AARs, $2: where their classes go
  [ -d "$1" ] || return 0
  while IFS= read -r aar; do
    d=$T/aar/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-6)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: nothing but META-INF
    done
    if [ "$2" = $T/classes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done < <(find "$1" -name '*.aar' | sort)
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
