#!/usr/bin/env bash
# Puts each AAR's classes.jar on the class path and packs src/main/res with Debian's aapt,
# pinning every resource id to the value the given R.java holds. Called by Maven (process-sources).
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 folder of AARs, $2 classes folder
  mkdir -p "$2"
  local tmp; tmp="$(mktemp -d)"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    (cd "$tmp" && rm -f classes.jar && unzip -oq "$aar" classes.jar 2>/dev/null && cd "$2" && jar xf "$tmp/classes.jar") || true
  done
  rm -rf "$tmp"
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"
rm -rf "$target/test-classes/META-INF/MANIFEST.MF" "$target/classes/META-INF/MANIFEST.MF"

manifest="$root/src/main/AndroidManifest.xml"
res="$root/src/main/res"
[ -f "$manifest" ] && [ -d "$res" ] || exit 0
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

out="$target/aapt"
rm -rf "$out"; mkdir -p "$out/gen" "$out/gen2" "$out/overlay/values"
aapt package -f -m -J "$out/gen" -M "$manifest" -S "$res" -I "$fw" --auto-add-overlay
python3 "$root/build/pin_ids.py" "$root/src/main/java/com/altalix/smartlock/R.java" \
  "$(find "$out/gen" -name R.java)" "$out/overlay/values"
aapt package -f -M "$manifest" -S "$out/overlay" -S "$res" --auto-add-overlay -I "$fw" \
  -F "$target/smartlock.ap_" -J "$out/gen2"
python3 "$root/build/pin_ids.py" --check "$root/src/main/java/com/altalix/smartlock/R.java" \
  "$(find "$out/gen2" -name R.java)"

cfg="$target/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$manifest
android_resource_apk=$target/smartlock.ap_
android_custom_package=com.altalix.smartlock
CFG
