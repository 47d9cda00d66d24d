#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for, run by the pom at generate-sources:
# 1. the AARs' classes (and libs/*.jar) onto the class path: target/classes, the test-only ones
#    into target/test-classes;
# 2. the libraries' and the app's resources compiled and linked by Debian's aapt2 into
#    target/app.apk with R in target/app-src, and handed to Robolectric through
#    com/android/tools/test_config.properties;
# 3. (first) src/main/java copied to target/app-src less the files that excluded-sources.txt lists.
set -euo pipefail
T=target
BASE=$T/android-base/framework.zip
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-x $T/res-zips

packages=()
overlays=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  dest=$T/classes
  case $name in androidx.test.*|androidx.work.work-testing-*) dest=$T/test-classes ;; esac
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d $dest -x 'META-INF/MANIFEST.MF' 'module-info.class'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d $dest -x 'META-INF/MANIFEST.MF' 'module-info.class'; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # This aapt2 knows no <macro>: put each macro's text where it is used, then drop them.
      if grep -rqs '<macro' "$d/res/values"; then
        python3 - "$d/res" <<'PY'
import os, re, sys
res = sys.argv[1]
macros = {}
for root, _, files in os.walk(res):
    for f in files:
        p = os.path.join(root, f)
        t = open(p, encoding="utf-8").read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
            macros[m.group(1)] = m.group(2)
        if "<macro" in t:
            open(p, "w", encoding="utf-8").write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t))
for root, _, files in os.walk(res):
    for f in files:
        p = os.path.join(root, f)
        t = open(p, encoding="utf-8").read()
        n = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
        if n != t:
            open(p, "w", encoding="utf-8").write(n)
PY
      fi
      # aapt2 link crashes on android-all 14's drawables: such a reference takes no picture.
      grep -rlZ '@android:drawable/' "$d/res" | xargs -0r sed -i -E 's|@android:drawable/[A-Za-z0-9_.]+|@android:color/transparent|g'  || true
      aapt2 compile --dir "$d/res" -o $T/res-zips/$name.zip 2>/dev/null
    fi
    touch "$d/.done"
  fi
  if [ -f $T/res-zips/$name.zip ] && [ $dest = $T/classes ]; then
    overlays+=(-R $T/res-zips/$name.zip)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# The resource tables to link against: android-all 14's, which Debian's aapt2 reads.
if [ ! -f $BASE ]; then
  rm -rf $T/android-base/x; mkdir -p $T/android-base/x
  unzip -q -o $T/android-base/android-all-14-robolectric-10818077.jar resources.arsc AndroidManifest.xml -d $T/android-base/x
  (cd $T/android-base/x && zip -q -0 ../framework.zip resources.arsc AndroidManifest.xml)
fi

mkdir -p $T/app-src
sed 's/#.*//; s/[[:space:]]*$//; /^$/d; s|^|/|' excluded-sources.txt > $T/excluded.rsync
rsync -a --delete --delete-excluded --exclude-from=$T/excluded.rsync src/main/java/ $T/app-src/

rm -rf $T/res-app; mkdir -p $T/res-app
aapt2 compile --dir src/main/res -o $T/res-app/app.zip
aapt2 link -o $T/app.apk -I $BASE --manifest src/main/AndroidManifest.xml \
  --java $T/app-src --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --auto-add-overlay --stable-ids tools/stable-ids.txt -A src/main/assets \
  "${overlays[@]}" -R $T/res-app/app.zip 2> >(grep -v "Unknown chunk type" >&2)

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=de.tordevo.android.app.spon
PROPS

