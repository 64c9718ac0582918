package uk.co.zentebex.karyotyper.newui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders only, so the user can move through folders and pick a case folder.
 */
public class CaseFolderFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        return f.isDirectory();
    }

    @Override
    public String getDescription() {
        return STString.getString("filter.caseFolders");
    }
}
