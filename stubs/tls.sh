#!/usr/bin/env bash
# Makes the stand-ins' test TLS material in OUT (default target/stubs-tls), once: a throwaway test
# CA, a server certificate for every host in stubs/hosts, and a Java trust store (the JDK's own
# CAs plus the test CA) that the tests and the start command use. Nothing here is committed.
set -euo pipefail
cd "$(dirname "$0")"
out="${1:-../target/stubs-tls}"
mkdir -p "$out"
[ -f "$out/truststore.p12" ] && exit 0
sans=$(awk '!/^#/ && NF > 1 && $2 != "localhost" { printf "%sDNS:%s", sep, $2; sep="," }' hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=SolriVia stand-in test CA" \
    -keyout "$out/ca.key" -out "$out/ca.pem" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=stand-ins" \
    -keyout "$out/server.key" -out "$out/server.csr" 2>/dev/null
printf 'subjectAltName=%s,IP:127.0.0.1\nextendedKeyUsage=serverAuth\n' "$sans" > "$out/ext.cnf"
openssl x509 -req -in "$out/server.csr" -CA "$out/ca.pem" -CAkey "$out/ca.key" -CAcreateserial \
    -days 3650 -extfile "$out/ext.cnf" -out "$out/server.pem" 2>/dev/null
cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
keytool -importkeystore -srckeystore "$cacerts" -srcstorepass changeit \
    -destkeystore "$out/truststore.p12" -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
keytool -importcert -alias standin-ca -file "$out/ca.pem" -keystore "$out/truststore.p12" \
    -storepass changeit -noprompt >/dev/null 2>&1
