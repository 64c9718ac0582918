/*
 * Checks that resources are listed and looked up through the thread's context class loader against
 * a jar. Also checks how an HTML directory page served over HTTP is parsed. Each test builds its
 * own fixture and undoes it in a finally block.
 */
package uk.co.zentebex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Resources as the program finds them when it runs from its jar, and the example-case listing. */
class AbstractPlatformUtilsTest {

  @Test
  void listsResourceFoldersInsideJar(@TempDir Path tmp) throws Exception {
    Path jar = tmp.resolve("res.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      // The entries are empty, mouse has no directory entry of its own, and b.xml is written
      // before a.xml. Folders must therefore be derived from paths, and the results sorted.
      for (String e : new String[] {"species/", "species/human/", "species/human/species.xml",
          "species/mouse/species.xml", "printTemplates/", "printTemplates/b.xml", "printTemplates/a.xml", "printTemplates/notes.txt"}) {
        out.putNextEntry(new JarEntry(e));
        out.closeEntry();
      }
    }
    Thread thread = Thread.currentThread();
    ClassLoader saved = thread.getContextClassLoader();
    // A null parent keeps the classpath out, so only the jar's entries can be found.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null)) {
      thread.setContextClassLoader(cl);
      assertEquals(List.of("human", "mouse"), AbstractPlatformUtils.listSmartTypeResources("species", null));
      assertEquals(List.of("a.xml", "b.xml"), AbstractPlatformUtils.listSmartTypeResources("printTemplates", "*.xml"));
      // A leading slash is accepted, and a resource that is absent gives null rather than an
      // exception.
      assertNotNull(AbstractPlatformUtils.getSmartTypeResource("/species/human/species.xml"));
      assertNull(AbstractPlatformUtils.getSmartTypeResourceAsStream("species/rat/species.xml"));
    } finally {
      // The saved loader is restored even when an assertion fails, so later tests see the usual
      // classpath.
      thread.setContextClassLoader(saved);
    }
  }

  @Test
  void webDirectoryGivesTheEntriesItLinksTo() throws Exception {
    // The page mixes a sort link, a parent link, an upper-case anchor in single quotes and an
    // absolute link to another host. Only the three relative entries are expected, in page order
    // and still percent-encoded.
    String page = "<html><body><a href=\"?C=N;O=D\">Name</a> <a href=\"/Downloads/\">Parent Directory</a>"
        + "<a href=\"Case%20A.zip\">Case A.zip</a> <A HREF='readme.txt'>readme</A> <a href=\"old/\">old/</a>"
        + "<a href=\"http://elsewhere.example/x.zip\">x</a></body></html>";
    // Port 0 asks for a free port on the loopback address.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/Downloads/Cases/", ex -> {
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(body);
      }
    });
    server.start();
    try {
      String base = "http://localhost:" + server.getAddress().getPort() + "/Downloads/";
      List<String> entries = AbstractPlatformUtils.listWebDirectory(base + "Cases/");
      assertEquals(List.of("Case%20A.zip", "readme.txt", "old/"), entries);
      // readme.txt and old/ are removed here, so the returned list must be modifiable.
      entries.removeIf(e -> !e.endsWith(".zip"));  // CaseView keeps the zips
      // A listing that cannot be read reaches CaseView as the one exception it catches.
      assertThrows(MalformedURLException.class, () -> AbstractPlatformUtils.listWebDirectory(base + "none/"));
    } finally {
      server.stop(0);
    }
  }
}
