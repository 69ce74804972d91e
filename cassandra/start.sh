#!/usr/bin/env bash
# Starts a real Cassandra (cassandra-all, see pom.xml here) on 127.0.0.1:9042 in the background,
# with PasswordAuthenticator (user cassandra, password cassandra) and optional client TLS on the
# same port, and waits until it takes logins. Its files go to $CASSANDRA_WORK (default
# cassandra/work); the TLS keys are made there by keytool, all with the password "cassandra":
#   keys/truststore.p12  the server's certificate (CN=localhost), for SSLTruststorePath
#   keys/client.p12      a client key pair, for SSLKeystorePath
# Before Cassandra, a real KDC (stubs/kerberos/KerberosKdc.java) is started on localhost:30088 for the
# realm EXAMPLE.COM, with the user client@EXAMPLE.COM (password "client"); Cassandra's authenticator
# is the stand-in stubs/kerberos/KerberosAuthenticator.java, which takes Kerberos (GSSAPI) logins
# and passes all others to PasswordAuthenticator. The KDC's files go to kerberos/:
#   kerberos/krb5.conf     for -Djava.security.krb5.conf
#   kerberos/client.ccache the user's ticket cache, for KRB5CCNAME
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=${CASSANDRA_WORK:-$here/work}
mkdir -p "$work/keys" "$work/logs"
work=$(cd "$work" && pwd)
# shellcheck source=wait.sh
. "$here/wait.sh"

kdc_port=30088
kerberos=$work/kerberos
if ! listening $kdc_port; then
    if [ ! -s "$work/kdc-classpath" ]; then
        mvn -B -q -f "$here/../stubs/kerberos/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/kdc-classpath"
    fi
    rm -rf "$kerberos"
    mkdir -p "$kerberos"
    nohup java -cp "$(cat "$work/kdc-classpath")" "$here/../stubs/kerberos/KerberosKdc.java" \
        "$kerberos" $kdc_port EXAMPLE.COM client client > "$work/logs/kdc.log" 2>&1 &
    echo $! > "$work/kdc.pid"
    wait_until "The KDC on localhost:$kdc_port" "$work/kdc.pid" "$work/logs/kdc.log" 60 grep -q "KDC ready" "$work/logs/kdc.log"
fi

if listening 9042; then
    echo "Cassandra is already listening on 127.0.0.1:9042"
    exit 0
fi

keys=$work/keys
if [ ! -f "$keys/client.p12" ]; then
    rm -f "$keys"/*
    for name in server client; do
        keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 -alias "$name" \
            -dname "CN=localhost" -keystore "$keys/$name.p12" -storepass cassandra -keypass cassandra
    done
    keytool -exportcert -alias server -keystore "$keys/server.p12" -storepass cassandra -file "$keys/server.crt"
    keytool -importcert -noprompt -storetype PKCS12 -alias server -file "$keys/server.crt" \
        -keystore "$keys/truststore.p12" -storepass cassandra
fi

if [ ! -s "$work/classpath" ]; then
    mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/classpath"
fi
javac -cp "$(cat "$work/classpath")" -d "$work/classes" "$here/../stubs/kerberos/KerberosAuthenticator.java"
sed "s|@WORK@|$work|g" "$here/cassandra.yaml" > "$work/cassandra.yaml"

opens=""
for p in java.lang java.lang.module java.lang.reflect java.io java.math java.net java.nio java.util \
         java.util.concurrent java.util.concurrent.atomic jdk.internal.loader jdk.internal.math \
         jdk.internal.module jdk.internal.ref jdk.internal.reflect jdk.internal.util.jar sun.nio.ch; do
    opens="$opens --add-opens java.base/$p=ALL-UNNAMED"
done
for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch java.base/java.lang.ref \
         java.rmi/sun.rmi.registry java.rmi/sun.rmi.server java.sql/java.sql jdk.unsupported/sun.misc \
         java.management.rmi/com.sun.jmx.remote.internal.rmi; do
    opens="$opens --add-exports $p=ALL-UNNAMED"
done

# shellcheck disable=SC2086
nohup java -Xms1g -Xmx1g -XX:+UseG1GC -Djava.net.preferIPv4Stack=true -Djdk.attach.allowAttachSelf=true \
    $opens --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED \
    -Dcassandra.config="file://$work/cassandra.yaml" -Dcassandra.storagedir="$work" \
    -Dcassandra.logdir="$work/logs" -Dlogback.configurationFile="$here/logback.xml" \
    -Dcassandra-foreground=yes -Dcassandra.superuser_setup_delay_ms=0 -Dcassandra.skip_wait_for_gossip_to_settle=0 \
    -Djava.security.krb5.conf="$kerberos/krb5.conf" -Dkerberos.keytab="$kerberos/cassandra.keytab" \
    -Dkerberos.principal=cassandra/localhost@EXAMPLE.COM \
    -cp "$work/classes:$(cat "$work/classpath")" org.apache.cassandra.service.CassandraDaemon \
    > "$work/logs/stdout.log" 2>&1 &
echo $! > "$work/cassandra.pid"

# The default superuser is written just after the CQL port opens (once, on the first start).
cassandra_ready() {
    grep -q "Created default superuser role" "$work/logs/system.log" 2>/dev/null && listening 9042
}
wait_until "Cassandra on 127.0.0.1:9042" "$work/cassandra.pid" "$work/logs/stdout.log" 240 cassandra_ready
