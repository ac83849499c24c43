#!/usr/bin/env bash
# Part of the licence server stand-in (stubs/): makes at build time, never commits, the server's
# certificate for activation-server.example, and the trust store with which the host JVM trusts it
# the way a device trusts an installed certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -validity 365 \
  -dname CN=activation-server.example -ext SAN=dns:activation-server.example \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias server -file "$dir/server.cer" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
