/*
 * Singleton window that lays out every open karyotype editor side by side as a table, with one
 * column per editor and one row per chromosome class. Each cell is a ChromosomeComponent for that
 * class, running through the normal classes and then the marker classes, and the row count is the
 * largest total across the editors. The window observes each editor's KaryHandle and, on any
 * change, shows only the editor whose handle changed. The menu's zoom, PNG export and class-label
 * actions apply to every cell. close detaches the observers and clears the singleton, so the
 * toggle action can reopen the window later.
 */
package uk.co.zentebex.karyotyper.newui.view;

import dortatia.ui.ComponentTable;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplicationAction;
import uk.co.zentebex.karyotyper.newui.WindowsMenu;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.AbstractPlatformUtils;

public class CompositeView extends JFrame implements Observer, ComponentListener {
    private final static String CLASS_NAME = CompositeView.class.getName();
    private final static Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Grid built once in the constructor; the zoom, label and export methods reach the cells
     * through its viewport view.
     */
    private ComponentTable table;
    /**
     * Non-null exactly while the window is open; close resets it.
     */
    private static CompositeView instance = null;
    public static SmartTypeApplicationAction showCompositeViewAction;

    SmartTypeApplicationAction zoomInAction;
    SmartTypeApplicationAction zoomOutAction;
    SmartTypeApplicationAction exportAction;
    SmartTypeApplicationAction classLabelsAction;
    
    /**
     * Current label setting, flipped by handleShowLabels and pushed to every cell.
     */
    boolean showLabels = false;
    
    private FileDialog fileDialog;
    /**
     * Read once at construction: whether exported images keep the selection drawn.
     */
    private final boolean showSelectionWhenPrinting = ApplicationSettings.showSelectionWhenPrinting();


    static {
        // Created statically so the menu can open the composite view before any instance exists.
        showCompositeViewAction = new SmartTypeApplicationAction("composite", (e)-> {handleShowCompositeView();});
        
    }

    public static CompositeView getInstance() {
        if (instance == null) {
            instance = new CompositeView();
        }
        return instance;
    }

    public static boolean isCompositeViewOpen() {
        return instance != null;
    }

