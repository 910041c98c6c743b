#!/bin/sh
# Unpacks each AAR copied by maven-dependency-plugin, puts its classes into target/classes
# and generates R for the app and every AAR package with Debian's aapt.
set -e
AARS="$1"; TARGET="$2"; FRAMEWORK="$3"
UNPACKED="$TARGET/aar-unpacked"
mkdir -p "$UNPACKED" "$TARGET/classes" "$TARGET/generated-sources/r"
RES=""; PACKAGES=""
for aar in "$AARS"/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$UNPACKED/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$TARGET/classes" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES="$RES -S $dir/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then PACKAGES="$PACKAGES:$pkg"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I "$FRAMEWORK" -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_" \
  --extra-packages "${PACKAGES#:}"
