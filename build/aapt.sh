#!/usr/bin/env bash
# Unpacks the support library's AARs (classes onto the class path, res/ to aapt), then has Debian's aapt
# make R for the app and each support package and pack the resources and assets for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -f "$d/.unpacked" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    # androidx.* comes with Robolectric: test class path only
    case "$(basename "$d")" in androidx.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    touch "$d/.unpacked"
  fi
  case "$(basename "$d")" in androidx.*) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.elsalia.ncspdc
PROPS
