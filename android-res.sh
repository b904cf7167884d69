#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path (target/classes), runs Debian's aapt v1 over the
# app's and the AARs' resources, compiles the R classes and writes the file from which Robolectric
# reads the manifest and the compiled resources.
set -euo pipefail
base=$1
framework=$2
t=$base/target
manifest=$base/src/main/AndroidManifest.xml
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/aar-x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"

# Each AAR into its own folder, then its classes.jar and libs/*.jar into target/classes.
python3 - "$t" <<'EOF'
import glob, os, sys, zipfile
t = sys.argv[1]
for aar in sorted(glob.glob(os.path.join(t, 'aar', '*.aar'))):
    d = os.path.join(t, 'aar-x', os.path.basename(aar)[:-4])
    zipfile.ZipFile(aar).extractall(d)
    for jar in [os.path.join(d, 'classes.jar')] + sorted(glob.glob(os.path.join(d, 'libs', '*.jar'))):
        if os.path.isfile(jar):
            zipfile.ZipFile(jar).extractall(os.path.join(t, 'classes'))
EOF

# The R classes that the app's own code imports, then every AAR's package.
packages=(com.belnoro.chat com.belnoro.sdk com.lc.webrtcsdk)
res=(-S "$base/src/main/res")
for d in $(ls -d "$t"/aar-x/* | sort); do
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$d/res" ] || continue
    # aapt v1 reads neither <id name=".."/> in values nor the API-31 attribute android:lStar;
    # an app attribute named android_lStar keeps the R field the AAR's classes read
    # (ColorStateListItem_android_lStar).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx com.velsanor | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res[@]}" \
    --extra-packages "$extra" -J "$t/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name '*.java')

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$t/resources.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
