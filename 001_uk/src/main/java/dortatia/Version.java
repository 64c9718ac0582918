/*
 * Holds a version of four non-negative numbers and an optional identifier, read either from ints
 * or from strings such as "1.6.0_02-beta". Every numeric constructor ends in the five-argument
 * one, which rejects negatives and turns a blank identifier into null. The string constructor
 * reads each part with one Scanner by switching its delimiter between digits and non-digits.
 * compareTo orders versions field by field and then by identifier, and toString writes them back
 * in the same layout.
 */
package dortatia;

import java.util.Scanner;

public class Version implements Comparable<Version>{
    /**
     * Fields are package-private and are read directly from the other Version in compareTo; a null
     * identifier means there is none.
     */
    int featureMajor;
    int featureMinor;
    int maintenance;
    int update;
    String identifier;
    
    /**
     * Prints sample versions, then parses "1.6.0_02-beta" and the running JVM's java.version,
     * comparing each against a fresh parse of the same string.
     */
    public static void main(String[] args) {
        System.out.printf("%s\n", new Version(1,6,0,0,null));
        System.out.printf("%s\n", new Version(1,6,0,2,null));
        System.out.printf("%s\n", new Version(1,6,0,2,"beta"));
        String s = "1.6.0_02-beta";
        Version v = Version.valueOf(s);
        System.out.printf("'%s' = '%s' %d\n", s, v, v.compareTo(Version.valueOf(s)));
        
        String jvs = System.getProperty("java.version");
        Version jv  = Version.valueOf(jvs);
        System.out.printf("'%s' = '%s' %d\n", jvs, jv, jv.compareTo(Version.valueOf(jvs)));
        
        jv = Version.valueOf(System.getProperty("java.version"));
        
         jv = new Version(System.getProperty("java.version"));
        System.out.printf("'%s'.compareTo('%s')=%d\n",jv, "1.7",  jv.compareTo("1.7"));
    }

    /**
     * A blank identifier such as "  " is left null, so toString and compareTo treat it as having
     * no identifier.
     */
    public Version(int featureMajor, int featureMinor, int maintenance, int update, String identifier) {
        if (featureMajor < 0 || featureMinor < 0 || maintenance < 0 || update < 0) {
            throw new IllegalArgumentException("nagative version number");
        }
        this.featureMajor = featureMajor;
        this.featureMinor = featureMinor;
        this.maintenance = maintenance;
        this.update = update;
        if (identifier != null && ! identifier.trim().equals("")) {
            this.identifier = identifier;
        }
    }

    public Version(int featureMajor, int featureMinor) {
        this(featureMajor, featureMinor, 0, 0, null);
    }

    public Version(int featureMajor, int featureMinor, int maintenance) {
        this(featureMajor, featureMinor, maintenance, 0, null);
    }

    public Version(int featureMajor, int featureMinor, int maintenance, int update) {
        this(featureMajor, featureMinor, maintenance, update, null);
    }

    public Version(int featureMajor, int featureMinor, int maintenance, String identifier) {
        this(featureMajor, featureMinor, maintenance, 0, identifier);
    }
    
    /**
     * Parses forms like "1.6.0_02-beta" into 1, 6, 0, update 2 and identifier "beta". Major is
     * required; minor, maintenance, "_update" and "-identifier" are optional and default to 0
     * and null.
     */
    public Version(String s) {
        Scanner scanner= new Scanner(s);
        // With non-digits as delimiters, nextInt skips to the first run of digits, giving 1 for
        // "1.6.0_02-beta"; a string with no digits makes nextInt throw.
        scanner.useDelimiter("\\D");
        this.featureMajor = scanner.nextInt();
        // Minor and maintenance are read only when a '.' comes next, so "1.7_02" keeps 02 as update.
        scanner.useDelimiter("\\d");
        if (scanner.hasNext("\\.")) {
            scanner.next("\\.");
            scanner.useDelimiter("\\D");
            this.featureMinor = scanner.nextInt();
        }
        scanner.useDelimiter("\\d");
        if (scanner.hasNext("\\.")) {
            scanner.next("\\.");
            scanner.useDelimiter("\\D");
            // A trailing "." with no digits after it, as in "1.6.", leaves maintenance at 0.
            if (scanner.hasNextInt()) {
                this.maintenance = scanner.nextInt();
            }
        }
        // Only digits are delimiters, so the next token is a lone "_" only when an update follows
        // directly.
        scanner.useDelimiter("\\d");
        if (scanner.hasNext("_")) {
            scanner.next("_");
            scanner.useDelimiter("\\D");
            this.update = scanner.nextInt();
        }
        // With every character except '-' as a delimiter, the next token is a lone "-" only when
        // the identifier marker follows directly.
        scanner.useDelimiter("[^-]");
        if (scanner.hasNext("-")) {
            scanner.next("-");
            // The identifier runs up to the next whitespace, so "-beta" gives "beta".
            scanner.useDelimiter("\\s");
            this.identifier = scanner.next();
        }
    }

    @Override
    public int compareTo(Version version) {
        // Numbers are compared in order: major, minor, maintenance, then update; the first
        // difference decides.
        if (featureMajor < version.featureMajor) {
            return -1;
        } else if (featureMajor > version.featureMajor) {
            return 1;
        }
        if (featureMinor < version.featureMinor) {
            return -1;
        } else if (featureMinor > version.featureMinor) {
            return 1;
        }
        if (maintenance < version.maintenance) {
            return -1;
        } else if (maintenance > version.maintenance) {
            return 1;
        }
        if (update < version.update) {
            return -1;
        }  else if (update > version.update) {
            return 1;
        }
        // With equal numbers, no identifier sorts before any identifier, so 1.6.0 precedes
        // 1.6.0-beta; two identifiers compare as strings.
        if (identifier == null && version.identifier == null) {
            return 0;
        }
        if (identifier == null && version.identifier != null) {
            return -1;
        }
        if (identifier != null && version.identifier == null) {
            return 1;
        }
        return identifier.compareTo(version.identifier);
    }
    
    /**
     * For example, 1.6.0 compared with "1.7" parses it as 1.7.0 and returns -1 at the minor
     * number.
     */
    public int compareTo(String version) {
        return compareTo(valueOf(version));
    }
    
    public static Version valueOf(String s) {
        return new Version(s);
    }

    @Override
    public String toString() {
        // Maintenance is always written, so "1.7" prints as "1.7.0"; an update is padded to two
        // digits, so update 2 prints as "_02".
        if (update == 0 && identifier == null) {
            return String.format("%d.%d.%d", featureMajor, featureMinor, maintenance);
        } 
        if (update != 0 && identifier == null) {
            return String.format("%d.%d.%d_%02d", featureMajor, featureMinor, maintenance, update);
        } 
        if (update == 0 && identifier != null) {
            return String.format("%d.%d.%d-%s", featureMajor, featureMinor, maintenance, identifier);
        }
        return String.format("%d.%d.%d_%02d-%s", featureMajor, featureMinor, maintenance, update, identifier);
    }
    
    
}
