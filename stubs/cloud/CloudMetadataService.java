// Stand-in for the cloud metadata service that a secure connection bundle names (the cloud itself
// is not part of this project). An HTTPS server that answers GET /metadata with the contact info of
// the running Cassandra node, read from its system.local when asked; the node takes TLS on its own
// native port, so that port is the SNI proxy address. Run by cassandra/start-cloud.sh in the
// source-file mode of java, with Cassandra's class path (it holds the DataStax driver).
//
// Arguments: <key store (PKCS12)> <its password> <service port> <Cassandra host> <native port> <user> <password>

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudMetadataService
{
    public static void main(String[] args) throws Exception
    {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0]))
        {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        int nativePort = Integer.parseInt(args[4]);
        Session session = Cluster.builder().addContactPoint(args[3]).withPort(nativePort)
            .withCredentials(args[5], args[6]).build().connect();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[2])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/metadata", exchange -> answer(exchange, session, nativePort));
        server.start();
    }

    private static void answer(HttpExchange exchange, Session session, int nativePort) throws java.io.IOException
    {
        int status = 200;
        String body;
        try
        {
            Row local = session.execute("SELECT data_center, host_id FROM system.local").one();
            body = "{\"contact_info\": {\"type\": \"sni_proxy\", \"local_dc\": \"" + local.getString("data_center")
                + "\", \"contact_points\": [\"" + local.getUUID("host_id") + "\"], \"sni_proxy_address\": \"localhost:"
                + nativePort + "\"}}";
        }
        catch (RuntimeException e)
        {
            status = 503;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
