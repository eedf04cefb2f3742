#!/bin/sh
# Stand-in of the feed server: makes the TLS key store for the stub server and a trust store
# for the tests. Usage: make-cert.sh <outdir>. Does nothing when both files already exist.
set -e
out="${1:?usage: make-cert.sh <outdir>}"
pass=changeit
mkdir -p "$out"
if [ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ]; then
  exit 0
fi
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
san="dns:newsfeed.example,dns:backup.newsmirror.example,dns:backup.newsfeed.example"
san="$san,dns:news-feed.example,dns:newsdesk.example,dns:links.example,dns:news.example"
san="$san,dns:backup.feedhost.example,dns:backup.headlines.example"
keytool -genkeypair -noprompt -alias feed -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=newsfeed.example, O=Stub feed server" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias feed -keystore "$out/server.p12" -storetype PKCS12 \
  -storepass "$pass" -file "$out/server.crt"
keytool -importcert -noprompt -alias feed -file "$out/server.crt" \
  -storetype PKCS12 -keystore "$out/trust.p12" -storepass "$pass"
