/*
 * Shows one case folder as a window of karyotype files and carries the commands that act on the
 * case and on the selected files. The static handlers open, create or download a case and return a
 * CaseView through getCaseView. getCaseView reuses an open window whose title matches the folder
 * name. The file actions work only on selected files that no KaryotypeEditor has open, and they
 * refresh the case folder when done. Importing a metaphase turns image files into a new document
 * through importFramesIntoDocument, which joins the frames, builds a KaryState, saves it and may
 * open the editor and its dialogs.
 */
package uk.co.zentebex.karyotyper.newui;

import dortatia.ui.PropertyEditorDialog2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import uk.co.zentebex.image.Fluors;
import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.image.ImageFileHandler;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.image.SourcedMultiPlane;
import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.KaryOptions;
import uk.co.zentebex.karyotyper.NormaliseDlg;
import uk.co.zentebex.karyotyper.PrintTemplate;
import uk.co.zentebex.karyotyper.Species;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.AbstractPlatformUtils;
import uk.co.zentebex.util.PrivateProperties;

/**
 * A frame bound to one CaseFolder, which is also the data of its JList; closing goes through
 * handleCloseCase rather than the default frame behaviour.
 */
public class CaseView extends JFrame {
    private static final Logger LOGGER = Logger.getLogger(CaseView.class.getName());
    
    /**
     * Every cell of the list is this fixed size in pixels, and the window limits below are
     * multiples of these values.
     */
    private static final int CELL_WIDTH = 450;
    private static final int CELL_HEIGHT = 150;

    /**
     * The folder shown by this window; it is null only when built through the no-argument
     * constructor.
     */
    CaseFolder caseFolder;
    
    JList<KaryFile> list;
    
    /**
     * Static actions are created once and shared by every CaseView, since they need no particular
     * window; the per-window CaseFolderAction fields below are given this view.
     */
    static SmartTypeApplicationAction openCaseAction = new SmartTypeApplicationAction("openCase", e -> handleOpenCase());
    static SmartTypeApplicationAction newCaseAction = new SmartTypeApplicationAction("newCase", e -> handleNewCase());
    static SmartTypeApplicationAction chooseCaseRootAction = new SmartTypeApplicationAction("chooseCaseRoot", e -> CaseFolder.handleChooseCaseRoot(null));
    static SmartTypeApplicationAction downlaodExampleCasesAction = new SmartTypeApplicationAction("downloadExampleCase", e -> handleDownloadExampleCase());
    
    CaseFolderAction actionOpenSelected = new CaseFolderAction("openSelectedKaryotypes", this, e -> handleOpenSelected());
    CaseFolderAction actionDeleteSelected = new CaseFolderAction("deleteSelectedKaryotypes", this, e -> handleDeleteSelected());
    CaseFolderAction actionCloseCase = new CaseFolderAction("closeCase", this, e -> handleCloseCase());
    
    CaseFolderAction actionImportMetaphase = new CaseFolderAction("importMetaphase", this, e -> handleImportMetaphase());
    CaseFolderAction actionShowCaseInfo = new CaseFolderAction("showCaseInfo", this, e -> showInfoDialog());
    CaseFolderAction actionSepciesChangeSelected = new CaseFolderAction("speciesChangeSelectedKaryotypes", this, e -> handleChangeSpecies());
    
    CaseFolderAction actionRenameKaryotype = new CaseFolderAction("renameKaryotype", this, e -> handleRenameKaryotype());
    CaseFolderAction actionDeleteCase = new CaseFolderAction("deleteCase", this, e -> handleDeleteCase());

    /**
     * Passes null, so no title or document file is set, and getOpenCaseFolderView can never match
     * this window by name.
     */
    private CaseView() {
        this(null);
    }
    
    private static final String root = "/images/toolIcons/";

