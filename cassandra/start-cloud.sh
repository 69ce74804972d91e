#!/usr/bin/env bash
# Makes the secure connection bundle and starts the stand-in for its cloud metadata service
# (stubs/cloud) in the background, for AuthMech 2 against the Cassandra that start.sh started;
# run it after start.sh. The bundle, made with keytool and jar from start.sh's keys:
#   keys/bundle.zip  config.json (the service's host and port, the store passwords), identity.jks
#                    (the client key pair) and trustStore.jks (the server's certificate)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=$(cd "${CASSANDRA_WORK:-$here/work}" && pwd)
keys=$work/keys
port=${CLOUD_PORT:-30443}
# shellcheck source=wait.sh
. "$here/wait.sh"

if [ -f "$work/cloud.pid" ] && kill -0 "$(cat "$work/cloud.pid")" 2>/dev/null; then
    echo "The cloud metadata service is already running (pid $(cat "$work/cloud.pid"))"
    exit 0
fi

bundle=$work/bundle
rm -rf "$bundle" "$keys/bundle.zip"
mkdir -p "$bundle"
keytool -importkeystore -noprompt -srckeystore "$keys/client.p12" -srcstoretype PKCS12 -srcstorepass cassandra \
    -destkeystore "$bundle/identity.jks" -deststoretype JKS -deststorepass cassandra
keytool -importcert -noprompt -storetype JKS -alias server -file "$keys/server.crt" \
    -keystore "$bundle/trustStore.jks" -storepass cassandra
printf '{"host": "localhost", "port": %s, "keyStorePassword": "cassandra", "trustStorePassword": "cassandra"}\n' \
    "$port" > "$bundle/config.json"
jar --create --no-manifest --file "$keys/bundle.zip" -C "$bundle" .

nohup java -cp "$(cat "$work/classpath")" -Dlogback.configurationFile="$here/logback.xml" -Dcassandra.logdir="$work/logs" \
    "$here/../stubs/cloud/CloudMetadataService.java" "$keys/server.p12" cassandra "$port" 127.0.0.1 9042 cassandra cassandra \
    > "$work/logs/cloud.log" 2>&1 &
echo $! > "$work/cloud.pid"

wait_until "The cloud metadata service on localhost:$port" "$work/cloud.pid" "$work/logs/cloud.log" 60 listening "$port"
echo "The bundle: $keys/bundle.zip"
