package cloud.ixvoro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The one HTTPS stand-in for the servers that the app calls. It listens on port 443 of the
 * loopback address to which the build's hosts file points the names that the code uses, with the
 * certificate that the build makes. Each stand-in adds its routes, and keeps its own state.
 */
public final class StubServer {

  private static HttpsServer server;

  private StubServer() {
  }

  /** Serves requests whose path starts with {@code prefix}, starting the server first. */
  public static synchronized void route(String prefix, HttpHandler handler) {
    try {
      if (server == null) {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
          keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app.ixvoro.cloud"), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(run -> {
          Thread thread = new Thread(run, "stub-server");
          thread.setDaemon(true);
          return thread;
        }));
        server.start();
      }
      try {
        server.removeContext(prefix);
      } catch (IllegalArgumentException none) {
        // not routed yet
      }
      server.createContext(prefix, handler);
    } catch (Exception e) {
      throw new IllegalStateException("stand-in server not started", e);
    }
  }

  /** The request body as text. */
  public static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Answers with a status and a JSON (or other text) body. */
  public static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
