#!/usr/bin/env bash
# Android resources + AAR classes for a plain Maven build (run by exec-maven-plugin in generate-sources).
# Usage: android-prep.sh <basedir> <app-package> [extra-app-packages, colon separated]
# Inputs (written by maven-dependency-plugin:build-classpath in initialize):
#   target/aar-compile.cp  compile-scope classpath (lists the .aar files too)
#   target/aar-test.cp     test-scope classpath
# Outputs:
#   target/aar-classes/        classes of compile-scope AARs (kotlinc: -classpath), also copied into target/classes
#   target/test-aar-classes/   classes of test-only AARs (surefire additionalClasspathElements)
#   target/generated-sources/r R.java for the app package and every AAR package (+ extra packages)
#   target/resources.ap_       aapt resource package for Robolectric (binary resources mode)
#   target/generated-sources/aidl  Java made by Debian's aidl from src/main/aidl
#   target/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -euo pipefail
B=$(cd "$1" && pwd); APP_PKG=$2; EXTRA=${3:-}
T=$B/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
CFG=$T/generated-test-resources/robolectric/com/android/tools
CLS=$T/aar-classes
TCLS=$T/test-aar-classes
rm -rf "$T/aars" "$GEN" "$CFG" "$CLS" "$TCLS"
mkdir -p "$T/aars" "$GEN" "$CFG" "$CLS" "$TCLS" "$T/classes"

aars() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
mapfile -t MAIN < <(aars "$T/aar-compile.cp")
mapfile -t ALL < <(aars "$T/aar-test.cp")

res_args=(); pkgs=(); n=0
# unique dir per AAR (basenames collide, e.g. android.arch.core:runtime and android.arch.lifecycle:runtime)
for aar in "${MAIN[@]}"; do           # classpath order: dependents before their dependencies
  n=$((n+1)); d=$(printf '%s/aars/%02d-%s' "$T" "$n" "$(basename "$aar" .aar)")
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLS"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$CLS/META-INF"
# javac and surefire read them from target/classes with no extra configuration; kotlinc must NOT
# (it cannot resolve nested classes such as RecyclerView.Adapter found in its own -d directory).
cp -r "$CLS/." "$T/classes/"

for aar in "${ALL[@]}"; do            # test-only AARs, e.g. androidx.test:monitor from Robolectric
  if printf '%s\n' "${MAIN[@]}" | grep -qxF "$aar"; then continue; fi
  n=$((n+1)); d=$(printf '%s/aars/%02d-%s' "$T" "$n" "$(basename "$aar" .aar)")
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$TCLS"; fi
done
rm -rf "$TCLS/META-INF"

extra=$(IFS=:; echo "${pkgs[*]}")
if [ -n "$EXTRA" ]; then extra="$extra:$EXTRA"; fi
assets=(); if [ -d "$B/src/main/assets" ]; then assets=(-A "$B/src/main/assets"); fi
cmd=(aapt package -f -m --auto-add-overlay
  -M "$B/src/main/AndroidManifest.xml"
  -S "$B/src/main/res" "${res_args[@]}" "${assets[@]}"
  -I "$FRAMEWORK"
  -J "$GEN" --custom-package "$APP_PKG" --extra-packages "$extra"
  -F "$T/resources.ap_")
echo "${cmd[*]}" > "$T/aapt-command.txt"
"${cmd[@]}" || { echo "aapt failed: ${cmd[*]}" >&2; exit 1; }

# Debian's aidl: the service interfaces in src/main/aidl (src/main/aidl-imports only declares the
# hand-written IDecryptionCallback for lookup; it is not generated)
AIDL_OUT=$T/generated-sources/aidl
rm -rf "$AIDL_OUT"; mkdir -p "$AIDL_OUT"
if [ -d "$B/src/main/aidl" ]; then
  find "$B/src/main/aidl" -name '*.aidl' | while read -r f; do
    aidl -I"$B/src/main/aidl" -I"$B/src/main/aidl-imports" -o"$AIDL_OUT" "$f"
  done
fi

# keys read by Robolectric 4.18.1 (org.robolectric.internal.DefaultManifestFactory)
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
