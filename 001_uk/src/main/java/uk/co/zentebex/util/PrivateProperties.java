package uk.co.zentebex.util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.newui.CaseFolder;

/**
 * This class manages all of the dynamic configuration properties, eg. entries
 * in the .properties files which can be changed at runtime and require no
 * recompilations.
 *
 * The properties are read from {@code SmartType_Setup.properties}, in this
 * order:
 *
 * 1. the resource in the application jar
 * 2. the file in the case root support folder
 * 3. the file in the user application support folder
 *
 * Properties read later override those read earlier.
 *
 */
public class PrivateProperties {

    /**
     * ClassName
     */
    private static final String CLASS_NAME = PrivateProperties.class.getName();

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * The main properties file
     */
    private static final String kPropertiesFilename = "SmartType_Setup.properties";

    /**
     * A Properties object - returned after calling @see{loadProps}
     */
    private Properties mProperties = loadProps();

    /**
     * The singleton instance
     */
    private static PrivateProperties sInst;

    /**
     * A cache of property colours, to avoid repeat re-computations.
     */
    private static HashMap<String, Color> sColoursCache;

    /**
     * Create the singleton instance if it has not already been so created
     */
    public static void create() {
        // Only the first call builds the instance, so the files are read once per run. The getters
        // and setProperty call it too, so a class run without the application's start (the main
        // of CaseView or SplashScreen) still finds the properties.
        if (sInst == null) {
            sInst = new PrivateProperties();
        }
    }

    /**
     * Constructor - falls back to an empty set of properties if none were
     * loaded.
     */
    private PrivateProperties() {
        // The field initialiser runs loadProps before this body. It yields null when no source was
        // found, so from here on mProperties is never null.
        if (mProperties == null) {
            mProperties = new Properties();
        }
    }

    /**
     * Return the named property
     *
     * @param propName Name of the private property
     * @return Property value
     */
    public static String getProperty(final String propName) {
        create();
        return sInst.mProperties.getProperty(propName);
    }

    /**
     * Get a property identified by a path/property pair.
     *
     * @param path top level property name
     * @param propName sub level property name
     * @return the property value
     */
    public static String getProperty(final String path, final String propName) {
        // The key is the two parts joined by a dot, so ("shortcut.toolbar", "zoom") reads the key
        // "shortcut.toolbar.zoom".
        create();
        return sInst.mProperties.getProperty(path + "." + propName);
    }

    /**
     * Get the named boolean property - if valid
     *
     * @param propName Property name
     * @param defaultValue Value to return if missing
     * @return Boolean property value
     */
    public static boolean getBooleanProperty(final String propName,
            final boolean defaultValue) {

        final String s = getProperty(propName);
        // Boolean.valueOf is true only for "true" in any case. Any other value that is present,
        // such as "yes" or "1", gives false, not the default.
        return s != null ? Boolean.valueOf(s) : defaultValue;
    }

    /**
     * Get the named int property - if valid
     *
     * @param propName Property name
     * @param defaultValue Value to return if missing or mis-formatted
     * @return Int property value
     */
    public static int getIntProperty(final String propName,
            final int defaultValue) {

        final String s = getProperty(propName);
        if (s != null) {
            try {
                // Properties.load keeps trailing blanks in a value and parseInt does not trim, so
                // "12 " falls back to the default.
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // fall back to the default value
            }
        }

        return defaultValue;
    }

    /**
     * Get the named float property - if valid
     *
     * @param propName Property name
     * @param defaultValue Value to return if missing or mis-formatted
     * @return Float property value
     */
    public static float getFloatProperty(final String propName,
            final float defaultValue) {

        final String s = getProperty(propName);
        if (s != null) {
            try {
                return Float.parseFloat(s);
            } catch (NumberFormatException e) {
                // fall back to the default value
            }
        }

        return defaultValue;
    }

    /**
     * Get the named colour property - if valid. If the property does not exist
     * or is mis-formatted the return colour is set to the passed 'defaultColor'
     * value
     *
     * @param propName Property name
     * @param defaultColour Colour to return if missing or mis-formatted
     * @return ...property colour
     */
    public static Color getColorProperty(final String propName,
            final Color defaultColour) {
        Color col;
        // Once a name is cached, its colour is fixed for the run. Later setProperty calls and
        // different defaults passed in later calls are not seen.
        if (sColoursCache != null) {
            if (sColoursCache.containsKey(propName)) {
                col = sColoursCache.get(propName);
                return col;
            }
        } else {
            sColoursCache = new HashMap<>();
        }

        String str = getProperty(propName);
        if (str != null) {
            // The order is red, green, blue, alpha. Alpha starts at 1.0 (opaque) and any component
            // not read stays 0.
            float[] floatVals = {0.0f, 0.0f, 0.0f, 1.0f};
            int bra = str.indexOf('(');
            int ket = str.indexOf(')');
            // Only the text between the first '(' and the first ')' is parsed. For example "rgb(1,
            // 0.5, 0)" gives Color(1.0, 0.5, 0.0, 1.0).
            if (bra >= 0 && ket > bra) {
                str = str.substring(bra + 1, ket).trim();
                StringTokenizer toker = new StringTokenizer(str, ",");
                int i = 0;
                try {
                    // At most four numbers are read and any further ones are ignored. Each is
                    // clamped to 0..1, so "(2, -1, 0.5)" gives (1.0, 0.0, 0.5).
                    while (toker.hasMoreTokens() && i < 4) {
                        str = toker.nextToken();
                        floatVals[i] = Float.parseFloat(str);
                        if (floatVals[i] < 0.0f) {
                            floatVals[i] = 0.0f;
                        }
                        if (floatVals[i] > 1.0f) {
                            floatVals[i] = 1.0f;
                        }
                        i++;
                    }
                } catch (NumberFormatException e) {
                    // A malformed number caches the default, so later calls do not parse again.
                    sColoursCache.put(propName, defaultColour);
                    return defaultColour;
                }

                // Two numbers are enough and blue then stays 0, so "(1, 1)" gives opaque yellow.
                if (i >= 2) {
                    col = new Color(floatVals[0], floatVals[1], floatVals[2], floatVals[3]);
                    sColoursCache.put(propName, col);
                    return col;
                }

            }
        }
        // A missing property, missing brackets, or fewer than two numbers all cache and return the
        // default.
        sColoursCache.put(propName, defaultColour);
        return defaultColour;
    }

