/*
 * Shows a Swing file chooser limited to case folders, which are directories holding a case.xml
 * file, and remembers the last chosen path between uses. Both dialog methods clear the selection,
 * refresh the preview, then restore the stored path before showing the dialog. An approved choice
 * is written back to the application settings, so the next dialog of either kind opens at that
 * path. getSelectedCaseFolder then turns the selected file into a CaseFolder.
 */
package uk.co.zentebex.karyotyper.newui;

import dortatia.ui.ComponentFilter;
import dortatia.ui.Utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import uk.co.zentebex.karyotyper.ApplicationSettings;

/**
 * File chooser for case folders
 */
public class CaseFileChooser extends JFileChooser implements PropertyChangeListener {

    private static final Logger logger = Logger.getLogger(CaseFileChooser.class.getName());

    private CasePreview accessory;
    private JButton saveButton;

    /**
     * Sets up the shared chooser state once; the preview accessory is built here and reused by
     * each open dialog.
     */
    public CaseFileChooser() {
        super();
        setPreferredSize(new Dimension(800, 600));
        setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // Remove any file filters and replace with this
        for (FileFilter f : getChoosableFileFilters())
            removeChoosableFileFilter(f);
        // Turning off the accept-all filter leaves CaseFolderFilter as the only filter the user
        // can pick.
        setAcceptAllFileFilterUsed(false);
        setFileFilter(new CaseFolderFilter());
        setFileView(new CaseFolderFileView());
        // The title is set only when the lookup returns text, so a null lookup keeps the default
        // title.
        final String title = STString.getString("title.chooseCaseFolder");
        if (null != title)
            setDialogTitle(title);

        // Set up accessory preview widget
        accessory = new CasePreview(this);
        accessory.setPreferredSize(new Dimension(300, 300));
    }

    /**
     * Searches this chooser's component tree for a JButton whose text equals the current approve
     * button text, and returns the first match or null when none is found.
     */
    JButton findSaveButton() {
        final String approvedButtonText = getApproveButtonText();
        java.util.List<Component> comps = Utilities.findComponent(this, new ComponentFilter() {
            @Override
            public boolean accept(Component component) {
                if (!(component instanceof JButton)) {
                    return false;
                } else {
                    JButton button = (JButton) component;
                    return button.getText().equals(approvedButtonText);
                }
            }
        });
        if (comps != null && comps.size() > 0 && comps.get(0) instanceof JButton) {
            return (JButton) comps.get(0);
        }
        return null;
    }


    @Override
    public int showOpenDialog(Component parentComponent) throws HeadlessException {
        // The preview is attached only for opening; showSaveDialog sets the accessory to null
        // instead.
        setAccessory(accessory);
        // Clearing the selection before updatePreview resets the preview first, and only then is
        // the remembered path applied.
        setSelectedFile(null);
        accessory.updatePreview();
        String path = ApplicationSettings.getCaseFileChooserPath();
        if (path != null)
            setSelectedFile(new File(path));

        int result =  super.showOpenDialog(parentComponent);
        // The path is stored only on approval with a file selected, so cancelling keeps the
        // previous path.
        if (result == APPROVE_OPTION && getSelectedFile() != null) {
            ApplicationSettings.setCaseFileChooserPath(getSelectedFile().getAbsolutePath());
        }
        return result;
    }

    @Override
    public int showSaveDialog(Component parent) throws HeadlessException {
        setAccessory(null);
        setSelectedFile(null);
        accessory.updatePreview();
        String path = ApplicationSettings.getCaseFileChooserPath();

        if (path != null)
            setSelectedFile(new File(path));

        int result =  super.showSaveDialog(parent);
        if (result == APPROVE_OPTION) {
            ApplicationSettings.setCaseFileChooserPath(getSelectedFile().getAbsolutePath());
        }

        return result;
    }


    @Override
    public void propertyChange(PropertyChangeEvent e) {
        final String prop = e.getPropertyName();
        logger.info(String.format(">> FileChooser proertychange listener prop='%s'", prop));

        // Acts only on directory changes while the chooser is on screen and a save button is held,
        // enabling it just when the new current directory is a case folder.
        if (saveButton != null && isShowing() && DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            File caseFolder = getCurrentDirectory();
            File documentFile = null;
            if (isCaseFolder(caseFolder))
                saveButton.setEnabled(true);
            else
               saveButton.setEnabled(false);
        }
    }




    /**
     * Example: an existing directory that contains case.xml gives true, while a plain file, a
     * missing path or null gives false.
     */
    public static boolean isCaseFolder(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            File caseFile = new File(file, "case.xml");
            return caseFile.exists();
        }
        return false;
    }

    /**
     * Runs an open dialog and then a save dialog on one chooser and prints each outcome, so the
     * second dialog starts at any path the first one stored.
     */
    public static void main(String[] args) {
        JFileChooser chooser = new CaseFileChooser();
        int returnVal = 0;
        returnVal = chooser.showOpenDialog(null);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            System.out.printf("OPEN: selected path=%s%n", chooser.getSelectedFile().getPath());
        } else
            System.out.printf("OPEN: Cancelled%n");
        returnVal = chooser.showSaveDialog(null);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            System.out.printf("SAVE: selected path=%s%n", chooser.getSelectedFile().getPath());
        } else
            System.out.printf("SAVE: Cancelled%n");
    }

    /**
     * Returns null when nothing is selected, and otherwise the CaseFolder built from the selected
     * file's path.
     */
    public CaseFolder getSelectedCaseFolder() {
        File f = getSelectedFile();
        return f == null ? null : CaseFolder.getCaseFolder(f.toPath());
    }
}
