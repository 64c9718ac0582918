/*
 * Tests SecurityDatabase.load in its two forms. Given a path, it returns null for a file that is
 * not a jar, for a jar whose database entry does not decrypt with the passphrase, and for a file
 * that does not exist. Given a URL string, it throws IOException when nothing answers or the
 * content is not a jar.
 */
package dortatia.security;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence database fails closed: anything that is not a genuine database is refused. */
class SecurityDatabaseTest {

  @Test
  void fileThatIsNoDatabaseGivesNull(@TempDir Path dir) throws IOException {
    Path text = Files.writeString(dir.resolve("Security.jar"), "not a jar");
    assertNull(SecurityDatabase.load(text, "passphrase"));

    // A jar whose database entry does not decrypt with the passphrase.
    Path jar = dir.resolve("SecurityKey.jar");
    try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jout = new JarOutputStream(out)) {
      jout.putNextEntry(new ZipEntry(SecurityDatabase.DATABASE_ENTRY));
      // The entry carries the database's name but holds 64 zero bytes, so the jar opens and
      // decryption is what fails.
      jout.write(new byte[64]);
    }
    assertNull(SecurityDatabase.load(jar, "passphrase"));
    // A file that does not exist also gives null rather than an exception.
    assertNull(SecurityDatabase.load(dir.resolve("missing.jar"), "passphrase"));
  }

  @Test
  void urlFormFailsOffline(@TempDir Path dir) throws IOException {
    int closedPort;
    // The port comes from a server socket that is closed straight away, so a connection to it is
    // normally refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    assertThrows(IOException.class,
        () -> SecurityDatabase.load("http://localhost:" + closedPort + "/Downloads/Security.jar", "passphrase"));

    Path text = Files.writeString(dir.resolve("Security.jar"), "not a jar");
    // The same kind of non-jar file that gave null in the path form throws here when given as a
    // file: URI.
    assertThrows(IOException.class, () -> SecurityDatabase.load(text.toUri().toString(), "passphrase"));
  }
}
