#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run at generate-sources:
#  1. unpack each AAR's classes (classes.jar, libs/*.jar) into target/classes (test-only AARs
#     into target/test-classes), keeping META-INF/*.kotlin_module;
#  2. link the app's res with each AAR's res through Debian's aapt into target/resources.ap_,
#     generating the R classes of the library packages (the app's own R is src/main/.../R.java,
#     whose ids res/values/public.xml pins);
#  3. point Robolectric at the manifest and the resource apk.
set -euo pipefail
target=${1:?target dir}
base=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
stamp=$target/aar/.stamp
mkdir -p "$work" "$target/classes" "$target/test-classes"

unpack() { # aar, classes dir
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$work/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" -x 'jni/*' 'assets/*' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' 2>/dev/null || true
  done
}

# Unpacking is redone only when the set of AARs changes.
list=$( (ls "$target"/aars/main/*.aar "$target"/aars/test/*.aar 2>/dev/null || true) | md5sum)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$list" ] || [ ! -d "$target/classes/androidx" ]; then
  for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
  for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
  done
  echo "$list" > "$stamp"
fi

# Resources: each main AAR with res, aapt1 wants <item type="id"> for bare <id> entries, and
# framework-res.apk predates android:lStar (API 31), which core's ColorStateListItem names.
resargs=(); pkgs=()
rm -rf "$target/aar-res"; mkdir -p "$target/aar-res"
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$target/aar-res/$name"
  find "$target/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  resargs+=(-S "$target/aar-res/$name")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -I "$FRAMEWORK" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The app's R is the first commit's R.java; its ids stand in res/values/public.xml.
rm -f "$gen/com/calnenor/toolbox/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calnenor.toolbox
PROPS