    private CompositeView() {
        super();

        LOG.entering("CompositeView", "CompositeView");


        zoomInAction = new SmartTypeApplicationAction("zoomIn", (e)-> {handleZoomIn();});
        zoomOutAction = new SmartTypeApplicationAction("zoomOut", (e)-> {handleZoomOut();});
        exportAction = new SmartTypeApplicationAction("exportComposite", (e)-> {handleExport();});
        classLabelsAction = new SmartTypeApplicationAction("classLabels", (e)-> {handleShowLabels();});

        setTitle(STString.getString("title.compositeView"));
        addWindowListener(new MyWindowAdapter2(this));

        List<KaryotypeEditor> openEditors = KaryotypeEditor.getOpenKaryotypeEditors();
        // The column count equals the number of editors open at construction; editors opened later
        // get no column.
        int NUM_COLS = openEditors.size();
        int NUM_ROWS = 0;

        for(int col = 0; col < NUM_COLS; col++) {

            KaryotypeEditor e = openEditors.get(col);
            KaryHandle kh = e.getKaryHandle();

            // The row count is the largest class total across editors; editors with 24+2 and 23+0
            // classes give 26 rows, and the shorter column's trailing cells stay null.
            int numClasses = kh.getKEState().getNumClasses() + kh.getKEState().getNumMarkerClasses();

            if (numClasses > NUM_ROWS) {
                NUM_ROWS = numClasses;
            }
        }

        JLabel[] columnHeaders = new JLabel[NUM_COLS];
        JLabel[] rowHeaders = new JLabel[NUM_ROWS];
        ChromosomeComponent[][] cells = new ChromosomeComponent[NUM_COLS][];


        for (int row = 0; row < NUM_ROWS; row++) {
            rowHeaders[row] = new HeaderLabel("" + (row+1));
        }

        for(int col = 0; col < NUM_COLS; col++) {

            KaryotypeEditor editor = openEditors.get(col);
            KaryHandle kh = editor.getKaryHandle();
            JKEState keState = kh.getKEState();
            // Each handle is observed, so a state change in any editor triggers update.
            kh.addObserver(this);

            String fileName = editor.getPath().getFileName().toString();
            // The .kry extension is dropped from the column title, so case1.kry becomes case1.
            if (fileName.endsWith(".kry")) {
                fileName  = fileName.substring(0, fileName.length() - (".kry").length());
            }

            columnHeaders[col] = new HeaderLabel(fileName);

            cells[col] = new ChromosomeComponent[NUM_ROWS];
            int row = 0;

            // Normal classes are numbered from 1. Marker classes follow and are numbered -1, -2,
            // and so on.
            for (int cls = 1; cls <= keState.getNumClasses(); cls++) {
                ChromosomeComponent chromosomeComponent = new ChromosomeComponent(kh, cls);
                chromosomeComponent.addComponentListener(this);
                cells[col][row++] = chromosomeComponent;
            }
            for (int cls = 1; cls <= keState.getNumMarkerClasses(); cls++) {
                // Marker classes get negative class numbers, so the first marker row, class -1,
                // follows the last normal class.
                ChromosomeComponent chromosomeComponent = new ChromosomeComponent(kh, -cls);
                chromosomeComponent.addComponentListener(this);
                cells[col][row++] = chromosomeComponent;
            }
        }

        table = new ComponentTable(columnHeaders, rowHeaders, cells);
        setContentPane(table);

        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        menuBar.add(new WindowsMenu());
        JMenu compositeMenu = new JMenu(STString.getString("menu.composite"));
        menuBar.add(compositeMenu);

        compositeMenu.add(new JMenuItem(zoomInAction));
        compositeMenu.add(new JMenuItem(zoomOutAction));
        compositeMenu.add(new JMenuItem(exportAction));
        compositeMenu.add(new JCheckBoxMenuItem(classLabelsAction));

        Rectangle screenBounds = AbstractPlatformUtils.getScreenBounds(this);
        // The window sits at the top-left corner, 400 pixels wide and as tall as the screen.
        setBounds(0, 0, 400, screenBounds.height);
        setVisible(true);

        // create the file dialog, initialising to the last export location
        fileDialog = new FileDialog(this, null, FileDialog.SAVE);
        fileDialog.setDirectory(ApplicationSettings.getExportLocation());
    }

    static void handleShowCompositeView() {
        // Toggles the window. If it was open, getInstance returns the existing window, which is
        // closed; otherwise getInstance builds and shows a new one and the editor windows are
        // rearranged. The action's selected state is then set to the new open state.
        boolean wasOpen = CompositeView.isCompositeViewOpen();
        CompositeView cv = getInstance();
        if(wasOpen) {
            cv.close();
        } else {
            WindowsMenu.handleArrangeWindows(false, 1);
        }
        showCompositeViewAction.putValue(Action.SELECTED_KEY, !wasOpen);
   }

    public void close() {
        showCompositeViewAction.putValue(Action.SELECTED_KEY, false);
        // Observers are removed from the editors open now, which are not necessarily the ones
        // observed at construction.
        List<KaryotypeEditor> editors = KaryotypeEditor.getOpenKaryotypeEditors();
        for (KaryotypeEditor editor : editors) {
            editor.getKaryHandle().deleteObserver(this);
        }
        dispose();
        // Clearing the instance lets the next getInstance build a fresh table from whatever
        // editors are open then.
        instance = null;
    }

    /**
     * Shows the editor that owns the given handle and hides all others, changing visibility only
     * where it differs.
     */
    void displayMetaphase(KaryHandle karyHandle) {
        List<KaryotypeEditor> editors = KaryotypeEditor.getOpenKaryotypeEditors();
        for (KaryotypeEditor editor : editors) {
            boolean isVisible = editor.isVisible();
            boolean shouldBeVisible = (editor.getKaryHandle() == karyHandle);

            if (isVisible != shouldBeVisible) {
                editor.setVisible(shouldBeVisible);
            }
        }
    }

