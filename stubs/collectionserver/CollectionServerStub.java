/*
 * Stand-in for the PH collection server, which can't be had here. It serves, on this machine, what
 * the library's PhRestClientImpl calls: GET <base>manifest (the manifest file stored for the
 * collector id) and POST .../hyper/send (stores each upload, un-gzipped, one file per upload). It
 * serves HTTPS when given a PKCS12 keystore, can answer a given status to the next N requests, and
 * notes a request in proxy (absolute-URI) form as having come through a proxy.
 *
 * Start: java stubs/collectionserver/CollectionServerStub.java [--port 8090]
 *        [--manifests stubs/manifests] [--received target/received]
 *        [--keystore file.p12 --password secret] [--fail-status 503 --fail-count 2]
 */
package collectionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CollectionServerStub {

   private final HttpServer server;
   private final Path manifests;
   private final Path received;
   private final AtomicInteger uploadCount;
   private final AtomicInteger requestCount = new AtomicInteger();
   private final AtomicInteger proxiedRequestCount = new AtomicInteger();
   private final AtomicInteger failCount = new AtomicInteger();
   private volatile int failStatus;

   /**
    * Starts serving on localhost. Port 0 takes a free port; a null keystore serves plain HTTP.
    */
   public CollectionServerStub(int port, Path manifests, Path received, Path keystore, String password)
         throws Exception {
      this.manifests = manifests;
      this.received = Files.createDirectories(received);
      try (Stream<Path> files = Files.list(received)) {
         uploadCount = new AtomicInteger((int) files.count());
      }
      InetSocketAddress address = new InetSocketAddress("localhost", port);
      if (keystore == null) {
         server = HttpServer.create(address, 0);
      } else {
         KeyStore keyStore = KeyStore.getInstance("PKCS12");
         try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
         }
         KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagers.init(keyStore, password.toCharArray());
         SSLContext sslContext = SSLContext.getInstance("TLS");
         sslContext.init(keyManagers.getKeyManagers(), null, null);
         HttpsServer httpsServer = HttpsServer.create(address, 0);
         httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
         server = httpsServer;
      }
      server.createContext("/", this::handle);
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   /**
    * The next count requests are answered with the status, whatever they ask.
    */
   public void failNext(int status, int count) {
      failStatus = status;
      failCount.set(count);
   }

   public int getRequestCount() {
      return requestCount.get();
   }

   public int getProxiedRequestCount() {
      return proxiedRequestCount.get();
   }

   public void stop() {
      server.stop(0);
   }

   private void handle(HttpExchange exchange) throws IOException {
      requestCount.incrementAndGet();
      URI uri = exchange.getRequestURI();
      // A client sends the absolute URI only to a proxy.
      boolean proxied = uri.isAbsolute();
      if (proxied) {
         proxiedRequestCount.incrementAndGet();
      }
      byte[] body = exchange.getRequestBody().readAllBytes();
      Map<String, String> query = parseQuery(uri.getRawQuery());
      String method = exchange.getRequestMethod();
      int status = 404;
      byte[] answer = new byte[0];
      if (failCount.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
         status = failStatus;
         answer = ("Status " + status + " answered on purpose").getBytes(StandardCharsets.UTF_8);
      } else if ("GET".equals(method) && uri.getPath().endsWith("/manifest")) {
         Path manifest = manifests.resolve(fileName(query.get("collectorId")));
         if (Files.isRegularFile(manifest)) {
            status = 200;
            answer = Files.readAllBytes(manifest);
         } else {
            answer = "No manifest for this collector".getBytes(StandardCharsets.UTF_8);
         }
      } else if ("POST".equals(method) && uri.getPath().endsWith("/hyper/send")) {
         if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("content-encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
         }
         String collectorId = query.get("_c");
         Path upload = received.resolve(fileName(collectorId) + "-" + uploadCount.incrementAndGet());
         Files.write(upload, body);
         status = 201;
         System.out.println("received collector=" + collectorId + " instance=" + query.get("_i")
                            + " bytes=" + body.length + " stored in " + upload);
      }
      System.out.println(method + " " + uri + " -> " + status + (proxied ? " (through a proxy)" : ""));
      exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
   }

   private static String fileName(String collectorId) {
      return Paths.get(String.valueOf(collectorId)).getFileName().toString();
   }

   private static Map<String, String> parseQuery(String rawQuery) {
      Map<String, String> query = new HashMap<>();
      if (rawQuery != null) {
         for (String pair : rawQuery.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                      nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
         }
      }
      return query;
   }

   public static void main(String[] args) throws Exception {
      Map<String, String> options = new HashMap<>();
      for (int i = 0; i + 1 < args.length; i += 2) {
         options.put(args[i], args[i + 1]);
      }
      String keystore = options.get("--keystore");
      CollectionServerStub stub = new CollectionServerStub(
            Integer.parseInt(options.getOrDefault("--port", "8090")),
            Paths.get(options.getOrDefault("--manifests", "stubs/manifests")),
            Paths.get(options.getOrDefault("--received", "target/received")),
            keystore == null ? null : Paths.get(keystore),
            options.get("--password"));
      stub.failNext(Integer.parseInt(options.getOrDefault("--fail-status", "503")),
                    Integer.parseInt(options.getOrDefault("--fail-count", "0")));
      System.out.println("Collection server stand-in at " + (keystore == null ? "http" : "https")
                         + "://localhost:" + stub.getPort() + "/v1/; manifests from " + stub.manifests
                         + "; uploads stored in " + stub.received);
   }
}
