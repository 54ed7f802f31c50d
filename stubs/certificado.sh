#!/usr/bin/env bash
# Makes, at run time, the key and certificate of the update server stand-in
# (stubs/host/atualizacoes) for www.app-updates.example, and a trust store with that certificate,
# which the JVM of the tests and of the start command trusts (-Djavax.net.ssl.trustStore).
# Nothing of it is committed: it lives in target/stubs.
set -euo pipefail
pasta=target/stubs
[ -f "$pasta/trust.jks" ] && exit 0
mkdir -p "$pasta"
keytool -genkeypair -keystore "$pasta/servidor.jks" -storepass changeit -keypass changeit -alias servidor \
  -keyalg RSA -keysize 2048 -validity 365 -dname "CN=www.app-updates.example" \
  -ext san=dns:www.app-updates.example
keytool -exportcert -keystore "$pasta/servidor.jks" -storepass changeit -alias servidor -file "$pasta/servidor.crt"
keytool -importcert -noprompt -keystore "$pasta/trust.jks" -storepass changeit -alias servidor -file "$pasta/servidor.crt"