    @Override
    public void update(Observable obs, Object o) {
        if (obs instanceof KaryHandle) {
            displayMetaphase((KaryHandle)obs);
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
    
    void export(File f) {
        try {
            
            // Selection drawing follows the setting while the image is captured, and finally
            // switches it back on even if writing fails.
            setDisplaySelection(showSelectionWhenPrinting);
             
            ImageIO.write(table.getImage(), "PNG", f);
        } catch (IOException e) {
            // An IOException is reported through KError with the exportImage key instead of being
            // thrown.
            KError.report("exportImage");
        } finally {
            setDisplaySelection(true);
        }
    }
    
    void setScale(double scale) {
        
        // Children of the viewport view that are not ChromosomeComponents are skipped.
        JComponent pane = (JComponent)table.getViewport().getView();

        for(int i = 0; i < pane.getComponentCount(); i++) {
            Component comp = pane.getComponent(i);
            if(comp instanceof ChromosomeComponent) {
                ((ChromosomeComponent)comp).setScale(scale);
            }
        }
    }
    
    void setDisplaySelection(boolean displaySelection) {
        JComponent pane = (JComponent)table.getViewport().getView();

        for(int i = 0; i < pane.getComponentCount(); i++) {
            Component comp = pane.getComponent(i);
            if(comp instanceof ChromosomeComponent) {
                ((ChromosomeComponent)comp).setDisplaySelection(displaySelection);
            }
        }
    }

    /**
     * The scale is read from the first child only, falling back to 1 when that child is not a
     * ChromosomeComponent; setScale keeps all cells at one value.
     */
    double getScale() {
        double scale = 1;
        JComponent pane = (JComponent)table.getViewport().getView();
        Component comp = pane.getComponent(0);
        if(comp instanceof ChromosomeComponent) {
            scale = ((ChromosomeComponent)comp).getScale();
        }
        return scale;
    }

    void handleZoomIn() {
        // Each step multiplies the scale by sqrt(2), so two steps double it. Zooming stops once
        // the scale reaches about 8: from 1 the steps run 1.41, 2, 2.83, 4, 5.66, 8.
        if(getScale() < 8)
        setScale(getScale() * Math.sqrt(2.));
    }

    void handleZoomOut() {
        // Mirror of zooming in: each step divides by sqrt(2), stopping near 1/8.
        if(getScale() > (1./8))
        setScale(getScale() / Math.sqrt(2.));
    }

    void handleShowLabels() {
        showLabels = !showLabels;
        // Keeps the check-box menu item bound to this action in step with the flag.
        classLabelsAction.putValue(Action.SELECTED_KEY, showLabels);
        
        JComponent pane = (JComponent)table.getViewport().getView();
        for (Component c : pane.getComponents()) {
            if (c instanceof ChromosomeComponent) {
                ((ChromosomeComponent)c).setShowLabels(showLabels);
                // Each cell is invalidated after the label change so that the layout is
                // recomputed.
                c.invalidate();
            }
        }
        
    }

    void handleExport() {

        String pngExtension = ".png";
    
        // The dialog remembers the last chosen name; on first use it proposes Composite.png.
        String name = fileDialog.getFile();
        if (name == null) {
            name = "Composite" + pngExtension;
        }
        fileDialog.setFile(name);

        fileDialog.setVisible(true);
        // getFile is null when the dialog is cancelled, and then nothing is exported.
        if (fileDialog.getFile() != null) {
        
            String path = fileDialog.getDirectory() + fileDialog.getFile();
            // .png is appended when missing, so scan becomes scan.png.
            if (!path.endsWith(pngExtension)) {
                path = path + pngExtension;
            }
            
            export(new File(path));
            
            // The directory is stored, and the next window's constructor starts its dialog there.
            ApplicationSettings.setExportLocation(fileDialog.getDirectory());
        }
    }

}
