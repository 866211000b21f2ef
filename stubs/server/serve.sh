#!/usr/bin/env bash
# Runs a command with the stand-in web service (golco_server.py) up on this machine.
# Makes, under target/stub/: a key and certificate for every https host the app's code names,
# a trust store holding that certificate, and a hosts file pointing those hosts at 127.0.0.1.
# The test JVM takes the last two as settings (see pom.xml's surefire argLine).
# Usage: bash stubs/server/serve.sh COMMAND [ARG...]   (as root: the service listens on port 443)
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=target/stub
mkdir -p "$dir"
hosts=$(grep -rhoE 'https://[A-Za-z0-9.-]+' src/main/java | sed 's|https://||' | sort -u)
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$dir/hosts"
if [ ! -f "$dir/stub.p12" ]; then
  san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=golco18 stand-in" \
    -addext "subjectAltName=${san%,}" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$dir/cert.pem" -storetype PKCS12 \
    -keystore "$dir/stub.p12" -storepass golco18stub >/dev/null 2>&1
fi
python3 stubs/server/golco_server.py "$dir/cert.pem" "$dir/key.pem" 443 2> "$dir/server.log" &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  grep -q "stand-in web service" "$dir/server.log" 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat "$dir/server.log"; exit 1; }
  sleep 0.1
done
"$@"
