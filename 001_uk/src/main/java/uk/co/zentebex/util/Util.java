package uk.co.zentebex.util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Util
 *
 *
 */
public class Util {

    /**
     * ClassName
     */
    private static final String CLASS_NAME = Util.class.getName();
    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Finds the minimum and maximum values present in a <b>short[]</b> array.
     * This method traverses the array updating a min/max candidate for
     * each array element.
     *
     * @param a an array of <b>short</b>
     * @return result[0] is the minimum value, result[1] is the maximum value
     */
    public static int[] findMinMax(short[] a) {
        // The array must be non-empty, since a[0] is read first. Both candidates start at a[0], so
        // one comparison per element is enough.
        short min = a[0];
        short max = a[0];

        for (int i = 0; i < a.length; i++) {
            final short v = a[i];
            if (v < min) {
                min = v;
            } else if (v > max) {
                max = v;
            }
        }

        int[] result = new int[2];
        result[0] = min;
        result[1] = max;

        return result;
    }

    /**
     * Finds the minimum and maximum values present in a <b>int[]</b> array.
     * This method traverses the array updating a min/max candidate for
     * each array element.
     *
     * @param a an array of <b>int</b>
     * @return result[0] is the minimum value, result[1] is the maximum value
     */
    public static int[] findMinMax(int[] a) {
        int min = a[0];
        int max = a[0];

        for (int i = 0; i < a.length; i++) {
            final int v = a[i];
            if (v < min) {
                min = v;
            } else if (v > max) {
                max = v;
            }
        }

        int[] result = new int[2];
        result[0] = min;
        result[1] = max;

        return result;
    }

    /**
     * @param path
     * @param shortCutCode
     * @return shortcut
     */
    public static KeyStroke getShortcut(final String path, final String shortCutCode) {

        KeyStroke ks = null;
        String shortCutString = PrivateProperties.getProperty(path, shortCutCode);
        if (shortCutString != null) {
            if (!Util.isAppleMac()) {
                /**
                 * The key-stroke property has been defined using 'meta-' but
                 * this is a non-mac so swap them out for 'control-' on the
                 * digest.
                 */
                shortCutString = shortCutString.replaceFirst("meta", "control");
            }

            logger.log(Level.FINE, "parse: {0}", shortCutString);
            ks = KeyStroke.getKeyStroke(shortCutString);
            logger.log(Level.FINE, "result: {0}", ks);
        }
        return ks;
    }
    static Boolean isMac = null;

    /**
     * @return true if running on an Apple Mac
     */
    public static boolean isAppleMac() {
        if (isMac == null) {
            // os.name is read once, and a missing value counts as not a Mac.
            isMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
        }
        return isMac;
    }

    /**
     * *
     * This method will centre a JDialog in the centre of the screen
     *
     * @param dialog JDialog
     *
     *
     *
     */
    public static void centreDialog(JDialog dialog) {
        Dimension size = dialog.getSize();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // This uses the current size, so call it after the dialog is packed or sized.
        dialog.setLocation(screenSize.width / 2 - size.width / 2, screenSize.height / 2 - size.height / 2);
    }

    /**
     * *
     * This method has to do little more that check for the last dot occuring in
     * the file name.
     *
     * @param f A <b>file</b> instance
     * @return false, if there is no extension in the filename (ie: dot-suffix)
     *
     */
    public static boolean hasExtension(final File f) {
        // The index must be above 0, so ".profile" has no extension. "a." counts as having one,
        // while getExtension("a.") returns null.
        return f.getName().lastIndexOf('.') > 0;
    }

    /**
     * Returns the lower-case extension (after the last dot) of the string
     * <i>filename</i>.
     *
     * @param filename the file name
     * @return The file extension, if there is one, else, return: null
     *
     */
    public static String getExtension(String filename) {
        final int i = filename.lastIndexOf('.');

        // "Image.TIF" gives "tif" and "archive.tar.gz" gives "gz".
        if (i > 0 && i < filename.length() - 1) {
            return filename.substring(i + 1).toLowerCase();
        }
        return null;
    }

    /**
     * Returns the lower-case extension (after the last dot) of the file name
     * of the passed path.
     *
     * @param path the file path
     * @return The file extension, if there is one, else, return: null
     */
    public static String getExtension(final Path path) {
        if (path != null && path.getFileName() != null) {
            return getExtension(path.getFileName().toString());
        }
        return null;
    }

    /**
     * Appends the extension <i>ext</i> to the string <i>filename</i>.
     *
     * @param filename Filename without a postfix
     * @param ext
     * @return A new filename
     *
     */
    public static String addExtension(final String filename, String ext) {
        return filename + '.' + ext;
    }

