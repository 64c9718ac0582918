/*
 * Stand-in for the vendor's download server, which cannot be had: serves one folder of example
 * cases (zip files) over HTTP on this machine, with an HTML directory listing, as the program's
 * "download an example case" job reads it (CaseView.handleDownloadExampleCase).
 *
 * Start: java -cp target/smarttype.jar examplecases.ExampleCaseServer [folder] [port]
 * (defaults: stubs/examplecases, 8765), then set exampleCases.url in SmartType_Setup.properties
 * to http://127.0.0.1:<port>/ .
 */
package examplecases;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ExampleCaseServer {

  private final HttpServer server;
  private final Path folder;

  /** Serves folder on the loopback address at port (0 picks a free one). */
  public ExampleCaseServer(Path folder, int port) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The address of the listing, ending in '/'. */
  public String getURL() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String name = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
    Path file = folder.resolve(name.substring(1)).normalize();
    byte[] body;
    int status = 200;
    if (!file.startsWith(folder) || !Files.exists(file)) {
      status = 404;
      body = "not found".getBytes(StandardCharsets.UTF_8);
    } else if (Files.isDirectory(file)) {
      StringBuilder sb = new StringBuilder("<html><body><h1>Index of " + name + "</h1>\n");
      try (Stream<Path> entries = Files.list(file)) {
        entries.sorted().forEach(p -> {
          String entry = p.getFileName().toString() + (Files.isDirectory(p) ? "/" : "");
          sb.append("<a href=\"").append(URLEncoder.encode(entry, StandardCharsets.UTF_8).replace("+", "%20")
              .replace("%2F", "/")).append("\">").append(entry).append("</a><br>\n");
        });
      }
      body = sb.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    } else {
      body = Files.readAllBytes(file);
      exchange.getResponseHeaders().set("Content-Type", "application/zip");
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/examplecases");
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
    ExampleCaseServer s = new ExampleCaseServer(folder, port);
    System.out.println("Serving " + s.folder + " at " + s.getURL());
  }
}
