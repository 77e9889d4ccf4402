#!/usr/bin/env bash
# Key stores of the stand-in servers (stubs/server/standin), which stand in for the officers' backend
# and PubNub: <targetDir>/stubs/keystore.p12 holds a self-signed certificate whose alternative names
# cover every host the app calls (stubs/hosts), <targetDir>/stubs/truststore.p12 holds that
# certificate alone (-Djavax.net.ssl.trustStore). Password changeit. Made once, with keytool only.
set -euo pipefail
dir=$1/stubs
[ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/standin.cer"
root=$(cd "$(dirname "$0")" && pwd)
san=dns:login.parking.example,dns:*.parking.example
for sub in $(sed -n 's/.*"subdomain": *"\([^"]*\)".*/\1/p' "$root/seed.json"); do
  san=$san,dns:$sub.parking.example
done
san=$san,dns:pubsub.pubnub.com,dns:localhost
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=parking.example" \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/standin.cer"
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit
rm -f "$dir/standin.cer"
