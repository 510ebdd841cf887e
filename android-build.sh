#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin listed
# (their classes into target/classes, test-scope ones into target/test-classes) and runs
# aapt once over the app's res/ and the AARs' res/, writing R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
unpack() { # $1 list file, $2 class folder
  local list p name dir
  list=$(cat "$1"; echo)
  for p in ${list//:/ }; do
    name=$(basename "$(dirname "$(dirname "$(dirname "$p")")")")-$(basename "$p" .aar); dir=$t/aars/$name
    if [ ! -d "$dir" ]; then
      unzip -qo "$p" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
      for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    fi
    [ "$2" = $t/classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
}
unpack $t/aar-main.txt $t/classes
unpack $t/aar-test.txt $t/test-classes
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
