#!/usr/bin/env bash
# Makes, for the release-server stand-in and the update-gate tests, what is never committed: the
# server's key and certificate for downloads.example (also the app's trust store), the hosts file
# that points downloads.example at this machine, and an update APK of versionCode 2 signed with the
# release key, and the same signed with a foreign key.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/release-server
rm -rf "$out"
mkdir -p "$out/apk"
key() { # keystore, alias, extra keytool options
  keytool -genkeypair -keystore "$out/$1.p12" -storetype PKCS12 -storepass changeit -alias "$2" \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}" 2> /dev/null
}
key downloads downloads.example -ext san=dns:downloads.example
echo '127.0.0.1 downloads.example' > "$out/hosts"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.valneren.planpreview"
  android:versionCode="2" android:versionName="2.0" />' > "$out/apk/AndroidManifest.xml"
aapt package -f -M "$out/apk/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/unsigned.apk"
for signer in release foreign; do
  key "$signer" "$signer"
  jarsigner -keystore "$out/$signer.p12" -storepass changeit -signedjar "$out/$signer.apk" \
    "$out/unsigned.apk" "$signer" > /dev/null
done
