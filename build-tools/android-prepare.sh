#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources).
#
# Inputs (environment, set by the pom):
#   BASEDIR TARGET CLASSES TEST_CLASSES AAPT FRAMEWORK_RES JAVAC
#   $TARGET/aar/main.list  AAR files of compile+runtime scope, ':'-separated, class path order (dependency:build-classpath)
#   $TARGET/aar/test.list  AAR files only in test scope (e.g. androidx.test:monitor from Robolectric)
# Does:
#   1. unzips every AAR into $TARGET/aar/x/<name>/ and its classes.jar (+ libs/*.jar) into
#      $CLASSES (main AARs) or $TEST_CLASSES (test-only AARs) -> on kotlinc/javac/surefire class paths
#   2. copies each AAR's res/ and patches it so aapt v1 accepts it
#   3. runs aapt v1 ONCE: app res + all AAR res -> resource apk + R.java for the app and every
#      library package whose classes read their own R (package name from the AAR's AndroidManifest.xml)
#   4. compiles the R.java files into $CLASSES
#   5. writes com/android/tools/test_config.properties (read by Robolectric) into $TEST_CLASSES
set -euo pipefail

: "${BASEDIR:?}" "${TARGET:?}" "${CLASSES:?}" "${TEST_CLASSES:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAVAC=${JAVAC:-javac}
APP_PACKAGE=${APP_PACKAGE:-}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

die() { echo "android-prepare: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null 2>&1 || die "'$AAPT' not found (apt-get install -y aapt android-framework-res)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing (apt-get install -y android-framework-res)"
command -v unzip >/dev/null 2>&1 || die "unzip not found (apt-get install -y unzip)"
[ -f "$TARGET/aar/main.list" ] || die "$TARGET/aar/main.list missing (dependency:build-classpath did not run)"

X=$TARGET/aar/x
mkdir -p "$X" "$CLASSES" "$TEST_CLASSES"

# --- 1. unpack --------------------------------------------------------------------------
MAIN_DIRS=()
unpack_list() { # <list file> <class output dir> <array name>
  local list=$1 dest=$2 aar name out jar
  [ -f "$list" ] || return 0
  while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out=$X/$name
    if [ ! -f "$out/.unpacked" ] || [ "$aar" -nt "$out/.unpacked" ]; then
      rm -rf "$out"; mkdir -p "$out"
      unzip -q -o "$aar" -d "$out"
      touch "$out/.unpacked"
    fi
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$dest"
    done
    rm -f "$dest/module-info.class"
    if [ "$3" = MAIN_DIRS ]; then MAIN_DIRS+=("$out"); fi
  done < <(tr ':' '\n' < "$list")
}
unpack_list "$TARGET/aar/main.list" "$CLASSES" MAIN_DIRS
unpack_list "$TARGET/aar/test.list" "$TEST_CLASSES" TEST_DIRS

# --- 2. resources -----------------------------------------------------------------------
WORK=$TARGET/aapt
GEN=$TARGET/generated-sources/aapt
APK=$TARGET/aapt/resources.ap_
STAMP=$WORK/.stamp
[ -n "$APP_PACKAGE" ] || APP_PACKAGE=$(tr '\n' ' ' < "$MANIFEST" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
CONFIG=$TEST_CLASSES/com/android/tools/test_config.properties

# up to date? (same AAR list, no newer res/manifest/assets/script, outputs present)
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -f "$CONFIG" ] \
   && [ -f "$CLASSES/$(echo "$APP_PACKAGE" | tr . /)/R.class" ] \
   && cmp -s "$TARGET/aar/main.list" "$WORK/main.list" \
   && [ -z "$(find "$APP_RES" "$MANIFEST" "$0" $( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS") -newer "$STAMP" -print -quit)" ]; then
  echo "android-prepare: resources up to date"
  exit 0
fi
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK/res" "$GEN"

RES_ARGS=(-S "$APP_RES")
PKGS=(${EXTRA_PACKAGES:-})
for out in "${MAIN_DIRS[@]}"; do
  name=$(basename "$out")
  pkg=$(tr '\n' ' ' < "$out/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] || die "no package in $out/AndroidManifest.xml"
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    cp -r "$out/res" "$WORK/res/$name"
    # aapt v1 rejects a few things newer AAPT2-built AARs contain:
    #  (1) <id name="X"/>                      -> <item type="id" name="X"/>
    #  (3) <attr format="..." name="android:x"/> -> <attr name="android:x"/>  (redeclaring a framework attr)
    find "$WORK/res/$name" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id[[:space:]]+name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id[[:space:]]+name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr[[:space:]]+name="(android:[^"]*)"[[:space:]]+format="[^"]*"#<attr name="\1"#g'
    #  (2) layouts referring to ids defined elsewhere: "@id/ -> "@+id/
    find "$WORK/res/$name" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    RES_ARGS+=(-S "$WORK/res/$name")
  fi
  # an R class is needed for every library package whose own code reads <pkg>.R (AARs ship without R classes)
  if [ -s "$out/R.txt" ] && [ -f "$out/classes.jar" ]; then
    refs=$(unzip -p "$out/classes.jar" | grep -a -c -F "$(echo "$pkg" | tr . /)/R\$" || true)
    if [ "${refs:-0}" -gt 0 ]; then PKGS+=("$pkg"); fi
  fi
done

ASSET_ARGS=()
if [ -d "$APP_ASSETS" ]; then ASSET_ARGS=(-A "$APP_ASSETS"); fi
EXTRA=$(IFS=:; echo "${PKGS[*]}")
EXTRA_ARGS=()
if [ -n "$EXTRA" ]; then EXTRA_ARGS=(--extra-packages "$EXTRA"); fi

# --- 3. aapt ---------------------------------------------------------------------------
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  "${EXTRA_ARGS[@]}" \
  -F "$APK"

# --- 4. compile R.java ------------------------------------------------------------------
find "$GEN" -name R.java > "$WORK/r-sources.txt"
if ! "$JAVAC" -nowarn -encoding UTF-8 --release 8 -implicit:none -proc:none -d "$CLASSES" @"$WORK/r-sources.txt" > "$WORK/javac.log" 2>&1; then
  cat "$WORK/javac.log" >&2; die "javac of R.java failed"
fi

# --- 5. Robolectric build-system API config ----------------------------------------------
mkdir -p "$(dirname "$CONFIG")"
cat > "$CONFIG" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
EOF
cp "$TARGET/aar/main.list" "$WORK/main.list"
touch "$STAMP"
echo "android-prepare: ${#MAIN_DIRS[@]} AARs, $(( ${#RES_ARGS[@]} / 2 )) res dirs, R classes for: $APP_PACKAGE:$EXTRA"
