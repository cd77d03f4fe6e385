#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by the pom before compiling:
# unpacks the AARs onto the class path, links the resources with Debian's aapt into R and a
# resource apk for Robolectric, and makes the hosts file and certificates for the stand-in server.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
[ -d "$cap" ] || { echo "android.sh: run npm install first" >&2; exit 1; }
rm -rf $t/aar/x $t/assets $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets

# Unpacks one AAR: its jars onto the class path in $2, and its resources into the link.
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
unpack() {
  local d=$t/aar/x/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ "$2" = $t/classes ]; then
    # aapt v1 reads neither <id name=".."/> nor android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  fi
}
for aar in $t/aar/main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar/test/*.aar; do
  [ -f $t/aar/main/"$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done

cp -r src/main/assets/. $cap/assets/. $t/assets/
# Debian's framework resources predate the API 34 foreground service types, which only the
# system reads: aapt links a copy without them, and Robolectric reads the manifest itself.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M $t/AndroidManifest.xml -I $framework "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cloud.ixvoro.mobile
PROPS

# The hosts that the code names, pointed at this machine (STUBS_ADDRESS keeps builds in two
# checkouts apart), and a certificate for them that the stand-in server presents and runs trust.
echo "${STUBS_ADDRESS:-127.0.0.1} localhost app.ixvoro.cloud notify.ixvoro.cloud ring.ixvoro.cloud dl.ixvoro.cloud homeserver.example" > $t/hosts
if [ ! -f $t/truststore.p12 ]; then
  keytool -genkeypair -keystore $t/stubs.p12 -storepass changeit -alias stubs -keyalg RSA \
    -dname CN=stubs -validity 3650 \
    -ext SAN=dns:localhost,dns:ixvoro.cloud,dns:*.ixvoro.cloud,dns:homeserver.example 2>/dev/null
  keytool -exportcert -keystore $t/stubs.p12 -storepass changeit -alias stubs -file $t/stubs.crt
  keytool -importcert -noprompt -keystore $t/truststore.p12 -storepass changeit -alias stubs \
    -file $t/stubs.crt
fi

# The apps that the store stand-in serves: id:versionCode:label, each an APK from a minimal
# manifest, signed (APK signature v2/v3) with the stand-in's key, as the package parser requires.
mkdir -p $t/apks
for app in org.example.notes:2:Notes org.example.maps:2:Maps; do
  IFS=: read -r id code label <<< "$app"
  apk=$t/apks/$id-$code.apk
  [ -f "$apk" ] && continue
  cat > $t/apks/AndroidManifest.xml <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$id"
    android:versionCode="$code" android:versionName="$code.0">
  <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" />
  <application android:hasCode="false" android:label="$label" />
</manifest>
XML
  aapt package -f -M $t/apks/AndroidManifest.xml -I $framework -F "$apk"
  apksigner sign --ks $t/stubs.p12 --ks-pass pass:changeit --v4-signing-enabled false "$apk"
done
