package uk.co.zentebex.util;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Platform and resource helpers, all static.
 * <p>
 * SmartType resources (species, print templates, M-FISH configurations, images, ...) are read from
 * the classpath root through the context class loader, whether they sit in a folder or in the jar.
 * A leading '/' on a resource path is ignored.
 */
public abstract class AbstractPlatformUtils {
    private static final String CLASS_NAME = AbstractPlatformUtils.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private static final String kAppFolderName = "SmartType";

    /** hrefs of the links in an HTML page, quoted or not. */
    private static final Pattern kHrefPattern =
            Pattern.compile("href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : AbstractPlatformUtils.class.getClassLoader();
    }

    private static String strip(String relPath) {
        return relPath.startsWith("/") ? relPath.substring(1) : relPath;
    }

    /** @return the resource's URL, or null when there is no such resource */
    public static URL getSmartTypeResource(String relPath) {
        return loader().getResource(strip(relPath));
    }

    /** @return an open stream on the resource, or null when there is no such resource */
    public static InputStream getSmartTypeResourceAsStream(String relPath) {
        return loader().getResourceAsStream(strip(relPath));
    }

    /**
     * Lists a resource folder, in name order. With a glob (e.g. "*.xml") the names of the files
     * that match it; with a null glob the names of the sub-folders. Every classpath entry holding
     * the folder (directory or jar) contributes. A missing folder gives an empty list.
     */
    public static List<String> listSmartTypeResources(String folder, String glob) {
        folder = strip(folder);
        if (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        PathMatcher matcher = glob != null ? Paths.get("").getFileSystem().getPathMatcher("glob:" + glob) : null;
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = loader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    listJarFolder(url, folder + "/", matcher, names);
                } else if ("file".equals(url.getProtocol())) {
                    try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(url.toURI()))) {
                        for (Path p : dir) {
                            boolean isDir = Files.isDirectory(p);
                            if (matcher == null ? isDir : (!isDir && matcher.matches(p.getFileName()))) {
                                names.add(p.getFileName().toString());
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException ex) {
            logger.log(Level.WARNING, "failed to list resource folder " + folder, ex);
        }
        return new ArrayList<>(names);
    }

    private static void listJarFolder(URL url, String prefix, PathMatcher matcher, Set<String> names)
            throws IOException {
        JarURLConnection conn = (JarURLConnection) url.openConnection();
        conn.setUseCaches(false);
        try (JarFile jar = conn.getJarFile()) {
            for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                String name = en.nextElement().getName();
                if (!name.startsWith(prefix) || name.length() == prefix.length()) {
                    continue;
                }
                String rest = name.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (matcher == null) {
                    if (slash > 0) {
                        names.add(rest.substring(0, slash));
                    }
                } else if (slash < 0 && matcher.matches(Paths.get(rest))) {
                    names.add(rest);
                }
            }
        }
    }

    /**
     * The usable area (less task bars and menu bars) of the screen showing c, or of the default
     * screen when c is null or not on a screen yet.
     */
    public static Rectangle getScreenBounds(Component c) {
        GraphicsConfiguration gc = c != null ? c.getGraphicsConfiguration() : null;
        if (gc == null) {
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        }
        Rectangle bounds = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }

    /**
     * Reads an HTTP directory listing and returns the entries it links to (files, and sub-folders
     * with their trailing '/'), as written in the links, relative to url, so that url + entry
     * addresses the entry. Sorting links, parent and outside links are left out. The list may be
     * changed by the caller.
     *
     * @throws MalformedURLException when url is no valid address, or when the listing cannot be
     * read (the cause then says why)
     */
    public static List<String> listWebDirectory(String url) throws MalformedURLException {
        URL base = new URL(url);
        String page;
        try (InputStream in = base.openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            MalformedURLException mue = new MalformedURLException("cannot read listing " + url + ": " + ex);
            mue.initCause(ex);
            throw mue;
        }
        String baseText = base.toString();
        List<String> entries = new ArrayList<>();
        Matcher m = kHrefPattern.matcher(page);
        while (m.find()) {
            String href = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            String entry;
            try {
                entry = new URL(base, href.replace("&amp;", "&")).toString();
            } catch (MalformedURLException ex) {
                continue;
            }
            if (!entry.startsWith(baseText)) {
                continue;
            }
            entry = entry.substring(baseText.length());
            int slash = entry.indexOf('/');
            if (entry.isEmpty() || entry.contains("?") || entry.contains("#")
                    || (slash >= 0 && slash != entry.length() - 1) || entries.contains(entry)) {
                continue;
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * The user's own SmartType settings folder: ~/Library/Application Support/SmartType on a Mac,
     * %APPDATA%\SmartType on Windows, ~/.SmartType elsewhere; null when there is no home folder.
     * The folder is not created.
     */
    public static Path getUserApplicationSupportFolder() {
        String home = System.getProperty("user.home");
        if (isMac()) {
            return home == null ? null : Paths.get(home, "Library", "Application Support", kAppFolderName);
        }
        String appData = System.getenv("APPDATA");
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows") && appData != null) {
            return Paths.get(appData, kAppFolderName);
        }
        return home == null ? null : Paths.get(home, "." + kAppFolderName);
    }
}
