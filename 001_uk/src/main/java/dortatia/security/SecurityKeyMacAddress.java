/*
 * Looks up one hardware address for the local machine and, when one is found, wraps it as a key
 * whose match string is that address in dash-separated hex. createSecurityTokenList calls
 * GetMACAddress and adds a key only for a non-null result, so a machine with no usable interface
 * adds nothing to the list. GetMACAddress tries the interface bound to the local host address
 * first and falls back to the interface named en1. Any failure along the way yields null.
 */
package dortatia.security;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * A TokenPart consisting of a MAC address
 *
 */
class SecurityKeyMacAddress implements SecurityKey
{
    private static final String CLASS_NAME = "SecurityKeyMacAddress";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private byte[] MACAddress;

    private SecurityKeyMacAddress(byte[] MACAddress)
    {
        this.MACAddress = MACAddress;
    }

    @Override
    public String matchString()
    {
        if (MACAddress != null)
            return "MAC Address:" + bytesToHexString(MACAddress);

        return "MAC Address:invalid";
    }

    protected final static void createSecurityTokenList(Vector<SecurityKey> list) {
        final byte[] MACAddress = GetMACAddress();

        if (MACAddress != null) {
            list.add(new SecurityKeyMacAddress(MACAddress));
        }
    }

    private static byte[] GetMACAddress()
    {
        byte[] MACAddress = null;
        try {
            InetAddress address = InetAddress.getLocalHost();
            NetworkInterface ni = NetworkInterface.getByInetAddress(address);
            // A missing interface, or one whose name starts with lo0, sends the lookup to the
            // interface named en1.
            if (ni == null || ni.getName().startsWith("lo0")) {
                logger.warning("Failed to find hardware address for local host, looking for en1");
                ni = NetworkInterface.getByName("en1");
            }

            // The hardware address is read only when the java.version string compares at or after
            // "1.6" as text; otherwise MACAddress stays null.
            if (System.getProperty("java.version").compareTo("1.6") >= 0) {
                MACAddress = ni.getHardwareAddress();
            }
        } catch (final UnknownHostException uhe) { /* stop compiler complaint */
        } catch (final SocketException se) { /* stop compiler complaint */
        } catch (final Throwable t) { /* stop compiler complaint */
        }

        // Every exception ends with null here, including the one thrown when neither lookup found
        // an interface.
        return MACAddress;
    }

    static String bytesToHexString(byte[] bytes)
    {
        if (bytes == null)
            return null;

        StringBuffer b = new StringBuffer();
        for (int i=0; i < bytes.length; ++i) {
            if (i>0) b.append("-");
            // Each byte becomes two uppercase hex digits, so the bytes 0x00, 0x1A, 0xFF give
            // 00-1A-FF; Formatter prints a negative byte as its unsigned value.
            b.append(String.format("%02X", bytes[i]));
        }
        return b.toString();
    }


    public static void main(String[] args)
    {
        final byte[] macAddress = GetMACAddress();
        String macAddressText = "Unknown";
        if (macAddress != null)
            macAddressText = bytesToHexString(macAddress);

        JOptionPane.showMessageDialog(null, String.format("MAC Address: %s", macAddressText), "MAC Adrdess", JOptionPane.INFORMATION_MESSAGE);
    }
}
