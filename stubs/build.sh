#!/usr/bin/env bash
# Builds the catalog server stand-in's files into the folder $1 (see src/stubs/CatalogServer.java):
# www/ with apps.json and an APK for each app in apps/, made by aapt from its manifest (the
# kwickdesk file holds another package on purpose), a key store for tillpoint.example with a
# trust store for its certificate, and a hosts file that sends tillpoint.example to this machine.
set -euo pipefail
out=$1
framework=$2
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/www/download"
cp "$here/www/download/apps.json" "$out/www/download/"
for app in "$here"/apps/*/; do
    aapt package -f -M "$app/AndroidManifest.xml" -I "$framework" \
        -F "$out/www/download/$(basename "$app").apk"
done
if [ ! -f "$out/truststore.p12" ]; then
    rm -f "$out/keystore.p12"
    keytool -genkeypair -alias tillpoint -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=tillpoint.example -ext SAN=dns:tillpoint.example \
        -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias tillpoint -keystore "$out/keystore.p12" -storepass changeit \
        -file "$out/tillpoint.cer"
    keytool -importcert -noprompt -alias tillpoint -file "$out/tillpoint.cer" \
        -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 tillpoint.example\n127.0.0.1 localhost\n' > "$out/hosts"
