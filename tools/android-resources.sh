#!/usr/bin/env bash
# Prepares an Android-library-aware build for Maven (run by exec-maven-plugin in generate-sources):
#  1. unzips each AAR copied to target/aar-files by maven-dependency-plugin, and extracts its
#     classes.jar (and libs/*.jar) into target/classes, so javac and surefire see the classes
#  2. runs Debian's aapt over the app res + every AAR's res: R.java for the app package, the extra
#     app package and every library package, plus the binary resources apk used by Robolectric.
set -euo pipefail
BASEDIR=${1:?basedir}
TARGET=${2:?build dir}
FRAMEWORK_RES=${3:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_APP_PACKAGES=${4:-}
AAPT=${AAPT:-aapt}

AARS="$TARGET/aars"
CLASSES="$TARGET/classes"
GEN="$TARGET/generated-sources/r"
OUT="$TARGET/android"
mkdir -p "$CLASSES" "$GEN" "$OUT"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }
if [[ "$FRAMEWORK_RES" == *.jar ]]; then   # an android-all jar: keep only what aapt -I reads
  fw="$OUT/framework-res.apk"
  rm -rf "$OUT/fw" "$fw"; mkdir -p "$OUT/fw"
  unzip -qo "$FRAMEWORK_RES" AndroidManifest.xml resources.arsc -d "$OUT/fw"
  (cd "$OUT/fw" && zip -q -0 "$fw" AndroidManifest.xml resources.arsc)
  FRAMEWORK_RES=$fw
fi

rm -rf "$AARS"; mkdir -p "$AARS"
for f in "$TARGET"/aar-files/*.aar; do
  unzip -qo "$f" -d "$AARS/$(basename "$f" .aar)"
done
# AAR res is written for aapt2; Debian's aapt (v1) needs two rewrites, applied to the unpacked copies only:
#  <id name="x"/>                            -> <item type="id" name="x"/>
#  <attr format="..." name="android:x"/>     -> <attr name="android:x"/>  (no re-declaring framework attr formats)
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
# aapt v1 rejects forward references (@id/x used above its @+id/x in the same layout):
# declare every id listed in the library's R.txt up front.
for aar in "$AARS"/*/; do
  if [ -s "$aar/R.txt" ] && [ -d "$aar/res" ]; then
    mkdir -p "$aar/res/values"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      declared=$(cat "$aar"/res/values*/*.xml 2>/dev/null | grep -o '<item [^>]*type="id"[^>]*>' | sed -E 's/.*name="([^"]*)".*/\1/' || true)
      awk -v declared="$declared" 'BEGIN { n = split(declared, d, "\n"); for (i = 1; i <= n; i++) seen[d[i]] = 1 }
           $1=="int" && $2=="id" && !($3 in seen) {print "  <item type=\"id\" name=\"" $3 "\"/>"}' "$aar/R.txt"
      echo '</resources>'; } > "$aar/res/values/ids-from-r-txt.xml"
  fi
done

res_args=(-S "$BASEDIR/src/main/res")
packages=()
[ -n "$EXTRA_APP_PACKAGES" ] && packages+=("$EXTRA_APP_PACKAGES")
for aar in "$AARS"/*/; do
  aar=${aar%/}
  # classes of the library
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$jar" ] || continue
    if unzip -Z1 "$jar" | grep -q '^META-INF/'; then unzip -qo "$jar" -x 'META-INF/*' -d "$CLASSES"
    else unzip -qo "$jar" -d "$CLASSES"; fi
  done
  # the android.support aars (slidinguppanel's) give their classes alone: their res would clash with androidx's
  [[ "$(basename "$aar")" == com.android.support.* ]] && continue
  # resources of the library
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

assets_args=()
[ -d "$BASEDIR/src/main/assets" ] && assets_args=(-A "$BASEDIR/src/main/assets")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${assets_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
