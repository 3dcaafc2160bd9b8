#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources). maven-dependency-plugin has written
# target/aar/aars.txt: the resolved AAR files of the whole dependency graph (all scopes).
#
#   1. unpack classes.jar, libs/*.jar, res/ and AndroidManifest.xml of each AAR into
#      target/aar/<groupId>_<artifactId>-<version>/ (skipped when already there);
#   2. write target/aar/aar-classpath.jar, a manifest-only jar whose Class-Path lists each AAR's
#      jars; the committed tools/aar-classpath.jar (the system dependency in pom.xml) points to
#      it, so javac and the test JVM see the AAR classes;
#   3. aapt: R.java for the library package (target/generated-sources/aapt) and for every AAR
#      that ships res/ (same ids, like Gradle's non-namespaced R; target/generated-test-sources/
#      aapt, as only the AARs' code at test run time needs them), and the compiled resources
#      (and src/main/assets, if any; src/test/res and src/test/assets join them) with the binary manifest in target/robolectric/resources.ap_;
#   4. target/robolectric/com/android/tools/test_config.properties, read by Robolectric.
#
# usage: android-prepare.sh BASEDIR TARGETDIR R_PACKAGE FRAMEWORK_RES_APK [LOCAL_REPOSITORY]
set -euo pipefail

base=$1
target=$2
package=$3
framework=$4
repo=${5:-}

aar_dir=$target/aar
gen_dir=$target/generated-sources/aapt
gen_test_dir=$target/generated-test-sources/aapt
robo_dir=$target/robolectric
manifest=$base/src/main/AndroidManifest.xml
res=$base/src/main/res
assets=$base/src/main/assets
# resources and assets that only the tests and the example use (the app's settings files)
test_res=$base/src/test/res
test_assets=$base/src/test/assets

need() { command -v "$1" >/dev/null || { echo "android-prepare: '$1' not found: $2" >&2; exit 1; }; }
need aapt "apt-get install aapt android-framework-res"
need unzip "apt-get install unzip"
need jar "use a JDK"
[ -f "$framework" ] || { echo "android-prepare: $framework not found: apt-get install android-framework-res" >&2; exit 1; }

# ---- 1. unpack -----------------------------------------------------------------------------
mkdir -p "$aar_dir"
aars=()
[ ! -f "$aar_dir/aars.txt" ] || mapfile -t aars < <(tr ':' '\n' < "$aar_dir/aars.txt")
dirs=()
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  rel=${aar#"$repo"/}
  if [ -n "$repo" ] && [ "$rel" != "$aar" ]; then   # <group/path>/<artifactId>/<version>/<file>
    group=$(dirname "$(dirname "$(dirname "$rel")")")
    name=${group//\//.}_$name
  fi
  d=$aar_dir/$name
  dirs+=("$d")
  [ "$d/.unpacked" -nt "$aar" ] && continue
  rm -rf "$d" && mkdir -p "$d"
  # exit code 11: some of the patterns (libs/, res/) are not in this AAR
  unzip -qq -o "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" >/dev/null 2>&1 || [ $? -eq 11 ]
  touch "$d/.unpacked"
done

# ---- 2. aar-classpath.jar --------------------------------------------------------------------
line="Class-Path:"
for d in "${dirs[@]}"; do
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && line+=" ${j#"$aar_dir"/}"
  done
done
{
  echo "Manifest-Version: 1.0"
  if [ "$line" != "Class-Path:" ]; then
    # manifest lines hold at most 72 bytes; a continuation line starts with one space
    printf '%s\n' "${line:0:70}"
    rest=${line:70}
    while [ -n "$rest" ]; do printf ' %s\n' "${rest:0:69}"; rest=${rest:69}; done
  fi
} > "$aar_dir/MANIFEST.MF.new"
if ! cmp -s "$aar_dir/MANIFEST.MF.new" "$aar_dir/MANIFEST.MF" || [ ! -f "$aar_dir/aar-classpath.jar" ]; then
  mv "$aar_dir/MANIFEST.MF.new" "$aar_dir/MANIFEST.MF"
  rm -f "$aar_dir/aar-classpath.jar"
  jar --create --file "$aar_dir/aar-classpath.jar" --manifest "$aar_dir/MANIFEST.MF"
fi
echo "android-prepare: ${#dirs[@]} AARs on the class path (target/aar/aar-classpath.jar)"

# ---- 3. aapt (skipped when the manifest, res/ and the AAR list are unchanged) ---------------
ap=$robo_dir/resources.ap_
if [ -f "$ap" ] && [ -d "$gen_dir" ] && [ -d "$gen_test_dir" ] && cmp -s "$aar_dir/aars.txt" "$aar_dir/aars.last" \
   && [ -z "$(find "$manifest" "$res" "$assets" "$0" "$test_res" "$test_assets" -newer "$ap" 2>/dev/null | head -n 1)" ]; then
  echo "android-prepare: resources up to date"
else
  res_args=()
  [ -d "$res" ] && res_args+=(-S "$res")
  [ -d "$test_res" ] && res_args+=(-S "$test_res")
  [ -d "$assets" ] && res_args+=(-A "$assets")
  [ -d "$test_assets" ] && res_args+=(-A "$test_assets")
  extra=()
  for d in "${dirs[@]}"; do
    [ -d "$d/res" ] || continue
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && [ "$p" != "$package" ] && extra+=("$p")
  done
  extra_arg=()
  [ ${#extra[@]} -eq 0 ] || extra_arg=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
  rm -rf "$gen_dir" "$gen_test_dir" "$ap"
  mkdir -p "$gen_dir" "$gen_test_dir" "$robo_dir"
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" "${res_args[@]}" -I "$framework" "${extra_arg[@]}" \
    -J "$gen_dir" -F "$ap"
  # The AARs' R (and Manifest) classes are needed only when their code runs (tests): keep them
  # out of the jar.
  for p in "${extra[@]}"; do
    mkdir -p "$gen_test_dir/${p//.//}"
    mv "$gen_dir/${p//.//}/"*.java "$gen_test_dir/${p//.//}/"
  done
  cp "$aar_dir/aars.txt" "$aar_dir/aars.last" 2>/dev/null || true
  echo "android-prepare: R.java for $package and ${#extra[@]} AAR packages; $ap"
fi

# ---- 4. Robolectric --------------------------------------------------------------------------
mkdir -p "$robo_dir/com/android/tools"
cat > "$robo_dir/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$ap
android_custom_package=$package
EOF
