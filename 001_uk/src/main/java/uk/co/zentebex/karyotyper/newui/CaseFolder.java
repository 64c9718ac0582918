package uk.co.zentebex.karyotyper.newui;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.JFileChooser;

import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.karyotyper.KaryFile;

/**
 * A case: a folder under the case root holding a case.xml (the case properties, in Properties
 * XML) and the case's karyotype (.kry) files, which this model lists in name order.
 * The case root also holds the support folder with the files shared by all cases.
 */
public class CaseFolder extends AbstractListModel<KaryFile> {

    private static final String CLASS_NAME = CaseFolder.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private static final String CASE_FILENAME = "case.xml";
    private static final String SUPPORT_FOLDER_NAME = "Support";
    private static final String DEFAULT_NAME_SUFFIX = "-%05d." + KaryFile.kDocExtension;

    // One instance per open case folder, so every window sees the same list and properties.
    // release removes the entry when the case is closed.
    private static final Map<Path, CaseFolder> caseFolders = new HashMap<>();

    private final Path path;
    private List<KaryFile> karyFiles = new ArrayList<>();
    private Properties caseProperties = null;

    private CaseFolder(Path path) {
        this.path = path;
        refresh();
    }

    public static Path getCaseRootPath() {
        return Paths.get(ApplicationSettings.getCaseRootPath());
    }

    /**
     * Creates the case root and its support folder, when missing.
     */
    public static void createCaseRoot(Path caseRoot) throws IOException {
        Files.createDirectories(caseRoot.resolve(SUPPORT_FOLDER_NAME));
    }

    public static Path getCaseRootSupportPath() {
        return getCaseRootPath().resolve(SUPPORT_FOLDER_NAME);
    }

    /**
     * The names of the case folders under the case root; empty when there are none or the root
     * cannot be read.
     */
    public static List<String> getListOfCaseNames() {
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(getCaseRootPath(), new CaseDirectoryFilter())) {
            for (Path dir : stream) {
                names.add(dir.getFileName().toString());
            }
        }
        catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to list cases in " + getCaseRootPath(), e);
        }
        return names;
    }

    public static CaseFolder getCaseFolder(String name) {
        return getCaseFolder(Paths.get(name));
    }

    /**
     * A relative path is taken from the case root. Null when the folder is not a case.
     */
    public static CaseFolder getCaseFolder(Path dir) {
        Path casePath = getCaseRootPath().resolve(dir).toAbsolutePath().normalize();
        if (!isCaseFolder(casePath)) {
            return null;
        }
        synchronized (caseFolders) {
            return caseFolders.computeIfAbsent(casePath, CaseFolder::new);
        }
    }

    /**
     * Creates the case folder under the case root, and its case.xml from the default karyotype
     * properties unless the folder already holds one.
     */
    public static CaseFolder createNewCase(String name) throws IOException {
        Path casePath = getCaseRootPath().resolve(name);
        Files.createDirectories(casePath);
        Path caseFile = casePath.resolve(CASE_FILENAME);
        if (Files.notExists(caseFile)) {
            try (OutputStream os = Files.newOutputStream(caseFile)) {
                KaryFile.getDefaultKaryProperties().storeToXML(os, null);
            }
        }
        return getCaseFolder(casePath);
    }

    public static boolean isCaseFolder(Path dir) {
        try {
            return new CaseDirectoryFilter().accept(dir);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Lets the user pick a folder as the new case root; it is created with its support folder and
     * stored in the settings.
     */
    public static void handleChooseCaseRoot(Component parent) {
        JFileChooser chooser = new JFileChooser(getCaseRootPath().toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(STString.getString("action.chooseCaseRoot.name"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return;
        }
        Path caseRoot = chooser.getSelectedFile().toPath().toAbsolutePath();
        try {
            createCaseRoot(caseRoot);
            ApplicationSettings.setCaseRootPath(caseRoot.toString());
        }
        catch (IOException e) {
            KError.reportV("case.dirCreateFailed", caseRoot);
        }
    }

    public Path getPath() {
        return path;
    }

    /**
     * Rescans the folder for karyotype files.
     */
    public void refresh() {
        List<KaryFile> files = new ArrayList<>();
        try {
            for (Path file : listKaryotypeFiles()) {
                files.add(KaryFile.getKaryFile(file));
            }
        }
        catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to list karyotypes in " + path, e);
        }
        int oldSize = karyFiles.size();
        karyFiles = files;
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        if (!files.isEmpty()) {
            fireIntervalAdded(this, 0, files.size() - 1);
        }
    }

    /**
     * The case properties, read from case.xml on first use; changes are kept by saveProperties.
     */
    public Properties getCaseProperties() {
        if (caseProperties == null) {
            Properties props = new Properties();
            try (InputStream is = Files.newInputStream(path.resolve(CASE_FILENAME))) {
                props.loadFromXML(is);
                caseProperties = props;
            }
            catch (IOException e) {
                LOG.log(Level.SEVERE, "Failed to read: " + path.resolve(CASE_FILENAME), e);
                return props;
            }
        }
        return caseProperties;
    }

    public void saveProperties() {
        if (caseProperties == null) {
            return;
        }
        try (OutputStream os = Files.newOutputStream(path.resolve(CASE_FILENAME))) {
            caseProperties.storeToXML(os, null);
        }
        catch (IOException e) {
            LOG.log(Level.SEVERE, "Failed to write: " + path.resolve(CASE_FILENAME), e);
        }
    }

    public void release() {
        synchronized (caseFolders) {
            caseFolders.remove(path);
        }
    }

    /**
     * A path in this folder that does not exist yet, from a template with one number field; null
     * gives "&lt;case name&gt;-00001.kry" and so on.
     */
    public Path createUniquePath(String fmtTemplate) {
        String template = fmtTemplate != null ? fmtTemplate
                : path.getFileName().toString().replace("%", "%%") + DEFAULT_NAME_SUFFIX;
        Path result;
        int i = 1;
        do {
            result = path.resolve(String.format(template, i++));
        } while (Files.exists(result));
        return result;
    }

    /**
     * Creates an empty karyotype file with a unique name in this folder.
     */
    public Path createUniqueKaryotypeFile(String fmtTemplate) throws IOException {
        return Files.createFile(createUniquePath(fmtTemplate));
    }

    public Iterable<Path> listKaryotypeFiles() throws IOException {
        try (Stream<Path> files = Files.list(path)) {
            return files.filter(KaryFile::fileIsKaryDoc).sorted().collect(Collectors.toList());
        }
    }

    @Override
    public int getSize() {
        return karyFiles.size();
    }

    @Override
    public KaryFile getElementAt(int index) {
        return karyFiles.get(index);
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
