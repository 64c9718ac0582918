package uk.co.zentebex.util;

import java.util.logging.Logger;

/**
 * Quit Methods. This class is responsible for quitting the application. If
 * you want to exit abnormally use quit(false). If the system is shutting down
 * normally it should call quit().
 *
 */
public class SystemQuitter {

    /**
     * ClassName
     */
    private static final String CLASS_NAME = SystemQuitter.class.getName();

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Don't allow the construction of objects of this type, use the static
     * members instead.
     */
    private SystemQuitter() {
    }

    /**
     * Exit the system in error free mode.
     */
    public static final void quit() {
        quit(true);
    }

    /**
     * Exit the system
     *
     * @param errorFree true if error free
     */
    public static final void quit(final boolean errorFree) {

        // 0 reports a normal exit and 1 an error to the launching process.
        final int errVal = errorFree ? 0 : 1;
        logger.info("About to exit SmartType "
                + (errorFree ? "without" : "with")
                + " errors");

        // System.exit does not return; shutdown hooks run before the JVM stops.
        System.exit(errVal);
    }
}