    /**
     * Add a property into the internal private properties cache. Used to
     * override properties set in external files.
     *
     *
     * @param key
     * @param value
     */
    public static void setProperty(final String key, final String value) {
        // This overrides the loaded value for later lookups. Colours already cached by
        // getColorProperty keep their old value.
        create();
        sInst.mProperties.put(key, value);
    }

    /**
     * Loads the jar resource and then the property files from the case root
     * support folder and the user application support folder, each overriding
     * the properties loaded before it.
     *
     * @return A properties instance containing the cumulative properties, or
     * null if none were found
     */
    private static Properties loadProps() {
        Properties theProperties = null;

        logger.info("Attempting to load resource from appication jar: 'SmartType_Setup.properties'");

        // The order is jar, then case root, then user folder. Each later load overwrites keys of
        // the same name, so the user file wins.
        InputStream is = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(kPropertiesFilename);

        if (is != null) {
            logger.info(String.format("Loaded resource '%s' from application jar", kPropertiesFilename));
            try (InputStream in = is) {
                theProperties = loadProps(null, in);  // load the top level properties
            } catch (IOException e) {
                logger.warning("Error closing properties resource: " + e.toString());
            }
        }

        /**
         * Load properties from the case root.
         */
        Path propsDir = CaseFolder.getCaseRootSupportPath();
        if (propsDir != null) {
            Path propsPath = propsDir.resolve(kPropertiesFilename);
            // The accumulated container is passed in so that file keys override jar keys. If
            // nothing was loaded yet and the file is unreadable, the result stays null.
            theProperties = loadProps(theProperties, propsPath);
        }

        /**
         * Load properties from the user application support folder
         */
        propsDir = AbstractPlatformUtils.getUserApplicationSupportFolder();
        if (propsDir != null) {
            Path propsPath = propsDir.resolve(kPropertiesFilename);
            theProperties = loadProps(theProperties, propsPath);
        }


        /**
         * Log the config properties after loading them.
         */
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final PrintStream pos = new PrintStream(bos);
        if (theProperties != null) {
            // Properties.list shortens values longer than 40 characters, so the log can show
            // cut-off values.
            theProperties.list(pos);
            logger.info("The config properties are:\n\n" + bos.toString() + "\n\n");
        } else {
            logger.warning("The hard coded config properties were not found\n\n");
        }

        // Null when no source existed; the constructor replaces it with an empty set.
        return theProperties;
    }

    /**
     * Load the properties <b>stream</b> into the passed properties container.
     * If the passed properties handle is {@code null} A new properties object
     * is created.
     *
     * @param props the properties container to load sub-properties into
     * @param propStream A stream of properties
     * @return the resulting properties instance
     */
    private static Properties loadProps(Properties props, final InputStream propStream) {

        logger.info("loading properties from stream: " + propStream.toString());

        if (props == null) {
            props = new Properties();
        }

        try {
            // An InputStream is read as ISO 8859-1. Keys read before an IOException stay in the
            // container and the error is only logged.
            props.load(propStream);
        } catch (IOException e) {
            logger.severe("failed to read properies from stream");
        }

        return props;
    }

    /**
     * Load the properties <b>file</b> into the passed properties container. If
     * the passed properties handle is <i>null</i> A new properties object is
     * created when the file is readable.
     *
     * @param props the properties container to load sub-properties into
     * @param path A file path to a proerties file
     * @return the resulting properties instance
     */
    private static Properties loadProps(Properties props, final Path path) {

        logger.info("loading properties from " + path.toAbsolutePath());

        // A missing or unreadable file returns props unchanged, which can be null.
        if (Files.isReadable(path)) {
            try (InputStream is = Files.newInputStream(path)) {
                props = loadProps(props, is);
            } catch (IOException e) {
                logger.warning("Error opening user Properties file: " + e.toString());
            }
        }

        return props;
    }

    /**
     * Test to see if the property is being translated - this sort of property
     * translation is useful to ease the global switching between two property
     * values. For example a map of prop1 -> prop2 -> prop3, say prop1 and prop2
     * represent two mooted translations of a value, while prop3 is the actual
     * value.
     *
     */
    public static String getTranslatedProperty(String name) {
        // Each value is used as the next key until a name has no property. With prop1=prop2 and
        // prop2=prop3 and no key prop3, the result is "prop3". A name with no property returns
        // itself. Chains must not lead back to an earlier name, since only a name with no property
        // stops the loop.
        if (name == null) {
            return null;
        }

        String translatedName = null;
        do {
            translatedName = getProperty(name);

            if (translatedName != null) {
                name = translatedName;
            }
        } while (translatedName != null);
        return name;
    }

    /**
     * Loads and logs the properties.
     *
     * @param argv unused
     */
    public static void main(final String[] argv) {

        // This calls loadProps directly, so it only logs the merged properties and leaves sInst
        // unset.
        loadProps();
    }
}
