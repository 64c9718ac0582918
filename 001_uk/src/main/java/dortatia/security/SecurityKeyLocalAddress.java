package dortatia.security;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A token holding the address the local host name resolves to.
 */
class SecurityKeyLocalAddress implements SecurityKey
{
    private static final String CLASS_NAME = "SecurityKeyLocalAddress";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private final String address;

    private SecurityKeyLocalAddress(String address)
    {
        this.address = address;
    }

    @Override
    public String matchString()
    {
        return "Local Address:" + address;
    }

    /**
     * Adds a key only when the host name resolves to an address other than the loopback, which
     * every machine shares; otherwise the list is left unchanged.
     */
    protected final static void createSecurityTokenList(Vector<SecurityKey> list)
    {
        try {
            final InetAddress localHost = InetAddress.getLocalHost();
            if (!localHost.isLoopbackAddress()) {
                list.add(new SecurityKeyLocalAddress(localHost.getHostAddress()));
            }
        } catch (final UnknownHostException e) {
            logger.log(Level.FINE, "No local host address", e);
        }
    }
}
