#!/usr/bin/env bash
# Makes what the stolen-vehicle services' stand-in (stubs/robolectric/stubs/StolenVehicleServices)
# needs, for the test and start JVMs: a key and certificate for the services' two host names, a
# trust store holding that certificate, and a hosts file mapping both names to this machine.
# Nothing here is committed; $1 is the project's target folder.
set -euo pipefail
target=$1
hosts="www.stolencars24.eu stolenvehicles.co.za"
printf '127.0.0.1 localhost %s\n' "$hosts" > "$target/hosts"
[ -f "$target/stolen-services-trust.p12" ] && exit 0
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
rm -f "$target/stolen-services.p12" "$target/stolen-services.crt"
"$keytool" -genkeypair -alias services -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=www.stolencars24.eu" -ext "SAN=dns:www.stolencars24.eu,dns:stolenvehicles.co.za" \
  -storetype PKCS12 -keystore "$target/stolen-services.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -alias services -keystore "$target/stolen-services.p12" -storepass changeit \
  -file "$target/stolen-services.crt"
"$keytool" -importcert -noprompt -alias services -file "$target/stolen-services.crt" \
  -storetype PKCS12 -keystore "$target/stolen-services-trust.p12" -storepass changeit
