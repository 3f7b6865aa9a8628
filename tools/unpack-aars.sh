#!/bin/bash
# Unzips each AAR that maven-dependency-plugin copied into <target>/aar/{main,test}/ into
# <target>/unpacked/<name>/ or <target>/test-only/<name>/, patches its res/ for Debian's aapt
# (fix-aar-res.pl), and gives every AAR a classes.jar (an empty one where it ships none).
set -euo pipefail
target="$1"
tools="$(cd "$(dirname "$0")" && pwd)"
for kind in main:unpacked test:test-only; do
  src="$target/aar/${kind%%:*}"; out="$target/${kind##*:}"
  mkdir -p "$out"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/$(basename "$aar" .aar)"
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] || (cd "$dir" && mkdir -p empty && jar cf classes.jar -C empty . && rmdir empty)
      [ -d "$dir/res" ] && perl "$tools/fix-aar-res.pl" "$dir/res"
      touch "$dir/.unpacked"
    fi
  done
done
