#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, merges their res with the app's in one Debian aapt (v1) run,
# and writes R.java, the resource apk and Robolectric's test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/generated-test-resources/aapt/com/android/tools"
res_args=() pkgs=()

unpack() { # $1 = main|test, $2 = classes dir
  local path="$T/aar/$1.path"
  [ -s "$path" ] || return 0
  tr ':' '\n' < "$path" | while read -r aar; do
    [ -n "$aar" ] || continue
    local dir="$T/aar/$1/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || [ $? = 11 ]
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
      done
      if [ -d "$dir/res" ]; then # aapt v1 rejects some aapt2 syntax
        rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v[4-9][0-9]*
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr )format="[^"]*" (name="android:[^"]*")#\1\2#g' \
          -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      fi
    fi
    echo "$dir"
  done
}

main_dirs=$(unpack main "$T/classes")
unpack test "$T/test-classes" > /dev/null
for dir in $main_dirs; do
  [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

ids="$T/aar/ids/res/values"
mkdir -p "$ids"
{ echo '<resources>'
  for dir in $main_dirs; do [ -d "$dir/res" ] && grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir/res" || true; done |
    sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$ids/ids.xml"

extra=$(printf '%s\n' pt.taltero.mvlib "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -S "$T/aar/ids/res" -A src/main/assets -I "$FW" \
  -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/resources.ap_"

root=$(pwd)
cat > "$T/generated-test-resources/aapt/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=pt.mitebex.febreidor
PROPS
