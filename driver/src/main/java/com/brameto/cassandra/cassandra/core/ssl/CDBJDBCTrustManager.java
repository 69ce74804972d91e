/*
 * Checks a server's certificate against the host name given to the constructor. checkServerTrusted
 * inspects only the first certificate of the chain and flags it as self-signed when its issuer and
 * subject names are equal. verify then applies the self-signed and name-check options and extracts
 * the subject CN, which matchName compares with the host. A failed check throws
 * CertificateException.
 */
package com.brameto.cassandra.cassandra.core.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.X509TrustManager;

public class CDBJDBCTrustManager implements X509TrustManager
{
    private boolean m_validating = false;
    private boolean m_allowSelfSigned = true;
    private boolean m_certNamesMismatch = false;
    private String m_host;

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
    throws CertificateException
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
    throws CertificateException
    {
        // m_validating is set only by the constructors that take a host.
        if (m_validating)
        {
            boolean result = false;
            String fullName = x509Certificates[0].getSubjectX500Principal().getName();
            boolean isSelfSigned = false;
            if (x509Certificates[0].getIssuerDN().equals(x509Certificates[0].getSubjectDN()))
            {
                isSelfSigned = true;
            }

            result = verify(fullName, isSelfSigned);
            if (false == result)
            {
                throw new CertificateException("The certificate chain is not verified.");
            }
        }
    }

    private boolean verify(String fullName, boolean isSelfSigned)
    {
        boolean verified = false;

        // When name checking is off, a self-signed certificate is accepted without looking at its
        // name; a certificate with a different issuer still goes through the CN comparison below.
        if (m_certNamesMismatch && m_allowSelfSigned && isSelfSigned)
        {
            return true;
        }

        if (false == m_allowSelfSigned && isSelfSigned)
        {
            return false;
        }

        // Takes the first CN in the order getRdns returns the RDNs. If the subject has no CN, cn
        // stays empty and only an empty host can match; a subject that cannot be parsed fails
        // verification.
        String cn = "";
        try
        {
            LdapName name = new LdapName(fullName);
            for (Rdn rdn : name.getRdns())
            {
                if (rdn.getType().equalsIgnoreCase("CN"))
                {
                    cn = rdn.getValue().toString();
                    break;
                }
            }
        }
        catch (InvalidNameException e)
        {
            return false;
        }

        verified = matchName(cn);

        return verified;
    }

    private boolean matchName(String cn)
    {
        boolean result = false;

        int cnIndex, hostIndex;
        cnIndex = hostIndex = 0;

        // Compares case-insensitively, and '*' matches one label of the host. For CN
        // "*.node.local" against host "db1.node.local", '*' skips "db1" up to the dot, then
        // ".node.local" matches character by character and both indices reach their ends, giving
        // true. Any other mismatch stops the scan.
        while (cnIndex < cn.length() && hostIndex < m_host.length())
        {
            if (Character.toUpperCase(cn.charAt(cnIndex))
            == Character.toUpperCase(m_host.charAt(hostIndex)))
            {
                cnIndex++;
                hostIndex++;
                continue;
            }

            if (cn.charAt(cnIndex) == '*')
            {
                // A wildcard consumes the host name up to the next label separator.
                while (hostIndex < m_host.length() && m_host.charAt(hostIndex) != '.')
                {
                    hostIndex++;
                }

                cnIndex++;
                continue;
            }
            else
            {
                break;
            }
        }

        // Both strings must be fully consumed, so a CN that is only a prefix of the host, or
        // longer than it, does not match.
        if (cnIndex == cn.length() && hostIndex == m_host.length())
        {
            result = true;
        }

        return result;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }

    public CDBJDBCTrustManager()
    {
    }

    public CDBJDBCTrustManager(String host)
    {
        m_validating = true;
        m_host = host;
    }

    public CDBJDBCTrustManager(boolean allowSelfSignedCert, boolean validateCertName, String host)
    {
        m_validating = true;
        m_allowSelfSigned = allowSelfSignedCert;
        m_certNamesMismatch = !validateCertName;
        m_host = host;
    }
}