    /**
     * *
     * This method has to do little more that determine what the file name is
     * and then add the relevant extension onto the file.
     *
     * @param f <b>file</b> passed by caller
     * @param ext string representing the file extention
     * @return a new file
     */
    public static File addExtension(File f, String ext) {

        // For a bare name getParent is null, and new File(null, name) is just the name.
        return new File(f.getParent(), addExtension(f.getName(), ext));
    }

    /**
     * *
     * This method attempts to replace a file suffix if present
     *
     * @param f <b>file</b> passed by caller
     * @param ext string representing the file extention
     * @return a new file
     */
    public static File setExtension(File f, String ext) {
        String filename = f.getName();
        final int i = filename.lastIndexOf('.');
        if (i > 0) {

            // Only the last suffix is replaced: "a.tar.gz" with "zip" gives "a.tar.zip".
            return new File(f.getParent(), filename.substring(0, i) + '.' + ext);
        } else {
            return addExtension(f, ext);
        }
    }

    /**
     * Removes everything that follows the first subpart of a filename.<i>Note
     * that this pattern is usually applied to avoid collisions between multiple
     * suffixes
     * - if there is no separating-suffix i.e. no dots '.' present then an
     * unmodified string is returned.</i>
     *
     * @param filename A filename
     * @return The substring of the filename not including the part after the
     * first dot
     *
     */
    public static String removeAllExtensions(String filename) {
        final int i = filename.indexOf('.');
        // The cut is at the first dot, so "a.tar.gz" gives "a". A leading dot as in ".profile"
        // leaves the name unchanged.
        return i > 0 ? filename.substring(0, i) : filename;

    }

    /**
     * 
     * Copy package resources from the source folder to the destination
     * folder
     *
     * @param source resource folder name
     * @param destination destination folder
     * @param copyOptions options passed to the file copy
     */
    public static void copyResourcesToDirectory(String source, Path destination, CopyOption... copyOptions) {

        try {
            String srcLocation = "/" + source;
            URI uri = Util.class.getResource(srcLocation).toURI(); 
            Path myPath;
            // Resources inside a jar need a zip FileSystem. One already open for this jar is
            // reused, because newFileSystem would throw FileSystemAlreadyExistsException.
            if (uri.getScheme().equals("jar")) { 
                FileSystem fileSystem = null;
                try {
                    fileSystem = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException ex) {
                    fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                myPath = fileSystem.getPath(srcLocation);

            } else {
                myPath = Paths.get(uri);
            }

            copyResources(myPath, destination, copyOptions);
        } catch (URISyntaxException | IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Return a new Path rebased onto the passed {@code FileSystem}
     *
     * @param fs another FileSystem
     * @param path a path
     * @return an equivalent path but now bound to the passed filesystem
     */
    public static Path pathTransform(FileSystem fs, Path path) {

        // The path is rebuilt name by name on fs, because resolve rejects a Path from a different
        // file system provider.
        Path ret = fs.getPath((path.isAbsolute() ? fs.getSeparator() : ""));
        for (Path component : path) {
            ret = ret.resolve(component.getFileName().toString());
        }

        return ret;
    }
   
    private static void copyResources(final Path source, Path destination, CopyOption... copyOptions) throws IOException, URISyntaxException {
        logger.log(Level.FINE, "copyResources from:{0} to {1} options:{2}", new Object[]{source, destination, copyOptions});
        
        try (Stream<Path> walk = Files.walk(source)) {
            walk.forEach(p -> {
                // rel is empty for the source itself, so the first entry maps to destination.
                Path rel = source.relativize(p);
                // rel belongs to the source file system, possibly the jar. destination is rebuilt
                // there to resolve against it, and the result is converted back to the default
                // file system.
                Path destinationOnSourceFs = pathTransform(rel.getFileSystem(), destination);
                Path target = destinationOnSourceFs.resolve(rel);
                target = Paths.get(target.toString());
                try {
                    // Files.walk lists a directory before its contents, so parents exist before
                    // their files are copied.
                    if (Files.isDirectory(p)) {
                        System.out.printf("Create dir '%s'%n", target);
                        Files.createDirectories(target);
                    } else if (Files.isRegularFile(p) && Files.isReadable(p)) {
                        logger.log(Level.FINE, "Copy {0} to {1}", new Object[]{p, target});
                        // Without REPLACE_EXISTING an existing file throws
                        // FileAlreadyExistsException. It is ignored, so the existing file is kept.
                        Files.copy(p, target, copyOptions);
                    }
                } catch (FileAlreadyExistsException e) {
                    // ignore FileAlreadyExistsException
                } catch (IOException ex) {
                    // Any other failure is logged and the walk carries on with the next entry.
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            });
        }
    }

    private static void copyResource(Path source, Path destination) throws IOException, URISyntaxException {
        try (FileSystem fileSystem = FileSystems.newFileSystem(Util.class.getResource(source.toString()).toURI(), null)) {
            Files.copy(fileSystem.getPath(source.toString()), destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
