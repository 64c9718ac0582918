/*
 * Saves a karyotype editor's state as a zip archive on a SwingWorker thread, with a
 * ProgressMonitor showing the progress. doInBackground writes the XML document, each frame
 * source's bytes, and full-size and thumbnail JPEG previews into a temporary file. Only when that
 * archive is complete does it copy the result over the target path, then record the new path and
 * mark the document saved. Progress values set by the worker come back through propertyChange to
 * the monitor, and a cancel there cancels the task. The foreground variants run the same steps on
 * the calling thread, for testing.
 */
package uk.co.zentebex.karyotyper.newui;

import dortatia.GeometryUtilities;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.jdom2.Element;

import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;

public class TaskSaveDocument extends SwingWorker<Void, Void> implements PropertyChangeListener
{
	private static final String CLASS_NAME = TaskSaveDocument.class.getName();
	static final Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * Editor whose karyotype state and views are saved. Set once in the constructor.
	 */
	KaryotypeEditor document;
	Path file;
	/**
	 * When true, the editor is disposed after a successful save.
	 */
	boolean closeAfterSave;
	final ResourceBundle resBundle = SmartTypeApplication.getInstance().resBundle;
	/**
	 * Created in the constructor and closed in done(). setProgress values reach it through
	 * propertyChange.
	 */
	ProgressMonitor progressMonitor;

	private static final String METAPHASE_JPEG = "Metaphase.jpg";
	private static final String KARYOTYPE_JPEG = "Karyotype.jpg";
	private static final String METAPHASE_THUMBNAIL_JPEG = "MVThumb.jpg";
	private static final String KARYOTYPE_THUMBNAIL_JPEG = "KVThumb.jpg";

	/**
	 * Runs the save on a SwingWorker background thread and returns the task. The editor stays open
	 * afterwards.
	 */
	private static TaskSaveDocument saveAs(KaryotypeEditor document, Path file)
	{
		TaskSaveDocument task = new TaskSaveDocument(document, file, false);
		task.execute();
		return task;
	}

	/**
	 * Run this task in the current thread - this method is intended for aut testing and debug
	 * @param document
	 * @param file
	 */
	public static void saveAsInForeground(KaryotypeEditor document, Path file)
	{
		TaskSaveDocument task = new TaskSaveDocument(document, file, false);
		try
		{
			// doInBackground is called directly, so done() never runs and any exception is
			// reported here instead.
			task.doInBackground();
		}
		catch(Exception e)
		{
			KError.report("saveFailed");
		}
	}

	private static TaskSaveDocument saveAsAndClose(KaryotypeEditor document, Path file)
	{
		TaskSaveDocument task = new TaskSaveDocument(document, file, true);
		task.execute();
		return task;
	}

	/**
	 * Run this task in the current thread - this method is intended for aut testing and debug
	 * @param document
	 * @param file
	 */
	public static void saveAsAndCloseInForeground(KaryotypeEditor document, Path file)
	{
		TaskSaveDocument task = new TaskSaveDocument(document, file, true);
		try
		{
			task.doInBackground();
		}
		catch(Exception e)
		{
			KError.report("saveFailed");
		}
	}

	private TaskSaveDocument(KaryotypeEditor document, Path file, boolean closeAfterSave)
	{
		// These checks only run when assertions are enabled with -ea.
		assert(file!=null);
		assert(document!=null);

		this.document = document;
		this.file = file;
		this.closeAfterSave = closeAfterSave;
		// The task listens to its own property changes so that each setProgress call updates the
		// monitor.
		addPropertyChangeListener(this);
		String message = STString.getString("progress.documentSave");
		progressMonitor = new ProgressMonitor(null, message, "", 0, 100);
		progressMonitor.setMillisToPopup(100);
		progressMonitor.setProgress(0);
	}


