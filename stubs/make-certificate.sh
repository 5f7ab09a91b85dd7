#!/usr/bin/env bash
# Part of the panel server's stand-in: makes its self-signed certificate for api.example and
# panel.example (and localhost), and a trust store holding it for the test JVM. Runs during the build.
# Usage: make-certificate.sh DIR
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example,dns:panel.example,dns:localhost \
  -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub.cer"
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
