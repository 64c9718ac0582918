package dortatia.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * The vendor's licence database, delivered as a jar (from the vendor's server or as a key file the
 * user installs) whose entry {@link #DATABASE_ENTRY} is encrypted with a key derived from the
 * passphrase. Once decrypted it is an XML document of client records (attribute ID), each holding
 * the match strings of the machine keys it covers (Key) and its feature records (Feature, with
 * Name and Expiry). A feature is licensed to a machine when a client record holds one of its keys
 * and a feature record of that name whose expiry date has not passed. Anything that does not
 * decrypt and parse as such a document is refused.
 */
public class SecurityDatabase
{
    private static final String CLASS_NAME = "SecurityDatabase";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    static final String DATABASE_ENTRY = "SecurityDatabase.xml";

    private static final int SALT_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;
    private static final int KEY_ITERATIONS = 65536;
    private static final int CONNECT_TIME_OUT = 5000;
    private static final int READ_TIME_OUT = 10000;

    private final Document document;

    private SecurityDatabase(Document document)
    {
        this.document = document;
    }

    /**
     * Loads the database from a URL, such as the vendor's download address.
     *
     * @return the database
     * @throws IOException if it cannot be read or is not a database opened by this passphrase
     */
    public static SecurityDatabase load(String url, String passphrase) throws IOException
    {
        final URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIME_OUT);
        connection.setReadTimeout(READ_TIME_OUT);
        try (InputStream in = connection.getInputStream()) {
            return fromJar(in.readAllBytes(), passphrase);
        }
    }

    /**
     * Loads the database from a key file.
     *
     * @return the database, or null if the file cannot be read or is not a database opened by this
     *         passphrase
     */
    public static SecurityDatabase load(Path file, String passphrase)
    {
        try {
            return fromJar(Files.readAllBytes(file), passphrase);
        } catch (final IOException e) {
            logger.log(Level.WARNING, "Cannot load security database " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static SecurityDatabase fromJar(byte[] jar, String passphrase) throws IOException
    {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (DATABASE_ENTRY.equals(entry.getName())) {
                    final byte[] plain = decrypt(zin.readAllBytes(), passphrase);
                    final Document document = new SAXBuilder().build(new ByteArrayInputStream(plain));
                    if (!"SecurityDatabase".equals(document.getRootElement().getName()))
                        throw new IOException("Not a security database");
                    return new SecurityDatabase(document);
                }
            }
        } catch (final JDOMException e) {
            throw new IOException("Security database is not readable", e);
        }
        throw new IOException("No security database found");
    }

    private static byte[] decrypt(byte[] data, String passphrase) throws IOException
    {
        if (passphrase == null || data.length <= SALT_LENGTH + NONCE_LENGTH)
            throw new IOException("Security database is not readable");
        try {
            final byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
            final PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, KEY_ITERATIONS, 256);
            final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, data, SALT_LENGTH, NONCE_LENGTH));
            return cipher.doFinal(data, SALT_LENGTH + NONCE_LENGTH, data.length - SALT_LENGTH - NONCE_LENGTH);
        } catch (final GeneralSecurityException e) {
            // A wrong passphrase or altered content fails the authentication tag.
            throw new IOException("Security database is not readable", e);
        }
    }

    /**
     * @return the database's version attribute, or null if it has none
     */
    public String getVersion()
    {
        return document.getRootElement().getAttributeValue("Version");
    }

    /**
     * @param keys this machine's keys
     * @param featurePrefix the start of the feature names wanted
     * @param clientID the client whose records are wanted, or null for any client
     * @return the feature records whose name starts with the prefix, in the client records that
     *         hold one of the keys; each record's parent is its client record
     */
    public List<Element> getFeatureRecords(SecurityKey[] keys, String featurePrefix, String clientID)
    {
        final Set<String> matchStrings = new HashSet<String>();
        for (final SecurityKey key : keys) {
            matchStrings.add(key.matchString());
        }

        final List<Element> records = new ArrayList<Element>();
        for (final Element client : document.getRootElement().getChildren("Client")) {
            if (clientID != null && !clientID.equals(client.getAttributeValue("ID")))
                continue;

            boolean keyMatched = false;
            for (final Element key : client.getChildren("Key")) {
                keyMatched |= matchStrings.contains(key.getTextTrim());
            }
            if (!keyMatched)
                continue;

            for (final Element feature : client.getChildren("Feature")) {
                final String name = feature.getAttributeValue("Name");
                if (name != null && name.startsWith(featurePrefix))
                    records.add(feature);
            }
        }
        return records;
    }

    /**
     * Checks that the feature is licensed to one of the keys on the given date, and then sets the
     * date to the expiry of the record that licenses it (the latest, if several do).
     *
     * @param date the date to check; on success it holds the expiry
     * @throws GeneralSecurityException if no record licenses the feature on that date
     */
    public void checkFeatureValid(SecurityKey[] keys, String feature, String clientID, Date date) throws GeneralSecurityException
    {
        final ZoneId zone = ZoneId.systemDefault();
        final LocalDate day = date.toInstant().atZone(zone).toLocalDate();
        LocalDate expiry = null;

        for (final Element record : getFeatureRecords(keys, feature, clientID)) {
            if (!feature.equals(record.getAttributeValue("Name")))
                continue;
            try {
                final LocalDate recordExpiry = LocalDate.parse(record.getAttributeValue("Expiry", ""));
                if (!recordExpiry.isBefore(day) && (expiry == null || recordExpiry.isAfter(expiry)))
                    expiry = recordExpiry;
            } catch (final DateTimeParseException e) {
                logger.log(Level.WARNING, "Bad expiry in record of " + feature, e);
            }
        }

        if (expiry == null)
            throw new GeneralSecurityException("No valid licence for " + feature);

        date.setTime(expiry.atStartOfDay(zone).toInstant().toEpochMilli());
    }
}
