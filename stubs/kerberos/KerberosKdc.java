// Starts a real KDC (Apache Kerby's SimpleKdcServer) on localhost, TCP only, for AuthMech 3 against
// the Cassandra of cassandra/start.sh; not part of the driver. Run by start.sh in the source-file
// mode of java, with the class path of stubs/kerberos/pom.xml. It writes to <dir>:
//   krb5.conf         Kerby's client configuration (for -Djava.security.krb5.conf)
//   cassandra.keytab  the service principal cassandra/localhost, for the authenticator in Cassandra
//   client.ccache     the ticket cache of the user principal (for KRB5CCNAME)
//
// Arguments: <dir> <port> <realm> <user principal> <its password>

import java.io.File;
import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class KerberosKdc
{
    public static void main(String[] args) throws Exception
    {
        File dir = new File(args[0]);
        String realm = args[2];
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(realm);
        kdc.setKdcTcpPort(Integer.parseInt(args[1]));
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();

        kdc.createAndExportPrincipals(new File(dir, "cassandra.keytab"), "cassandra/localhost@" + realm);
        kdc.createPrincipal(args[3] + "@" + realm, args[4]);
        KrbClient client = kdc.getKrbClient();
        client.storeTicket(client.requestTgt(args[3] + "@" + realm, args[4]), new File(dir, "client.ccache"));
        System.out.println("KDC ready");
        Thread.currentThread().join();
    }
}
