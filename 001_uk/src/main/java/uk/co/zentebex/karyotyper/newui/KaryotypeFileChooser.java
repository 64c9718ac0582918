/*
 * Customises JFileChooser for karyotype documents. It accepts files and directories, offers only
 * the ".kry" extension filter, and attaches a preview accessory only for open dialogs. Each
 * showDialog call clears the previous selection before the dialog appears. getSelectedKaryFiles
 * converts the chosen files into KaryFile objects. The main method is a manual check that cycles
 * through every colour theme, showing an open dialog and then a save dialog for each.
 */
package uk.co.zentebex.karyotyper.newui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import uk.co.zentebex.karyotyper.KaryFile;

public class KaryotypeFileChooser extends JFileChooser {

    public KaryotypeFileChooser(File currentDirectory) {
        super(currentDirectory);
        init();
    }

    public KaryotypeFileChooser() {
        init();
    }

    /**
     * Called from both constructors after the superclass has set up its default filters, so they
     * can be removed and replaced.
     */
    void init() {
        setPreferredSize(new Dimension(800, 600));
        setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // Remove the visible file filter
        for (FileFilter f : getChoosableFileFilters()) {
            removeChoosableFileFilter(f);
        }
        setFileFilter(new FileNameExtensionFilter("SmartType karyotype document", "kry"));
        setAcceptAllFileFilterUsed(false);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        // Clearing the selection keeps a file chosen in an earlier dialog from being preselected
        // in this one.
        setSelectedFile(null);
        if (getDialogType() == OPEN_DIALOG) {
            // A new accessory is created per dialog, and it registers itself as a property
            // listener on this chooser when it is constructed.
            setAccessory(new KaryotyperFileAccessory(this));
        } else {
            setAccessory(null);
        }
        return super.showDialog(parent, approveButtonText);
    }

    /**
     * Returns one KaryFile per selected file, in the same order; the conversion goes through
     * KaryFile.getKaryFile for each path.
     */
    public KaryFile[] getSelectedKaryFiles() {
        File[] files = super.getSelectedFiles();
        if (files == null) {
            return null;
        }
        KaryFile[] karyFiles = new KaryFile[files.length];
        for (int i = 0; i < files.length; i++) {
            karyFiles[i] = KaryFile.getKaryFile(files[i].toPath());
        }

        return karyFiles;
    }

    public static void main(String[] args) {
        try {
            // Applies each theme in turn before showing the dialogs, so the chooser's appearance
            // can be checked under every theme.
            ColorTheme.themes.forEach((name, theme) -> {
                System.out.printf("Trying theme %s%n", name);
                ColorTheme.applyColorTheme(theme);

                File caseFolder = null;
                JFileChooser chooser = new KaryotypeFileChooser(caseFolder);
                chooser.setMultiSelectionEnabled(true);
                int returnVal = chooser.showOpenDialog(null);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    caseFolder = chooser.getCurrentDirectory();

                }
                returnVal = chooser.showSaveDialog(null);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    System.out.printf("SAVE: selected path=%s\n", chooser.getSelectedFile().getPath());
                } else {
                    System.out.printf("SAVE: Cancelled\n");
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
