#!/usr/bin/env bash
# Builds R.java (app package + one R per AAR package that has resources or a non-empty R.txt) and the
# binary resource apk with Debian's aapt v1, from src/main/res and the res/ folders
# of the AARs that maven-dependency-plugin unpacked into $BUILD_DIR/aar/main/<artifact>/.
set -euo pipefail
: "${AAPT:=aapt}"
: "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${BASEDIR:=$(pwd)}"
: "${BUILD_DIR:=$BASEDIR/target}"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# unpack each AAR file (copied by maven-dependency-plugin) into its own folder
rm -rf "$BUILD_DIR/aar"
for scope in main test; do
  for f in "$BUILD_DIR"/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    d="$BUILD_DIR/aar/$scope/$(basename "$f" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
  done
done

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
GEN="$BUILD_DIR/generated-sources/r"
APK="$BUILD_DIR/resources.ap_"
rm -rf "$GEN"; mkdir -p "$GEN"

res_args=(-S "$BASEDIR/src/main/res")      # app first: it wins over the libraries
asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args+=(-A "$BASEDIR/src/main/assets")
pkgs=()
for d in $(ls -d "$BUILD_DIR"/aar/main/*/ 2>/dev/null | sort); do
  d=${d%/}
  has_res=0
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    res_args+=(-S "$d/res"); has_res=1
  fi
  # an R class for every AAR package that has resources or a non-empty R.txt (as Gradle does)
  if [ $has_res = 1 ] || [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
  if [ -d "$d/assets" ] && [ -n "$(find "$d/assets" -type f | head -1)" ]; then
    asset_args+=(-A "$d/assets")
  fi
done
pkgs+=(com.melvelia.multilocksdk)   # the lock SDK's own R, from the same resources
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

set -x
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  ${asset_args[@]+"${asset_args[@]}"} \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$APK"
