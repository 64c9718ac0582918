/*
 * Acts as the preview accessory of a JFileChooser: it listens for the chooser's property changes
 * and shows the selected karyotype file through the inherited setFile. In save dialogs it allows
 * saving only inside a case folder, where it also proposes a unique default file name. In other
 * dialogs it refreshes the preview when the file selection changes while the accessory is on
 * screen.
 */
package uk.co.zentebex.karyotyper.newui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;

import uk.co.zentebex.karyotyper.KaryFile;

public class KaryotyperFileAccessory extends KaryotyperFilePreview implements PropertyChangeListener {

    private JFileChooser fileChooser;

    /**
     * Registers itself with the chooser; a null chooser is stored without registering, and any
     * later call on it would then fail.
     */
    public KaryotyperFileAccessory(final JFileChooser fileChooser) {
        super();
        this.fileChooser = fileChooser;
        if (fileChooser != null) {
            fileChooser.addPropertyChangeListener(this);
        }
    }

    /**
     * Shows the chosen file when it is a readable regular file. Otherwise the preview is cleared
     * only when several files are selected, so a directory or unreadable file leaves the previous
     * preview in place.
     */
    public void updatePreview() {
        final File file = fileChooser.getSelectedFile();
        if ( file == null || file.isDirectory() || !file.canRead()) {
            final File[] selectedFiles = fileChooser.getSelectedFiles();
            if ( selectedFiles != null && selectedFiles.length > 1) {
                super.setFile(null);
            }
            return;
        }

        final KaryFile karyFile = KaryFile.getKaryFile(file.toPath());
        super.setFile(karyFile);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        final String prop = e.getPropertyName();
        // The switch has no case for open dialogs, so only the visibility check below reacts to
        // their events.
        switch (fileChooser.getDialogType()) {
            case JFileChooser.SAVE_DIALOG:
                File currentDirectory = fileChooser.getCurrentDirectory();
                if (CaseFolder.isCaseFolder(currentDirectory.toPath())) {
                    final CaseFolder caseFolder = CaseFolder.getCaseFolder(currentDirectory.toPath());

                    // The %05d placeholder zero-pads a number to five digits, so in a folder named
                    // "Case12" the number 7 would format as "Case12-00007.kry".
                    String template = currentDirectory.getName() + "-%05d.kry";

                    // TODO: better default filename
                    if (fileChooser.getSelectedFile() == null || JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
                        Path defaultFileName = caseFolder.createUniquePath(template);
                        fileChooser.setSelectedFile(defaultFileName.toFile());
                    }
                    fileChooser.setControlButtonsAreShown(true);
                    fileChooser.repaint();
                } else {
                    // Outside a case folder the approve and cancel buttons are hidden, which
                    // prevents saving anywhere else.
                    fileChooser.setControlButtonsAreShown(false);
                    fileChooser.repaint();
                }
                updatePreview();
                break;
            case JFileChooser.CUSTOM_DIALOG:
                break;
        }

        // Checking isShowing avoids loading previews while the accessory is not displayed.
        if (this.isShowing()) {
            if (JFileChooser.SELECTED_FILES_CHANGED_PROPERTY.equals(prop)) {
                updatePreview();
            }
        }

    }

}
