#!/usr/bin/env bash
# Links the app's resources the way Android's build does, with Debian's aapt, for the Maven build
# (pom.xml runs it after it has copied the AARs to target/aar and target/aar-test):
# - the classes of each AAR go on the class path (target/classes, test AARs target/test-classes);
# - one R class a library package with res, in target/generated-sources/aapt; the app's own R is
#   src/main/java/com/calratec/agent/R.java, so aapt's copy of it is dropped;
# - target/resources.apk with the app's, Capacitor's and every AAR's res, and the assets;
# - target/tls.p12, the certificate of the tests' local server (app.example and the font hosts).
set -euo pipefail
cd "$(dirname "$0")"
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    [ -d "${aar%.aar}" ] || unzip -q "$aar" -d "${aar%.aar}"
done
for jar in "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
done
for jar in "$target"/aar-test/*/classes.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/test-classes"
done

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*/; do
    if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
        # aapt v1 does not know <id name="x"/>.
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$aar/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
    fi
done

rm -rf "$target/assets" "$target/generated-sources/aapt"
mkdir -p "$target/assets" "$target/generated-sources/aapt"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
    -I "$framework" --extra-packages "$packages" -J "$target/generated-sources/aapt" -F "$target/resources.apk"
rm "$target/generated-sources/aapt/com/calratec/agent/R.java"

if [ ! -f "$target/tls.p12" ]; then
    keytool -genkeypair -keystore "$target/tls.p12" -storetype PKCS12 -storepass changeit -alias local \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
        -ext san=dns:app.example,dns:fonts.googleapis.com,dns:fonts.gstatic.com >/dev/null 2>&1
fi
