package dortatia.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A token holding the Linux machine id, the 32 hex digits systemd or D-Bus writes once when the
 * system is installed.
 */
class SecurityKeyLinuxMachineID implements SecurityKey
{
    private static final String CLASS_NAME = "SecurityKeyLinuxMachineID";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Read in this order; the D-Bus copy serves systems without the systemd one.
     */
    private static final String[] MACHINE_ID_FILES = { "/etc/machine-id", "/var/lib/dbus/machine-id" };

    private final String machineID;

    private SecurityKeyLinuxMachineID(String machineID)
    {
        this.machineID = machineID;
    }

    @Override
    public String matchString()
    {
        return "Linux Machine ID:" + machineID;
    }

    /**
     * Adds the key from the first machine-id file that holds a value; only Linux is supported,
     * silently return otherwise.
     */
    protected final static void createSecurityTokenList(Vector<SecurityKey> list)
    {
        if (!System.getProperty("os.name", "").startsWith("Linux"))
            return;

        for (final String fileName : MACHINE_ID_FILES) {
            final Path file = Paths.get(fileName);
            try {
                if (!Files.isReadable(file))
                    continue;
                final String id = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim();
                if (!id.isEmpty()) {
                    list.add(new SecurityKeyLinuxMachineID(id));
                    return;
                }
            } catch (final IOException e) {
                logger.log(Level.FINE, "Cannot read " + fileName, e);
            }
        }
    }
}
