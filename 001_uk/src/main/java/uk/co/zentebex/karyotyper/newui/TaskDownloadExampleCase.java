package uk.co.zentebex.karyotyper.newui;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingWorker;

import uk.co.zentebex.karyotyper.KError;

/**
 * Downloads a zipped example case in the background, copies its case files under the case root,
 * then opens the case on the event thread.
 */
public class TaskDownloadExampleCase extends SwingWorker<CaseFolder, Void> {

	private final static String CLASS_NAME = TaskDownloadExampleCase.class.getName();
	final static Logger LOG = Logger.getLogger(CLASS_NAME);

	URL zippedCaseURL;
	private CaseFolder caseFolder = null;

	/**
	 * A null URL does nothing. Otherwise the task starts and this method returns at once.
	 */
	public static void open(URL zippedCaseURL) {

		// Null check
		if (zippedCaseURL != null) {

			TaskDownloadExampleCase task = new TaskDownloadExampleCase(zippedCaseURL);
			task.execute();

			// Once we're done and the data is available then we'll update the swing frame using the results
		}
	}

	private TaskDownloadExampleCase(URL zippedCaseURL) {

		this.zippedCaseURL = zippedCaseURL;
	}

	@Override
	public CaseFolder doInBackground() throws IOException {

    	assert (zippedCaseURL != null);
    	assert (zippedCaseURL.getFile().endsWith(".zip"));

		Path caseRoot = CaseFolder.getCaseRootPath();
		assert (Files.isDirectory(caseRoot));

        LOG.setLevel(Level.ALL);

        HttpURLConnection urlConnection = null;
        // Stays 0 if the length request fails. getContentLength gives -1 when the length is
        // unknown, and that value becomes the progress maximum.
        int fileLength = 0;

        try {

        	// This connection only reads the length and is then disconnected. The download below
        	// opens its own stream.
        	urlConnection = (HttpURLConnection) zippedCaseURL.openConnection();

        	fileLength = urlConnection.getContentLength();
        }
        catch (IOException ex) {

        	LOG.log(Level.SEVERE, "Failed to get file length", ex);
        }
        finally {

        	if (urlConnection != null) {

        		urlConnection.disconnect();
        	}
        }
        
    	Path tempFile = null;

        try (ProgressMonitorInputStream progressInputStream= new ProgressMonitorInputStream(
        		null,
 				"Reading " + zippedCaseURL.toString(),
        		zippedCaseURL.openStream())) {

        	long start = System.currentTimeMillis();

        	// The archive is saved to a file first because ZipFile needs random access.
        	tempFile = Files.createTempFile(null, null);
        	progressInputStream.getProgressMonitor().setMaximum(fileLength);
        	Files.copy(progressInputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

        	LOG.info(String.format("Download file %s took %dms\n", zippedCaseURL, System.currentTimeMillis() - start));
        }
        catch (Throwable th) {

        	// Download failures are logged and passed on, so done() reports them. Any partly
        	// written temp file is removed first.
        	LOG.log(Level.SEVERE, "Failed to download file: " + zippedCaseURL, th);

        	if (tempFile != null) {

        		Files.deleteIfExists(tempFile);
        	}

        	throw new IOException("Failed to download file: " + zippedCaseURL, th);
        }

        if (tempFile != null) {

            ProgressMonitor progressMonitor = null;

            try (ZipFile zf = new ZipFile(tempFile.toFile())) {

            	// We need to copy the data from the archive into the case folder
            	// and potentially create the new case in the process

            	progressMonitor = new ProgressMonitor(null, "Copying files into case folder", null, 0, zf.size());
            	progressMonitor.setNote( "");

            	Enumeration<? extends ZipEntry> zfe = zf.entries();
            	int i = 0;

            	while (zfe.hasMoreElements()) {

            		ZipEntry entry = zfe.nextElement();

            		final String pathName = entry.getName();
            		// "Case1/case.xml" gives "case.xml". The directory entry "Case1/" gives
            		// "Case1", because split drops the trailing empty part.
            		String[] pathBits = pathName.split("/");
            		String fileName = pathBits[pathBits.length - 1];

            		// Skip any directories created by OSX zip

            		if (pathName.contains("__MACOSX")) {

            			continue;
            		}

            		// Each directory entry creates a case named after its last path part. With
            		// several directories, the last one is returned.
            		if (entry.isDirectory()) {

            			LOG.info("Extracting directory: " + pathName);

            			// Create the folder

            			caseFolder = CaseFolder.createNewCase(fileName);
            		}
            		else if ( (pathName.endsWith("kry")) || (pathName.endsWith("case.xml")) ) {

            			// Save the karyotype or case file, replacing any existing file

            			LOG.info("Extracting file: " + pathName);

            			// Save this in the folder that was created above

            			progressMonitor.setNote( fileName);

            			// normalize removes "..", so "../x.kry" lands outside the root and fails
            			// the check below.
            			Path target = caseRoot.resolve(pathName).normalize();

            			// Refuse entries that would be written outside the case root
            			if (target.startsWith(caseRoot.normalize())) {

                			try (InputStream zis = zf.getInputStream(entry)) {

                				Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                			}
            			}
            			else {

            				LOG.warning("Skipping entry outside case folder: " + pathName);
            			}
            		}

            		// Counts directory and skipped entries too. Only __MACOSX entries are left
            		// out, because they continue earlier.
            		progressMonitor.setProgress(i++);
            	}
            }
            finally {

            	if (progressMonitor != null) {

            		progressMonitor.close();
            	}

            	try {

            		Files.deleteIfExists(tempFile);
            	}
            	catch (IOException ex) {

            		LOG.log(Level.WARNING, "Failed to delete temporary file: " + tempFile, ex);
            	}
            }
        }

        return caseFolder;
    }

	/*
	 * Executed in event dispatching thread
	 */
	@Override
	public void done() {

		try {
			// Background exceptions arrive as ExecutionException and are reported with the URL;
			// interruption is ignored. A null result opens no window.
			CaseFolder cf = get();

			if (cf != null) {

				// Ensure that the case data is displayed correctly

				cf.refresh();

				CaseView frame = CaseView.getCaseView(cf);

				frame.setVisible(true);
			}
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			KError.report("download", new String[] { zippedCaseURL.toExternalForm() }, e, false);
		}
	}

}
