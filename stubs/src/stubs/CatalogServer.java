// Stand-in for the catalog server at https://tillpoint.example/download/, which can't be reached
// here: an HTTPS server on this machine's port 443 that serves the files of one folder and answers
// 404 for whatever that folder lacks. stubs/build.sh makes its files, its key store and the hosts
// file; the JVM that runs the tests or the start sends tillpoint.example to 127.0.0.1 and trusts
// the key store's certificate (pom.xml), so the app's own URLs stay as they are. It runs in a JVM
// of its own: java -cp target/test-classes stubs.CatalogServer target/stubs/www
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static Path root;

    private CatalogServer() {}

    /** args[0]: the folder to serve; its parent holds keystore.p12. */
    public static void main(String[] args) throws Exception {
        root = Paths.get(args[0]).toAbsolutePath();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolveSibling("keystore.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", CatalogServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Catalog server stand-in: https://tillpoint.example/ serves " + root);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
        exchange.close();
    }
}
