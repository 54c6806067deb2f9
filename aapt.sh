#!/usr/bin/env bash
# Helper run by Maven (exec-maven-plugin, generate-sources):
#  - unzips the AARs; classes.jar (+ libs/*.jar) -> target/aar-classes and target/classes (main), target/test-classes (test-only AARs)
#  - compiles app res + every AAR's res with Debian aapt (v1) against API-29 framework-res.apk
#  - generates R.java for the app package and for every library package
#  - writes target/app.ap_ and target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "${1:-.}"
BASE=$(pwd)
APP_PKG=${APP_PKG:-com.qc.piano.hzqj}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=target/generated-sources/r
rm -rf target/aar-classes
mkdir -p "$GEN" target/classes target/aar-classes target/test-classes/com/android/tools

extract_jars() { # $1 = aar dir, $2 = dest classes dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
  done
}

# unzip every AAR copied by maven-dependency-plugin:copy-dependencies
rm -rf target/aars target/test-aars
for scope in main test; do
  dest=target/aars; [ $scope = test ] && dest=target/test-aars
  for a in target/aar-files/$scope/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar); mkdir -p "$dest/$n"; unzip -qo "$a" -d "$dest/$n"
  done
done

# aapt v1 does not know the aapt2-only <id name="x"/> tag: rewrite it as <item type="id" name="x"/>
find target/aars -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

res_args=(-S src/main/res)
pkgs=()
for d in target/aars/*/; do
  d=${d%/}
  extract_jars "$d" target/aar-classes
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
for d in target/test-aars/*/; do
  [ -d "$d" ] && extract_jars "${d%/}" target/test-classes
done
# kotlinc 1.7 cannot see nested classes (Outer$Inner) in its own -d directory when that directory is also
# on -classpath, so AAR classes live in target/aar-classes (first on kotlinc's classpath) and are copied
# into target/classes too, for javac and surefire.
cp -r target/aar-classes/. target/classes/
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

# kotlin-android-extensions (published for kotlin-compiler-embeddable): relocate
# org.jetbrains.kotlin.com.intellij -> com.intellij so it loads in the plain kotlin-compiler
if [ -f target/kae/kotlin-android-extensions.jar ] && { [ ! -f target/kae/kotlin-android-extensions-relocated.jar ] || [ target/kae/kotlin-android-extensions.jar -nt target/kae/kotlin-android-extensions-relocated.jar ]; }; then
  java -cp target/kae/asm.jar:target/kae/asm-commons.jar tools/RelocateKae.java \
    target/kae/kotlin-android-extensions.jar target/kae/kotlin-android-extensions-relocated.jar
fi

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  -F target/app.ap_ \
  --extra-packages "$extra"
set +x

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$BASE/target/app.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
