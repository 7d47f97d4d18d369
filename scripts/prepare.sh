#!/usr/bin/env bash
# Run by Maven (generate-sources) after dependency:copy put the AARs in target/aars/{main,test}:
# unpacks their classes onto the class path, merges their manifests into the app's, links resources with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target X=$PWD/target/aar-x PKG=gartario.app.kobo

if [ ! -e "$X/.done" ] || [ -n "$(find "$T/aars" -newer "$X/.done")" ]; then
  # classes: main AARs into target/classes, test AARs into target/test-classes
  rm -rf "$X" "$T"/{classes,test-classes}/META-INF/services
  mkdir -p "$T"/{classes,test-classes}/META-INF/services
  for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for f in "$T/aars/$kind"/*; do
      n=$(basename "${f%.*}"); d=$X/$kind/$n; mkdir -p "$d/c"
      if [[ $f == *.aar ]]; then unzip -qo "$f" -d "$d"; jars=("$d"/classes.jar "$d"/libs/*.jar); else jars=("$f"); fi
      for j in "${jars[@]}"; do [ -f "$j" ] && unzip -qo "$j" -d "$d/c"; done
      # same-named kotlin_module files would overwrite each other; services files are appended
      for m in "$d"/c/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$d/c/META-INF/$n-$(basename "$m")"; done
      for s in "$d"/c/META-INF/services/*; do [ -f "$s" ] && cat "$s" >> "$out/META-INF/services/$(basename "$s")"; done
      rm -rf "$d"/c/META-INF/{services,versions} "$d/c/module-info.class"; cp -r "$d/c/." "$out/"; rm -rf "$d/c"
    done
  done
  # aapt v1 does not know aapt2's <id name="x"/> shorthand
  find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  touch "$X/.done"
fi

# Merge the libraries' manifest entries into the app's, as an Android build does.
python3 - "$PKG" "$T/AndroidManifest.xml" "$X"/*/*/AndroidManifest.xml <<'EOF'
import sys, xml.etree.ElementTree as ET
A, TL = '{http://schemas.android.com/apk/res/android}', '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
pkg, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
root = ET.parse('src/main/AndroidManifest.xml').getroot()
for e in root.iter():
    if e.get(A + 'name', '').startswith('.'): e.set(A + 'name', pkg + e.get(A + 'name'))
key = lambda e: (e.tag, None if e.tag == 'application' else e.get(A + 'name'))
def merge(dst, src):  # same tag and android:name: one element, children merged; else appended
    for c in src:
        for k in [k for k in c.attrib if k.startswith(TL)]: del c.attrib[k]
        same = [d for d in dst if key(d) == key(c)]
        if same and (c.tag == 'application' or c.get(A + 'name')):
            for k, v in c.attrib.items(): same[0].attrib.setdefault(k, v)
            merge(same[0], c)
        else: dst.append(c)
for m in libs:
    lib = ET.fromstring(open(m).read().replace('${applicationId}', pkg))
    merge(root, [c for c in lib if c.tag in ('uses-permission', 'permission', 'application')])
ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)
EOF

# Resources. aapt cannot read android-all 15's jar, and Debian's framework-res.apk (API 29) lacks
# android:lStar (used by androidx.core's res) and android:dataExtractionRules, so -I is android-all 14 (API 34).
res=() pkgs=()
for d in "$X"/*/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/AndroidManifest.xml" \
  -I "$T/framework/android-all-14-robolectric-10818077.jar" -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm "$T/generated-sources/r/${PKG//.//}/R.java" # the app's own R.java (src/main/java) keeps its ids

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