    /**
     * The leading slash makes the resource path absolute, so it resolves from the classpath root
     * rather than from the package of Ask.
     */
    private final static Icon questionIcon = new ImageIcon(Ask.class.getResource(root + "question.png"));
    /**
     * Creates a new view of the given case folder.
     * @param file the case folder to show
     */
    private CaseView(CaseFolder file) {
        super();
        caseFolder = file;
        
        // The title is the folder's last path element, and getOpenCaseFolderView later finds this
        // window by comparing that title with a case name.
        if (caseFolder != null) {
            setTitle(caseFolder.getPath().getFileName().toString());
            // Sets the root-pane client property naming the window's document file to the case
            // folder.
            rootPane.putClientProperty( "Window.documentFile", caseFolder.getPath().toFile());
        }
        
        JScrollPane scrollPane = new JScrollPane();
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        
        menuBar.add(new KaryotypeMenu());
        menuBar.add(new CaseMenu(this));
        menuBar.add(new WindowsMenu());
        
        
        Rectangle screenBounds = AbstractPlatformUtils.getScreenBounds(this);
        int screenHeight = (int)screenBounds.getHeight();
        int screenWidth = (int)screenBounds.getWidth();
       
        
        // The case folder serves directly as the list's data, so the list shows what the folder
        // holds after each refresh.
        list = new JList<>(caseFolder);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setFixedCellHeight(CELL_HEIGHT);
        list.setFixedCellWidth(CELL_WIDTH);
        // With HORIZONTAL_WRAP, a visible row count of zero or less makes the JList wrap cells by
        // the list's width, so a wider window shows more cells per row.
        list.setVisibleRowCount(0);
        list.setCellRenderer(new KaryFileCellRenderer());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A double click opens the selection; the first click of the pair has already selected the
        // cell under the pointer.
        list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    handleOpenSelected();
                }
            }
        });
        
        
        
        scrollPane.setViewportView(list);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
      
        // Rounds the screen height down to whole cells, so a 1080 pixel screen gives 7 cells and
        // 1050 pixels, and maxCellsPerCol is 7.
        int maxWindowHeight = (screenHeight / CELL_HEIGHT) * CELL_HEIGHT;
        int maxCellsPerCol = maxWindowHeight/CELL_HEIGHT;
        
        // Room for the always-shown vertical scroll bar is added so one full cell width fits; with
        // a 15 pixel bar the minimum width is 465.
        int scrollBarSize = ((Integer)UIManager.get("ScrollBar.width"));
        setMinimumSize(new Dimension(CELL_WIDTH + scrollBarSize, 300));
        setMaximumSize(new Dimension(screenWidth, maxCellsPerCol * CELL_HEIGHT));
              
        // Closing must go through handleCloseCase, which may keep the window open when an editor
        // refuses to close.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                handleCloseCase();
            }
        });
        
        pack();
    }

    /**
     * An empty or missing case list only shows an error; otherwise the chosen case opens in its
     * existing window or in a new one.
     */
    public static void handleOpenCase() {
        List<String> cases = CaseFolder.getListOfCaseNames();
        if (cases == null || cases.isEmpty()) {
            Ask.ask(null, "error.case.dirNotFound", (Object[])null);
        }
        else {
            CaseChooser caseChooser = new CaseChooser(null, cases, STString.strings);
            String caseName = caseChooser.getSelected();
            
            if (caseName != null) {
                // getCaseFolder resolves the chosen name, and getCaseView reuses a window already
                // showing that case.
                CaseView frame = getCaseView(CaseFolder.getCaseFolder(caseName));
                frame.setVisible(true);
            }
        }
    }
    
    /**
     * The chooser in NEW mode is given the existing names; a chosen name creates the folder, shows
     * its window and opens the case information dialog.
     */
    public static void handleNewCase() {
        List<String> cases = CaseFolder.getListOfCaseNames();
        CaseChooser caseChooser = new CaseChooser(null, cases, STString.strings, CaseChooser.Mode.NEW);
        String caseName = caseChooser.getSelected();
        
        try{
            if (caseName != null) {
                CaseFolder caseFolder = CaseFolder.createNewCase(caseName);
                CaseView frame = getCaseView(caseFolder);
                frame.setVisible(true);
                frame.showInfoDialog();
            }
        }
        catch (IOException ioe) {
            // The failed case name is the one argument of the dirCreateFailed report.
            String[] args = { caseName };
            KError.report("dirCreateFailed", args);
        }
    }

    /**
     * Files already open in an editor are left out by getSelectedClosedFiles, so they are not
     * opened a second time.
     */
    public void handleOpenSelected() {
        TaskOpenDocument.open(getSelectedClosedFiles().toArray(new KaryFile[0]));
    }

    public void handleDeleteSelected() {
        int result = Ask.ask(this, "question.yn.confirmDelete");

        // Only a result of 0 from Ask.ask lets the deletion go on.
        if (result != 0) return;
        
        List<KaryFile> selectedKaryFiles = getSelectedClosedFiles();
        
        // Each file is deleted on its own, so one failure is logged and the rest are still tried.
        for (KaryFile karyFile : selectedKaryFiles) {
            try {
                Files.delete(karyFile.getPath());
            }
            catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to delete file: " +karyFile.getPath(), e);
            }
        }
        
        // One refresh after the whole batch, so the list is rebuilt once and not once per file.
        getCaseFolder().refresh();
    }
      
    /**
     * Only directory entries ending in .zip are offered, and the chosen name is appended to the
     * listing address to form the download URL. The listing address is the setting
     * exampleCases.url of SmartType_Setup.properties.
     */
    static void handleDownloadExampleCase(){
        String kExampleCasesPath = "http://downloads.vendor.example/Downloads/ExampleSmartTypeCases/";
        // The PrivateProperties value, when present, replaces the built-in listing location.
        if (PrivateProperties.getProperty("exampleCases.url") != null) {
            kExampleCasesPath = PrivateProperties.getProperty("exampleCases.url");
        }

        try {
            List<String> entries = AbstractPlatformUtils.listWebDirectory(kExampleCasesPath);

            // Removes entries in place through the iterator, so removing items during the walk is
            // allowed.
            for (var it = entries.iterator(); it.hasNext();) {
                String exampleName = it.next();

                if (!exampleName.endsWith(".zip")) {
                    it.remove();
                }
            }
            
            String[] list = entries.toArray(new String[0]);
            // The dialog's default choice is the first archive, or null when no archive is listed.
            String caseName = (String) JOptionPane.showInputDialog(null,
                    "Choose case to download...\n",
                    "Case Download", JOptionPane.QUESTION_MESSAGE,
                    questionIcon, list, list.length > 0 ? list[0] : null);

            if (caseName != null) {
                // The download URL is the listing location with the name appended, so a location
                // ending in a slash plus case1.zip gives that location followed by case1.zip.
                TaskDownloadExampleCase.open(new URL(kExampleCasesPath+caseName));
            }
        }
        catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "Failed to list example cases directory: " + kExampleCasesPath, ex);
        }
    }

    /**
     * Closes this case's editors and disposes the window only if every one of them agreed to
     * close.
     */
    void handleCloseCase() {
        CaseFolder caseFolder = getCaseFolder();
        
        boolean allClosed = true;
        // A copy: each editor that closes removes itself from the open list.
        List<KaryotypeEditor> documents = new ArrayList<>(KaryotypeEditor.getOpenKaryotypeEditors());
        
        // close open documents that belong to this case...
        
        for (var iterator = documents.iterator(); iterator.hasNext();) {
            KaryotypeEditor doc = iterator.next();
            Path docFile = doc.getPath();
            
            try{
                // An editor belongs to this case when its file's parent directory is the case
                // folder; editors with no path are skipped, as are those whose paths cannot be
                // compared.
                if (docFile != null && Files.isSameFile(docFile.getParent(), caseFolder.getPath())) {
                    if (!doc.handleClose()) allClosed = false;
                }
            } catch (IOException e) {}
        }
        
        // Case properties are saved on every close attempt, even when an editor keeps the window
        // open.
        caseFolder.saveProperties();
        // release happens after dispose and only on a full close, so a window left open still
        // holds its folder.
        if (allClosed) {
            dispose();
            caseFolder.release();
        }
    }
    
    /**
     * This disposes the open editors of this case, without asking, before removing the folder.
     */
    void handleDeleteCase() {
        // Only a result of 0 from Ask.ask lets the case be deleted.
        int result = Ask.ask(this, "question.yn.confirmDelete");

        if (result != 0) return;
        
        CaseFolder caseFolder = getCaseFolder();
        
        // A copy of the open-editor list, as in handleCloseCase, so editors can be disposed while
        // the loop walks it.
        List<KaryotypeEditor> documents = new ArrayList<>(KaryotypeEditor.getOpenKaryotypeEditors());
        // dispose of the open documents of this case...
        
        for (var iterator = documents.iterator(); iterator.hasNext();) {
            KaryotypeEditor doc = iterator.next();
            Path docFile = doc.getPath();
            try {
                if (docFile != null && Files.isSameFile(docFile.getParent(), caseFolder.getPath())) doc.dispose();
            } catch (IOException e) {}
        }
        
        // The window and the folder's hold are given up before any file is removed.
        dispose();
        caseFolder.release();
        try {
            // Reverse order puts each path after the paths beneath it, since a parent sorts before
            // its children, so files and subfolders go before the folder itself.
            Files.walk(caseFolder.getPath())
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(File::delete);
        } catch (IOException ex) {
            Logger.getLogger(CaseView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    
    /**
     * Returns the chosen images as paths, or null when nothing was chosen; the directory the
     * dialog ends in is saved as the next starting place.
     */
    public Path[] chooseImageFilesDialog() {
        File[] importFiles = null;

        String importPathPref = ApplicationSettings.getImportLocation();

        FileDialog fd = new FileDialog((Frame) null);
        // Multiple mode lets several frames be picked at once, and each one becomes a frame of one
        // document.
        fd.setMultipleMode(true);

        if (importPathPref != null) {
            fd.setDirectory(importPathPref);
        }
        fd.setFilenameFilter(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Names are trimmed and upper-cased first, so scan.tif and SCAN.TIF both
                        // match, and so do zipped TIFFs ending .tif.zip.
                        name = name.trim().toUpperCase();
                        return name.endsWith(".TIFF") || name.endsWith(".TIF") || name.endsWith("JPG") || name.endsWith("JPEG") || name.endsWith("PNG") || name.endsWith(".TIF.ZIP");
                    }
                });
        fd.setVisible(true);

        // The directory is stored only when the dialog returns one, so the saved location is kept
        // as it was when none comes back.
        if (fd.getDirectory() != null) {
            ApplicationSettings.setImportLocation(fd.getDirectory());
        }
        importFiles = fd.getFiles();

        // An empty or null selection gives null, which handleImportMetaphase takes as a cancel.
        if (importFiles != null && importFiles.length > 0) {
            Path[] importPaths = new Path[importFiles.length];
            for (int i = 0; i < importPaths.length; i++) {
                importPaths[i] = importFiles[i].toPath();
            }

            return importPaths;
        }
        return null;
    }
    
    
    /**
     * Makes a new file in the case folder and fills it from the chosen images; on any failure the
     * error is reported and the new file is removed.
     */
    public void handleImportMetaphase() {
        Path[] importPaths = chooseImageFilesDialog();
        
        if (importPaths == null) return;

        // createUniquePath is given null and its result names the new document in this case
        // folder.
        Path documentPath = getCaseFolder().createUniquePath(null);
        try {
            // The file is created before the import, so the error handler has a file on disk to
            // remove.
            Files.createFile(documentPath);
            Properties caseProprties = caseFolder.getCaseProperties();
            importFramesIntoDocument(documentPath, importPaths, caseProprties, true);
        } catch (Exception e) {
            KError.report("fileCreateFailed", new Object[]{documentPath}, e, false);

            // Removing the half-made file keeps a failed import out of the case listing.
            if (documentPath != null) {
                try {
                    Files.deleteIfExists(documentPath);
                } catch (IOException e1) {
                    LOGGER.log(Level.SEVERE, "failed to delete newly created karyotype file: " + documentPath.getFileName().toString(), e1);
                }
            }
        }
        finally {
            // Runs on success and on failure, so the listing shows the new document or no longer
            // shows the removed one.
            getCaseFolder().refresh();
        }
    }
    
    /**
     * Any path not ending .tif.zip, whatever its case, is returned unchanged; for a zip, only the
     * first entry is unpacked into a new temporary directory and its path returned.
     */
    static Path UnpackZippedTiffFile(Path path){
        Path result = path;
        // An empty archive, or one that fails to unpack, leaves the result as it was when the step
        // stopped; errors are logged, not thrown.
        if (path.getFileName().toString().toUpperCase().endsWith(".TIF.ZIP")){
            // open the zip file
            try (ZipFile zipFile = new ZipFile(path.toFile())) {
                LOGGER.log(Level.SEVERE, "opening zip file {0}", path);
                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                if (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    LOGGER.log(Level.SEVERE, "Zip entry {0}", entry);
                    //create a temp dir to unpack the tif file
                    Path tempDir= Files.createTempDirectory("SmartType");
                    // File.deleteOnExit deletes in the reverse order of registration, so the
                    // unpacked file, registered later, is removed before its directory.
                    tempDir.toFile().deleteOnExit();
                    // Both paths are normalised before the check, so an entry such as ../x.tif
                    // resolves outside the directory and is refused.
                    Path normalisedTempDir = tempDir.normalize();
                    Path target = normalisedTempDir.resolve(entry.getName()).normalize();
                    // An entry name that resolves to the temporary directory itself is refused
                    // too, because the copy needs a file target.
                    if (!target.startsWith(normalisedTempDir) || target.equals(normalisedTempDir)) {
                        throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                    }
                    result = target;
                    LOGGER.log(Level.SEVERE, "temp file: {0}", result);
                    // Files.copy fails if the target already exists, which cannot happen here
                    // because the directory was just created.
                    try (InputStream  input = zipFile.getInputStream(entry)) {
                        Files.copy(input, result);
                    }
                    result.toFile().deleteOnExit();
                }
            }
            catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Failed to unpack zipped tiff file: " + path, ex);
            }
        }
        return result;
    }
    
    /**
     * Builds and saves a new document from one or more image files; every frame must have the same
     * number of planes, or an exception is thrown before anything is saved.
     */
    public static KaryotypeEditor importFramesIntoDocument(Path documentFile, Path[] importFiles, Properties caseProperties, boolean allowInteraction) throws Exception {
        KaryotypeEditor doc = null;
        
        // if the path for a tif refers to an archived file, then unpack the tiff and update importFiles.
        for (int i = 0; i < importFiles.length; i++) {
            // Replaces zipped entries of the caller's array in place, so the caller's array then
            // holds the unpacked paths.
            importFiles[i] = UnpackZippedTiffFile(importFiles[i]);
        }

        ResourceBundle resBundle = ResourceBundle.getBundle("ResourceBundle");

        SourcedMultiPlane[] frames = new SourcedMultiPlane[importFiles.length];
        Point[] positions = new Point[importFiles.length];
        Rectangle[] rois = new Rectangle[importFiles.length];

        RenderImageDesc renderImageDesc = null;
        // The value -1 marks that no frame has yet set the plane count that the other frames must
        // match.
        int depth = -1;
        int yOffset = 0;
        
        // One Date instance is given to every FrameSource, so all frames of this import carry the
        // same time.
        java.util.Date date = new java.util.Date();
        
        for (int index = 0; index < importFiles.length; index++) {
            FrameSource frameSource = new FrameSource(importFiles[index], date);
            
            // Element 0 is the frame data and element 1 its image description; only the first
            // frame's description is kept.
            Object[] returnValues =  ImageFileHandler.readMultiPlane(frameSource);
            frames[index] = (SourcedMultiPlane)returnValues[0];

            if (index == 0) {
                renderImageDesc = (RenderImageDesc)returnValues[1];
                int nplanes = renderImageDesc.getNumPlanes();
                for (int i = 0; i < nplanes; i++) {
                    LOGGER.log(Level.SEVERE, "Plane[{0}, name:{1} col:{2}", new Object[]{i, renderImageDesc.getPlaneName(i), String.format("0X%02X", renderImageDesc.getPlaneTint(i).getRGB())});
                }
            }
            // Two frames with 3 and 4 planes throw capture.inconsistentFrames, and the import
            // fails.
            if (depth == -1) {
                depth = frames[index].getMultiPlane().size();
            } else {
                if (depth != frames[index].getMultiPlane().size()) {
                    throw new Exception("capture.inconsistentFrames");
                }
            }

            // x is 10 per index and y takes the summed heights of the earlier frames, so two
            // frames 1000 high get (0,0) and (10,1000).
            positions[index] = new Point(10 * index, yOffset);

            frameSource.setPosition(positions[index]);
            
            // Each region of interest covers its whole frame, from the origin to the frame's width
            // and height.
            rois[index] = new Rectangle(0, 0,
                    frames[index].getMultiPlane().getWidth(),
                    frames[index].getMultiPlane().getHeight());
            frameSource.setRegionOfInterest(rois[index]);
            
            // Frames are stacked downward; after frames 1000 and 800 high the next frame starts at
            // y 1800.
            yOffset += frames[index].getMultiPlane().getHeight();
        }
     
        // An image sense setting of 1 marks bright-field images, and the same flag is used to join
        // the frames and to mark the image description.
        boolean brightField = ApplicationSettings.getImageSense() == 1;
        SourcedMultiPlane finalFrame = SourcedMultiPlane.joinFrames(frames, positions, rois, brightField);
        // The description from the first frame is switched to the chosen image sense before the
        // RenderImage is built from it.
        renderImageDesc = renderImageDesc.repImageSense(brightField);
        
        RenderImage renderImage = null;
        renderImage = new RenderImage(renderImageDesc, finalFrame);
        
        Fluors fluors = Fluors.loadFluorTable();
        KaryState ks = new KaryState(
                KaryOptions.getDefaultClassifier(),
                renderImage,
                ApplicationSettings.getSpecies(),
                KaryOptions.getDefaultMFISHConfig(),
                fluors,
                resBundle);
        
        
        KaryState.ViewOptions theViewOptions = new KaryState.ViewOptions();
        theViewOptions = theViewOptions.repShowOutlines(ApplicationSettings.getShowOutlines());
        theViewOptions = theViewOptions.repShowCrosses(ApplicationSettings.getShowCrosses());
        theViewOptions = theViewOptions.repShowCentromereMarkers(ApplicationSettings.getShowCentromereMarkers());

        ks = ks.repViewOptions(theViewOptions);

        // The layout flags become 1 or 0 from the settings, and the alignment setting defaults to
        // aligning by centromere.
        ks = new KTransformer() {
            @Override
            public JKEState doTransKEState(JKEState kes) {
                JKEState newKes = kes;

                // layout parameters: class labels, ideograms, alignment
                newKes = newKes.repKarotypeLayoutConfigParam(JKEState.kClassLabelsFlag,
                        ApplicationSettings.getShowClassLabels() ? 1 : 0);
                newKes = newKes.repKarotypeLayoutConfigParam(JKEState.kIdeogramsFlag,
                        ApplicationSettings.getShowIdeograms() ? 1 : 0);
                newKes = newKes.repKarotypeLayoutConfigParam(JKEState.kAlignment,
                        ApplicationSettings.getDefaultAlignment(JKEState.kAlignByCentromere));

                return newKes;
            }
        }.transform(ks);
        
        // set demographics
        for (String key : ks.getKaryotypeProperties().stringPropertyNames()) {
            // Copies into the demographics only case values whose keys the karyotype already
            // knows; other case properties are ignored.
            String casePropertyValue = caseProperties.getProperty(key);
            if (casePropertyValue != null) {
                ks = ks.repDemographics(key, casePropertyValue);
            }
        }       
        // The file is created here when missing, as happens when the caller did not create it
        // before the call.
        ks.preCacheImage(renderImage);

        if (Files.notExists(documentFile)){
            Files.createFile(documentFile);
        }                       
        ks.setPath(documentFile);
        // The handle gets the editor's undo queue size and the finished state before the editor is
        // built on it.
        KaryHandle karyHandle = new KaryHandle(KaryotypeEditor.kUndoQueueSize);
        karyHandle.setState(ks);
        doc = new KaryotypeEditor(karyHandle);
        
        // autosave when the document is first created...
        DocumentSaver.save(doc, documentFile);
        
        // With interaction on, the info dialog comes first, then frame layout when there is more
        // than one frame source, then the window and thresholding.
        if (doc != null && allowInteraction) {
       
            if (doc.getKaryHandle() != null && doc.getKaryHandle().getState() != null) {      
                doc.handleShowInfoDialog();                
                FrameSource[] frameSources = doc.getKaryHandle().getState().getFrameSources();
                // Frame layout is run only for documents joined from two or more frame sources.
                if (frameSources != null && frameSources.length > 1) {
                    doc.handleLayoutFrames();
                }
                doc.setVisible(true);
                doc.handleThreshold();
            }
            
            // The state returned by the normalise dialog replaces the handle's state, so its
            // result is what the editor keeps.
            doc.getKaryHandle().setState(NormaliseDlg.open(doc, doc.getKaryHandle(), doc.getKaryHandle().getState(), SmartTypeApplication.getInstance().resBundle, NormaliseDlg.kModeUseSavedNormalisation));
           
        }
        
        // Runs with or without interaction, so the metaphase view is scaled even when the editor
        // was never shown.
        doc.metaphaseView.rescale();
        
        return doc;
    }

    /**
     * Asks for a species, then needs a result of 0 from the cannot-undo warning before it rewrites
     * each selected closed file.
     */
    void handleChangeSpecies() {
        // show a dialog asking for species information
        String title = STString.getString("title.warning");
        String message = STString.getString("question.yn.chooseSpecies");
        
        String[] speciesNames = Species.listSpeciesNames();
        
        String speciesName = (String)JOptionPane.showInputDialog(null,
                    message,
                    title, JOptionPane.DEFAULT_OPTION, null, speciesNames, speciesNames[0]);
        
        if (speciesName == null) return;

        // The warning must return 0 or nothing is changed.
        int result = Ask.ask(null, "warning.cantUndo", 2);

        if (result != 0) return;
       
        // Files open in an editor are left out, so an open document is never rewritten under it.
        List<KaryFile> selectedKaryFiles = getSelectedClosedFiles();
        
        for (KaryFile karyFile : selectedKaryFiles) {
            try {
                KaryFile.changeSpecies(karyFile.getPath(),speciesName);
            }
            catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed changing species on file: " +karyFile.getPath(), e);
            }
        }
        
        getCaseFolder().refresh();
    }

    /**
     * Acts only when exactly one closed file is selected; none or several selected does nothing.
     */
    public void handleRenameKaryotype() {
        List<KaryFile> selectedKaryFiles = getSelectedClosedFiles();

        if (selectedKaryFiles.size() == 1) {
            Path path = selectedKaryFiles.get(0).getPath(); 
            String message = STString.getString("action.renameKaryotype.name");

            String result = JOptionPane.showInputDialog(this, message, path.getFileName());

            if (result != null && !result.trim().isEmpty()) {
                // The extension is added when missing, so patient2 becomes patient2.kry.
                if (! result.endsWith(".kry")) {
                    result += ".kry";
                }
                try {
                    // resolveSibling keeps the renamed file in the same case folder; Files.move
                    // fails, and is logged, if that name is already taken.
                    Files.move(path, path.resolveSibling(result));
                } catch (IOException e) {
                    LOGGER.warning("Error renaming file: " + e.getMessage());
                }
                // Refreshes after any non-blank answer, even when the rename failed.
                getCaseFolder().refresh();
            }
        }
    }

   
    /**
     * A null folder gives null; otherwise an open window titled with the folder's name is reused,
     * and a new window is built only if none is found.
     */
    public static CaseView getCaseView(CaseFolder caseFolder){
        if (caseFolder == null) {
            return null;
        }
        
        String caseName = caseFolder.getPath().getFileName().toString();
        CaseView caseFolderView = getOpenCaseFolderView(caseName);
        if (caseFolderView == null) {
            caseFolderView = new CaseView(caseFolder);
        }
        return caseFolderView;
    }
    
    public CaseFolder getCaseFolder() {
        return caseFolder;
    }
    
    /**
     * Matches on the window title, which the constructor sets to the folder's last path element.
     */
    public static CaseView getOpenCaseFolderView(String name){
        for (CaseView cfv : getOpenCaseFolderViews()) {
            if (cfv.getTitle().equals(name)) {
                return cfv;
            }
        }
        
        return null;
    }
    
    /*
     *  Return a list of the open case views in the application
     */
    public static ArrayList<CaseView> getOpenCaseFolderViews() {
        ArrayList<CaseView> documents = new ArrayList<CaseView>();
        
        Window[] windows = Window.getWindows();
        for (Window window : windows) {
            // Window.getWindows also returns disposed windows, so isDisplayable leaves out closed
            // case windows.
            if (window instanceof CaseView && window.isDisplayable()) {
                documents.add((CaseView) window);
            }
        }
        
        return documents;
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The memory figures are printed in whole megabytes, so a 4 GiB maximum prints as
        // max=4096MB.
        final int MEGA = 1024 * 1024;

        Runtime rt = Runtime.getRuntime();
        System.out.printf("Memory: total=%dMB, max=%dMB, free=%dMB procs=%d%n", rt.totalMemory() / MEGA, rt.maxMemory() / MEGA, rt.freeMemory() / MEGA, rt.availableProcessors());

        CaseFileChooser cfc = new CaseFileChooser();
        cfc.showOpenDialog(null);
        
        CaseFolder caseFolder = cfc.getSelectedCaseFolder();
        
        if (caseFolder == null) {
            return;
        }

        // Built directly rather than through getCaseView, so no search for an open window is made.
        CaseView caseView = new CaseView(caseFolder);
        // The window listener still calls handleCloseCase before the frame's exit on close runs.
        caseView.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        caseView.setVisible(true);
    }
    
    public List<KaryFile> getSelectedFiles() {
        List<KaryFile> selectedFiles = new ArrayList<>();
        
        // Walks every index and keeps the selected, non-null elements in list order.
        final int numItems = list.getModel().getSize();
        
        for(int index=0; index<numItems; ++index)
        {
            if(list.isSelectedIndex(index))
            {   
                Object obj = list.getModel().getElementAt(index);
                
                if (obj != null) {
                    assert (obj instanceof KaryFile);
                    selectedFiles.add((KaryFile)obj);
                }
            }
        }
        return selectedFiles;
    }
    
    /**
     * Removes from the selection each file that an open editor has open, comparing by
     * Files.isSameFile.
     */
    public List<KaryFile> getSelectedClosedFiles() {
        // remove any open files from the list...
        
        List<KaryFile> selectedKaryFiles = getSelectedFiles();
        List<KaryotypeEditor> documents = KaryotypeEditor.getOpenKaryotypeEditors();
        
        for (Iterator<KaryFile> i = selectedKaryFiles.iterator(); i.hasNext();) {
            KaryFile karyFile = i.next();
            for (KaryotypeEditor doc : documents) {
                try {
                    // A path that cannot be compared, for example one no longer on disk, is logged
                    // and the file stays in the result.
                    if (Files.isSameFile(karyFile.getPath(), doc.getPath())) {
                        i.remove();
                    }
                }
                catch (IOException e) {
                    LOGGER.warning(e.getMessage());
                }
            }
        }
        
        return selectedKaryFiles;
    }

    /**
     * Substitutes variables in the case values, then shows them in an editor and saves the case
     * properties only if the dialog reports a change.
     */
    void showInfoDialog() {
        Properties caseProprties = getCaseFolder().getCaseProperties();
        Properties metaCaseProperties = KaryFile.getMetaProperties();
        
        // perform variable substitution for comment fields.
        
        Properties variables = new Properties();
        // casename is the one variable available to substitution, and its value is the folder's
        // last path element.
        variables.setProperty("casename", getCaseFolder().getPath().getFileName().toString());
        
        for (String key : caseProprties.stringPropertyNames()) {
            String value = caseProprties.getProperty(key);

            // Substituted values are written back into the Properties object that
            // getCaseProperties returned, which the dialog then edits.
            if (value != null) {
                value = PrintTemplate.variableSubstitute(value, variables);
                caseProprties.setProperty(key, value);
            }
        }
        
        String title = getTitle() + " "+ STString.getWord("Information");
        
        PropertyEditorDialog2 dialog = new PropertyEditorDialog2(this, title,
                                                            caseProprties,
                                                            metaCaseProperties,
                                                            STString.strings);
        
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);

        // When the dialog reports no change, nothing is saved.
        if (dialog.isPropertiesModified()) {
            getCaseFolder().saveProperties();
        }
    }
}
