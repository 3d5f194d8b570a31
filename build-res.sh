#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar-files, puts the library classes into
# target/classes and runs Debian's aapt over the app's res and the AARs' res: R.java for the app
# and for every library package whose classes use R, and target/app.ap_ for Robolectric.
# androidx.recyclerview and androidx.cardview keep the R.java given under src/main/java.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p aars classes generated-sources/r
res=() packages=()
for f in aar-files/*.aar; do
    d=aars/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
        # this aapt knows ids only as <item type="id">
        find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    (cd classes && jar xf "../$d/classes.jar")
    rm -rf classes/META-INF
    [ -d "$d/res" ] && res+=(-S "$d/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    case "$package" in androidx.recyclerview|androidx.cardview) continue ;; esac
    [ -s "$d/R.txt" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" \
    --extra-packages "$extra" \
    -J generated-sources/r -F app.ap_
