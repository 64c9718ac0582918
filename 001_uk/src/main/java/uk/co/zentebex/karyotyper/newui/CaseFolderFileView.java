package uk.co.zentebex.karyotyper.newui;

import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

/**
 * Shows a case folder with the case icon and as one item: it is chosen, not opened, on a
 * double-click. Other files keep the look and feel's view.
 */
public class CaseFolderFileView extends FileView {

    private static final URL caseIconURL = CaseFolderFileView.class.getResource("/images/toolIcons/openCase.png");

    private final Icon caseIcon = caseIconURL == null ? null : new ImageIcon(caseIconURL);

    @Override
    public Icon getIcon(File f) {
        return CaseFileChooser.isCaseFolder(f) ? caseIcon : null;
    }

    @Override
    public String getTypeDescription(File f) {
        return CaseFileChooser.isCaseFolder(f) ? STString.getString("filter.caseFolders") : null;
    }

    @Override
    public Boolean isTraversable(File f) {
        return CaseFileChooser.isCaseFolder(f) ? Boolean.FALSE : null;
    }
}
