#!/bin/bash
# Run by exec-maven-plugin in the app module's generate-sources (the pom sets the environment).
#  1. the source tree that is compiled: a link to every file of src/main/java except the
#     first-commit files that are not yet in the build ($NOT_BUILT, one path a word)
#  2. aapt package: com.obvalin.R and com.truckfix.driver.R (every symbol, same ids), R.txt and
#     the resource apk that Robolectric loads (test_config.properties: android_resource_apk)
#  3. gen-lib-r.pl: a slim R.java per library package, from that AAR's R.txt
set -euo pipefail
: "${TARGET:?}" "${SRC:?}" "${SRC_OUT:?}" "${AAR_DIR:?}" "${MANIFEST:?}" "${RES_DIR:?}" "${R_PACKAGE:?}" "${FRAMEWORK_RES:?}" "${RESOURCE_APK:?}" "${R_OUT:?}"
TOOLS="$(cd "$(dirname "$0")" && pwd)"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$SRC_OUT"; mkdir -p "$SRC_OUT"
declare -A skip
for f in ${NOT_BUILT:-}; do skip["$f"]=1; done
(cd "$SRC" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||') | while read -r f; do
  [ -n "${skip[$f]:-}" ] && continue
  mkdir -p "$SRC_OUT/$(dirname "$f")"
  ln -s "$SRC/$f" "$SRC_OUT/$f"
done

SARGS=(-S "$RES_DIR")
LIBR=()
for dir in "$AAR_DIR"/*/; do
  dir="${dir%/}"
  [ -d "$dir/res" ] && SARGS+=(-S "$dir/res")
  pkg="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  [ -n "$pkg" ] && [ -f "$dir/R.txt" ] && LIBR+=("$pkg=$dir/R.txt")
done
AARGS=()
[ -n "${ASSETS_DIR:-}" ] && [ -d "$ASSETS_DIR" ] && AARGS+=(-A "$ASSETS_DIR")

rm -rf "$R_OUT"; mkdir -p "$R_OUT"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${SARGS[@]}" "${AARGS[@]}" -I "$FRAMEWORK_RES" \
  -J "$R_OUT" --custom-package "$R_PACKAGE" --extra-packages "${EXTRA_R_PACKAGES:-}" \
  --output-text-symbols "$TARGET" \
  -F "$RESOURCE_APK"
perl "$TOOLS/gen-lib-r.pl" "$TARGET/R.txt" "$R_OUT" "${LIBR[@]}"
