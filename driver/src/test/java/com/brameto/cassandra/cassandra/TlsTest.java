/*
 * Connects over TLS with the host's connect command and checks the answer for success and for each
 * failure: one-way TLS against a truststore, two-way with a client keystore, host name checking, a
 * secure connection bundle and Kerberos. A failed connect comes back as a message string rather
 * than an exception, so each test tries several connects in a row on one host. The keys are read
 * from the directory in KEYS.
 */
package com.brameto.cassandra.cassandra;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import org.junit.Test;

/** TLS with the keys cassandra/start.sh made, the secure bundle and Kerberos. */
public class TlsTest extends HostTest
{
    /**
     * The system property cassandra.keys overrides this path, which is taken relative to the
     * working directory.
     */
    private static final String KEYS = System.getProperty("cassandra.keys", "../cassandra/work/keys");

    /** The server's certificate names localhost. */
    private static final String TRUST = "AuthMech=1;UID=cassandra;PWD=cassandra;SSLMode=1;SSLTruststorePath="
        + KEYS + "/truststore.p12;SSLTruststorePwd=cassandra";

    @Test
    public void sslMode1ChecksTheServerAgainstTheTruststore()
    {
        assertEquals("connected", run("connect Host=localhost;" + TRUST));
        // A query proves the session works after the handshake.
        assertThat(run("cql SELECT release_version FROM system.local"), containsString("release_version\n5.0."));
        // The client's key store in place of the truststore gives no trust for the server, so the
        // connect fails.
        assertThat(run("connect Host=localhost;" + TRUST.replace("truststore.p12", "client.p12")),
            containsString("Failed to connect to localhost:9042"));
        // A wrong truststore password is reported as a keystore password error.
        assertThat(run("connect Host=localhost;" + TRUST.replace("Pwd=cassandra", "Pwd=wrong")),
            containsString("Failed to connect to localhost:9042: keystore password was incorrect"));
    }

    @Test
    public void sslMode2ShowsTheKeystore()
    {
        // SSLMode=2 adds the client's own keystore to the truststore settings.
        String twoWay = TRUST.replace("SSLMode=1", "SSLMode=2") + ";SSLKeystorePath=" + KEYS + "/client.p12";
        assertEquals("connected", run("connect Host=localhost;" + twoWay + ";SSLKeystorePwd=cassandra"));
        assertThat(run("connect Host=localhost;" + twoWay + ";SSLKeystorePwd=wrong"),
            containsString("keystore password was incorrect"));
        // Without SSLKeystorePath, mode 2 refuses to connect.
        assertThat(run("connect Host=localhost;" + TRUST.replace("SSLMode=1", "SSLMode=2")),
            containsString("The connection property SSLKeystorePath is required."));
    }

    @Test
    public void identityCheckComparesTheCertificateNameWithTheHost()
    {
        // When HOST is not the name in the certificate, the identity check fails;
        // UseSslIdentityCheck=0 turns that check off.
        assertThat(run("connect Host=" + HOST + ";" + TRUST), containsString("Failed to connect to " + HOST + ":9042"));
        assertEquals("connected", run("connect Host=" + HOST + ";" + TRUST + ";UseSslIdentityCheck=0"));
    }

    /** The bundle of cassandra/start-cloud.sh, whose metadata service stands in for the cloud. */
    @Test
    public void secureBundleConnectsThroughTheMetadataService()
    {
        // AuthMech=2 takes the bundle's path and no Host.
        String bundle = "AuthMech=2;UID=cassandra;PWD=cassandra;SecureConnectionBundlePath=" + KEYS + "/bundle.zip";
        assertEquals("connected", run("connect " + bundle));
        assertThat(run("cql SELECT release_version FROM system.local"), containsString("release_version\n5.0."));
        // The bundle may also be named by a file: URL.
        assertEquals("connected", run("connect " + bundle.replace("Path=", "URL=file:")));
        assertThat(run("connect " + bundle.replace("PWD=cassandra", "PWD=wrong")),
            containsString("Failed to connect to " + KEYS + "/bundle.zip: Authentication error"));
        // AuthMech=2 without a bundle is refused.
        assertThat(run("connect AuthMech=2;UID=cassandra;PWD=cassandra"),
            containsString("The connection property SecureConnectionBundlePath is required."));
        assertThat(run("connect " + bundle.replace("bundle.zip", "none.zip")),
            containsString("Failed to connect to " + KEYS + "/none.zip: Cannot construct cloud config"));
    }

    /** The KDC and the authenticator of cassandra/start.sh; the ticket cache is the user's. */
    @Test
    public void kerberosLogsInAsTheTicketCacheUser()
    {
        // The password login creates a role for the Kerberos principal, which the server needs
        // before that principal can log in.
        run("connect " + LOGIN);
        run("cql CREATE ROLE IF NOT EXISTS 'client@EXAMPLE.COM' WITH LOGIN = true");
        // AuthMech=3 connects with no UID or PWD.
        assertEquals("connected", run("connect Host=localhost;AuthMech=3"));
        // The clients view shows the new session logged in under the principal's name.
        assertThat(run("cql SELECT username FROM system_views.clients WHERE username = 'client@EXAMPLE.COM' ALLOW FILTERING"),
            containsString("username\nclient@EXAMPLE.COM"));
        // A SASL protocol name the server does not take fails authentication.
        assertThat(run("connect Host=localhost;AuthMech=3;SASLProtocol=nosuch"),
            containsString("Failed to connect to localhost:9042: Authentication error"));
    }
}
