// Stand-in for a Kerberos authenticator plug-in of Cassandra (Apache Cassandra has none of its
// own); not part of the driver. When the client's first token is a GSS-API token, it runs the SASL
// GSSAPI exchange under the JAAS login of the service keytab and authenticates the user principal's
// name, which must be a role WITH LOGIN; any other exchange goes to PasswordAuthenticator.
// cassandra/start.sh compiles it against Cassandra's class path and names it in cassandra.yaml, with
// -Djava.security.krb5.conf and -Dkerberos.keytab / -Dkerberos.principal (cassandra/localhost@REALM).
package com.brameto.cassandra.kerberos;

import java.net.InetAddress;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;
import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.auth.PasswordAuthenticator;
import org.apache.cassandra.exceptions.AuthenticationException;

public class KerberosAuthenticator extends PasswordAuthenticator
{
    /** The first byte of a GSS-API initial context token (RFC 2743, 3.1). */
    private static final byte GSS_TOKEN_TAG = 0x60;

    @Override
    public SaslNegotiator newSaslNegotiator(InetAddress clientAddress)
    {
        SaslNegotiator password = super.newSaslNegotiator(clientAddress);
        return new SaslNegotiator()
        {
            private Subject m_service;

            private SaslServer m_gssapi;

            @Override
            public byte[] evaluateResponse(byte[] token) throws AuthenticationException
            {
                if (null == m_gssapi && (0 == token.length || GSS_TOKEN_TAG != token[0]))
                {
                    return password.evaluateResponse(token);
                }
                try
                {
                    if (null == m_gssapi)
                    {
                        m_service = login();
                        String[] service = System.getProperty("kerberos.principal").split("[/@]");
                        m_gssapi = Subject.doAs(m_service, (PrivilegedExceptionAction<SaslServer>) () ->
                            Sasl.createSaslServer("GSSAPI", service[0], service[1],
                                Collections.singletonMap(Sasl.QOP, "auth"), callbacks -> authorize(callbacks)));
                    }
                    return Subject.doAs(m_service,
                        (PrivilegedExceptionAction<byte[]>) () -> m_gssapi.evaluateResponse(token));
                }
                catch (Exception e)
                {
                    Throwable cause = (e instanceof PrivilegedActionException) ? e.getCause() : e;
                    throw new AuthenticationException("Kerberos authentication failed: " + cause.getMessage(), cause);
                }
            }

            @Override
            public boolean isComplete()
            {
                return (null == m_gssapi) ? password.isComplete() : m_gssapi.isComplete();
            }

            @Override
            public AuthenticatedUser getAuthenticatedUser() throws AuthenticationException
            {
                return (null == m_gssapi)
                    ? password.getAuthenticatedUser() : new AuthenticatedUser(m_gssapi.getAuthorizationID());
            }
        };
    }

    /** The service's credentials, read from its keytab. */
    private static Subject login() throws Exception
    {
        Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", System.getProperty("kerberos.keytab"));
        options.put("principal", System.getProperty("kerberos.principal"));
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");
        LoginContext login = new LoginContext("Cassandra", null, null, new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        login.login();
        return login.getSubject();
    }

    /** The client authenticates as itself only. */
    private static void authorize(Callback[] callbacks)
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof AuthorizeCallback)
            {
                AuthorizeCallback authorize = (AuthorizeCallback) callback;
                authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
            }
        }
    }
}
