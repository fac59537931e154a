#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml). Inputs (env):
#   PROJECT_DIR  BUILD_DIR  JDK_HOME  FRAMEWORK_RES
# Expects maven-dependency-plugin to have copied AARs into
#   $BUILD_DIR/aars/main (compile+runtime scope) and $BUILD_DIR/aars/test (all scopes).
# Produces:
#   $BUILD_DIR/classes/...                          classes.jar of every main AAR (javac + surefire see it)
#   $BUILD_DIR/aar-classes/test/...                 classes.jar of test-only AARs (surefire additionalClasspathElements)
#   $BUILD_DIR/generated-sources/r/**/R.java        R for the app package + every AAR package that has an R.txt
#   $BUILD_DIR/android/resources.ap_                aapt v1 resource package (resources.arsc + compiled xml)
#   $BUILD_DIR/generated-test-resources/robolectric/com/android/tools/test_config.properties
#   $BUILD_DIR/native/lib*.so                        native stand-ins built from stubs/native/*.c
set -euo pipefail
: "${PROJECT_DIR:?}" "${BUILD_DIR:?}" "${JDK_HOME:?}" "${FRAMEWORK_RES:?}"

MAIN_DIR=$PROJECT_DIR/src/main
EXPLODED=$BUILD_DIR/aar-exploded
CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/aar-classes/test
GEN_R=$BUILD_DIR/generated-sources/r
ANDROID_OUT=$BUILD_DIR/android
NATIVE_OUT=$BUILD_DIR/native
TESTCFG_DIR=$BUILD_DIR/generated-test-resources/robolectric/com/android/tools
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN_DIR/AndroidManifest.xml" | head -n1)

rm -rf "$EXPLODED" "$TEST_CLASSES" "$GEN_R" "$ANDROID_OUT" "$NATIVE_OUT" "$TESTCFG_DIR"
mkdir -p "$EXPLODED" "$CLASSES" "$TEST_CLASSES" "$GEN_R" "$ANDROID_OUT" "$NATIVE_OUT" "$TESTCFG_DIR"

# explode <aar> <classes-dest>: unzip the AAR, then its classes.jar (+ libs/*.jar) into <classes-dest>
# (META-INF dropped so no foreign manifests/*.version files end up in our jar)
explode() {
  local aar=$1 dest=$2 dir jar
  dir=$EXPLODED/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -d "$dir/classes"
    fi
  done
  if [ -d "$dir/classes" ]; then
    rm -rf "$dir/classes/META-INF"
    cp -a "$dir/classes/." "$dest/"
  fi
}

RES_ARGS=()
EXTRA_PACKAGES=()
for aar in "$BUILD_DIR"/aars/main/*.aar; do
  explode "$aar" "$CLASSES"
  dir=$EXPLODED/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    # aapt v1 does not understand the <id name="x"/> shorthand (used by savedstate/lifecycle AARs)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
  fi
  # every AAR whose code references its own R class ships a non-empty R.txt
  if [ -s "$dir/R.txt" ]; then
    EXTRA_PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done

# test-only AARs (e.g. androidx.test:monitor pulled in by Robolectric): classes only
for aar in "$BUILD_DIR"/aars/test/*.aar; do
  [ -f "$BUILD_DIR/aars/main/$(basename "$aar")" ] && continue
  explode "$aar" "$TEST_CLASSES"
done

# the resources.ap_ is what Robolectric reads, so it carries the test assets beside the main ones
ASSETS=$BUILD_DIR/merged-assets
rm -rf "$ASSETS"
mkdir -p "$ASSETS"
for dir in "$MAIN_DIR/assets" "$PROJECT_DIR/src/test/assets"; do
  [ -d "$dir" ] && cp -a "$dir/." "$ASSETS/"
done
ASSET_ARGS=(-A "$ASSETS")

# -S order = priority: project res first, then libraries (overlays need --auto-add-overlay)
aapt package -f -m --auto-add-overlay \
  -M "$MAIN_DIR/AndroidManifest.xml" \
  -S "$MAIN_DIR/res" "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN_R" \
  --extra-packages "$(IFS=:; echo "${EXTRA_PACKAGES[*]}")" \
  -F "$ANDROID_OUT/resources.ap_"

cp "$MAIN_DIR/AndroidManifest.xml" "$ANDROID_OUT/AndroidManifest.xml"

cat > "$TESTCFG_DIR/test_config.properties" <<EOF
android_merged_manifest=$ANDROID_OUT/AndroidManifest.xml
android_resource_apk=$ANDROID_OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF

# native stand-ins: stubs/native/NAME.c becomes libNAME.so (System.loadLibrary("NAME"))
for src in "$PROJECT_DIR"/stubs/native/*.c; do
  gcc -shared -fPIC -O2 -Wall \
    -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
    -o "$NATIVE_OUT/lib$(basename "$src" .c).so" "$src"
done

echo "prepare-android: $((${#RES_ARGS[@]} / 2)) AAR res dirs; R.java for: $APP_PACKAGE ${EXTRA_PACKAGES[*]}"
