/*
 * Checks, on Linux only, that some security key's match string names Linux and ends with this
 * machine's ID from the machine-id file; the test is skipped elsewhere.
 */
package dortatia.security;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SecurityKeyManagerTest {

  @Test
  void keysHoldThisMachinesLinuxMachineID() throws IOException {
    Path idFile = Path.of("/etc/machine-id");
    // Falls back to the D-Bus copy of the ID when /etc/machine-id cannot be read.
    if (!Files.isReadable(idFile))
      idFile = Path.of("/var/lib/dbus/machine-id");
    assumeTrue(System.getProperty("os.name").startsWith("Linux") && Files.isReadable(idFile));
    String id = Files.readString(idFile).trim();

    // If the check fails, the listing of all keys is printed as the message.
    assertTrue(Arrays.stream(SecurityKeyManager.getSecurityKeys())
        .map(SecurityKey::matchString)
        .anyMatch(s -> s.contains("Linux") && s.endsWith(":" + id)),
        SecurityKeyManager.listSecurityKeys());
  }
}
