/*
 * Builds the machine's security keys once, caches them in a static Vector and hands out array
 * snapshots of them. The first getSecurityKeys call runs each key class's createSecurityTokenList
 * in the order shown, so the keys appear in that order. Later calls reuse the cache until reset
 * clears it. listSecurityKeys formats the same keys as an indented, framed text block.
 */
package dortatia.security;

import java.util.Vector;

/**
 * The SecurityKeyManager which manages a Vector of SecurityKeys
 */
public class SecurityKeyManager
{
    private static Vector<SecurityKey> securityKeys = null;

    public final static SecurityKey[] getSecurityKeys()
    {
        if (securityKeys == null) {
            securityKeys = new Vector<SecurityKey>();

            if (securityKeys != null) {
                SecurityKeyMacAddress.createSecurityTokenList(securityKeys);
                SecurityKeyLocalAddress.createSecurityTokenList(securityKeys);
                SecurityKeySystemProperty.createSecurityTokenList(securityKeys);
                SecurityKeyAppleSerial.createSecurityTokenList(securityKeys);
                SecurityKeyWindowsSerial.createSecurityTokenList(securityKeys);
                SecurityKeyWindowsUUID.createSecurityTokenList(securityKeys);
                SecurityKeyLinuxMachineID.createSecurityTokenList(securityKeys);
            }
        }

        // Each call returns a new array, so changing the returned array leaves the cache as it
        // was.
        return securityKeys.toArray(new SecurityKey[0]);
    }

    public final static String listSecurityKeys()
    {
        final SecurityKey[] securityKeys = getSecurityKeys();
        final StringBuffer sb = new StringBuffer("\n=== Security Keys ===\n");
        if (securityKeys != null) {
            for (final SecurityKey key : securityKeys) {
                sb.append("   " + key.matchString() + "\n");
            }
        }
        sb.append( "=====================\n");

        return sb.toString();
    }

    /* Clears the cached keys so they are rebuilt on the next request. */
    public final static void reset() {
          securityKeys = null;
    }


    /** simple test driver */
    public static void main(String[] args)
    {
      for (final SecurityKey key : getSecurityKeys()) {
           System.out.printf("key: %s\n", key.matchString());
      }
    }
}
