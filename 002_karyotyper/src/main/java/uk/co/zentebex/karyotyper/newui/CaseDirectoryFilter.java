/*
 * Filters a directory listing down to directories holding a readable case.xml file, as a
 * DirectoryStream.Filter for Files.newDirectoryStream.
 */
package uk.co.zentebex.karyotyper.newui;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

class CaseDirectoryFilter implements DirectoryStream.Filter<Path>
{
    @Override
    public boolean accept(Path file) throws IOException
    {
        return(Files.isDirectory(file) &&
                Files.isReadable(file.resolve("case.xml")));
    }
}