	@Override
	public Void doInBackground() throws Exception
	{
		logger.info("Saving step 1");

		// Progress goes 0, 20, 30, 40, 50, 60, 70, then 100 as the stages complete.
		setProgress(0);

		setProgress(20);
		if(progressMonitor.isCanceled())
			return null;

		KaryState state = document.karyHandle.getState();
		Path currentFile = state.getPath();
		Path backupFilePath = null;
		logger.info("About to create backup file");

		// If we are replacing an existing file take a backup copy
		// This is too dangerous if we are just changing the extension
		if(file != null && currentFile != null && Files.exists(file) && Files.isSameFile(file, currentFile) && Files.isRegularFile(currentFile))
		{
			// A backup is made only when the target already exists, is the same file as the
			// state's current path, and is a regular file. For example, case.kary is copied to
			// case.kary.bak, replacing any earlier backup.
			backupFilePath = currentFile.resolveSibling(currentFile.getFileName() + ".bak");
			logger.info(String.format("Copying '%s' to '%s", currentFile.toString(), backupFilePath.toString()));
			Files.copy(currentFile, backupFilePath, StandardCopyOption.REPLACE_EXISTING);
		}

		setProgress(30);

		// The archive is built in a temporary file so that a failed save leaves the existing
		// target untouched.
		Path tempFile = Files.createTempFile("kary", null);
		logger.info("Created temp file: " + tempFile.toString());
		try
		{

		try(final ZipOutputStream zipout = new ZipOutputStream(Files.newOutputStream(tempFile)))
		{
			logger.info("ZipOutputStream");
			KaryXMLDOM dom = new KaryXMLDOM();
			Element root = dom.getRootElement();
			root.setAttribute("DSK_BID", SmartTypeApplication.getInstance().version.toString());

			state.addToDocument(dom); // write the XML Document

			// DEFLATED with BEST_SPEED trades a larger archive for a faster save.
			zipout.setMethod(ZipOutputStream.DEFLATED);
			zipout.setLevel(Deflater.BEST_SPEED);

			ZipEntry ze = new ZipEntry(KaryFile.kXMLDocumentName);
			zipout.putNextEntry(ze);

			// The XML is written only after state.addToDocument has filled the DOM.
			dom.saveXMLDoc(zipout);
			zipout.closeEntry();
			logger.info("Written XML");

			setProgress(40);

			// Write the FrameSources to the zip file
			FrameSource[] frameSources = state.getFrameSources();
			// Each frame source becomes its own entry, named by its image name.
			for(int i = 0; i < frameSources.length; i++)
			{
				try(InputStream inStream = frameSources[i].getInputStream())
				{
					writeStreamToZip(inStream, frameSources[i].getImageName(), zipout);
				}
				catch(FileNotFoundException fnf)
				{
					String[] args =
					{
						frameSources[i].getImageName()
					};

					KError.report("save.lastFileNotFound", args);
					// A missing frame source ends the save early. The finally block still deletes
					// the temp file, the target is not replaced, and the document is not marked
					// saved.
					return null;
				}
			}

			logger.info("Written FrameSources");

			BufferedImage image = document.karyotypeView.getImage();
			writeImageToZip(image, zipout, KARYOTYPE_JPEG);

			// The full image has already been written, so reusing the variable for the scaled copy
			// loses nothing. Thumbnails are fitted to THUMBNAIL_DIMENSION.
			image = GeometryUtilities.scaleImageToFit(image, THUMBNAIL_DIMENSION, true);
			writeImageToZip(image, zipout, KARYOTYPE_THUMBNAIL_JPEG);

			setProgress(50);
			logger.info("Wrote karyotype preview");

			image = document.metaphaseView.getImage();
			writeImageToZip(image, zipout, METAPHASE_JPEG);
			image = GeometryUtilities.scaleImageToFit(image, THUMBNAIL_DIMENSION, true);
			writeImageToZip(image, zipout, METAPHASE_THUMBNAIL_JPEG);

			setProgress(60);
			logger.info("Wrote metaphase preview");

			zipout.closeEntry();
			zipout.finish();
			logger.info("Closing Zip entries and finishing");
		}
		catch(Throwable t)
		{
			logger.log(Level.SEVERE, "Save failed", t);
			// The failure is logged and rethrown so that done() or the foreground caller can
			// report it.
			throw t;
		}

		if(isCancelled())
			return null;
		// The zip stream is closed at this point, so only a finished archive overwrites the
		// target.
		Files.copy(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
		logger.info(String.format("Copied tempfile %s to %s", tempFile, file));
		}
		finally
		{
			// The temp file is removed on success, failure and early return alike.
			Files.deleteIfExists(tempFile);
		}

		setProgress(70);

		// The state's path and the saved mark change only after the copy succeeds.
		state.setPath(file);
		document.karyHandle.markSaved();
		if(closeAfterSave)
			document.dispose();

		setProgress(100);
		logger.info("Save completed");
		return null;
	}


	@Override
	public void done()
	{
		try
		{
			// get() rethrows any failure from doInBackground, wrapped in an ExecutionException, so
			// it is reported on the event thread.
			this.get();
		}
		catch(CancellationException e)
		{
			logger.info("Save cancelled");
		}
		catch(Exception e)
		{
			KError.report("saveFailed");
			e.printStackTrace();
		}
		finally
		{
			// The monitor is reset and closed whatever the outcome.
			progressMonitor.setProgress(0);
			progressMonitor.close();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if("progress" == evt.getPropertyName())
		{
			// The new value is the int passed to setProgress, in the range 0 to 100.
			int progress = (Integer)evt.getNewValue();
			progressMonitor.setProgress(progress);
			String message = String.format("Completed %d%%.\n", progress);
			progressMonitor.setNote(message);
			if(progressMonitor.isCanceled())
			{
				// cancel(true) may interrupt the worker thread. doInBackground also checks for
				// cancellation before copying the temp file over the target.
				cancel(true);
			}
			else if(isCancelled() || isDone())
			{

			}
		}
	}

	private static final Dimension THUMBNAIL_DIMENSION = new Dimension(256, 256);

	/**
	 * If the image or stream is null, nothing is written and no entry is created. If no JPEG
	 * writer is registered, an empty entry is written.
	 */
	private static void writeImageToZip(RenderedImage image, ZipOutputStream out, String entryName) throws IOException
	{
		if(image == null || out == null)
			return;
		try
		{
			IIOImage iioim = new IIOImage(image, null, null);
			out.putNextEntry(new ZipEntry(entryName));

			// Closing this cache stream flushes the encoded bytes into the zip without closing the
			// zip stream itself.
			try(javax.imageio.stream.MemoryCacheImageOutputStream ios = new javax.imageio.stream.MemoryCacheImageOutputStream(out))
			{
				javax.imageio.ImageWriter writer;
				java.util.Iterator<javax.imageio.ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpeg");
				if(iter.hasNext())
				{
					writer = iter.next();
					try
					{
						writer.setOutput(ios);
						writer.write(iioim);
					}
					catch(IllegalStateException ex)
					{
						logger.severe("jpeg write failed");
					}
					finally
					{
						writer.dispose();
					}
				}
			}
		}
		finally
		{
			// The entry is closed even when encoding throws, so the next putNextEntry can start.
			out.closeEntry();
		}
	}

	private static void writeStreamToZip(InputStream inStream, String entryName, ZipOutputStream zipOutStream) throws IOException
	{
		logger.info("writeStreamToZip");

		// The entry is closed in the finally block even if copying fails part-way.
		ZipEntry ze = new ZipEntry(entryName);
		zipOutStream.putNextEntry(ze);
		try
		{
			copyStream(inStream, zipOutStream);
		}
		finally
		{
			zipOutStream.closeEntry();
		}
	}


	/**
	 * Copies in 4096-byte chunks until read returns a value of zero or less. Neither stream is
	 * closed here; the callers own them.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[4096];
		int len;

		while((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
	}
}
