package uk.co.zentebex.karyotyper.newui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import uk.co.zentebex.image.Fluors;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.KaryOptions;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;

/**
 * Fork off the process of converting a list of karyfile objects to a list of
 * {@link KaryotypeEditor} document windows. A separate thread will be forked to
 * convert the document file to a {@link KaryotypeEditor} when the task runs. To
 * cause the {@link #doInBackground()} method in this class to be carried out
 * then {@link #execute()} must be called. Once the task is done, {@link #get()}
 * may be used to obtain the list of windows opened.
 * 
 * @see TaskOpenDocument#open(KaryFile)
 */
public class TaskOpenDocument extends SwingWorker<KaryotypeEditor[], Void> implements PropertyChangeListener {

	private static final String CLASS_NAME = TaskOpenDocument.class.getName();
	final static Logger logger = Logger.getLogger(CLASS_NAME);

	KaryFile[] files;
	final ResourceBundle resBundle = SmartTypeApplication.getInstance().resBundle;

	ProgressMonitor progressMonitor;

	/**
	 * Load a file on to a new KaryotypeEditor window
	 * 
	 * @param karyFile
	 * @return the started task
	 */
	static TaskOpenDocument open(KaryFile karyFile) {
		KaryFile karyFiles[] = { karyFile };
		TaskOpenDocument task = new TaskOpenDocument(karyFiles);
		task.execute();
		return task;
	}

	/**
	 * Open KaryotypeEditor windows for the given list of files
	 * 
	 * @param files
	 */
	public static void open(KaryFile[] files) {
		if (files != null) {
			TaskOpenDocument task = new TaskOpenDocument(files);
			task.execute();
		}
	}

	/**
	 * Load one or more files, according to the files parameter, in to a new
	 * {@link KaryotypeEditor} documents. Adds a progress monitor to indicate the
	 * progress of the task and report the progress to that.
	 * 
	 * @param files
	 */
	public TaskOpenDocument(KaryFile[] files) {
		assert (files != null);
		this.files = files;
		addPropertyChangeListener(this);

		String message = STString.getString("progress.documentLoad");
		// The progress values passed on from the worker run from 0 to 100 for the whole batch.
		progressMonitor = new ProgressMonitor(null, message, "", 0, 100);
		progressMonitor.setMillisToPopup(100);
		progressMonitor.setProgress(0);
	}

	/**
	 * Do the work of creating the document windows from the files.
	 * 
	 * @return the document windows created
	 */
	@Override
	public KaryotypeEditor[] doInBackground() {
		ArrayList<KaryotypeEditor> documents = new ArrayList<KaryotypeEditor>();

		for (int i = 0; i < files.length; i++) {
			KaryFile karyFile = files[i];
			// Null entries are skipped without any report, and the remaining files are still
			// opened.
			if (karyFile != null) {
				try {
					// Progress is the overall percentage for the batch. For example, with 4 files,
					// file index 1 starts at 25 and reaches 30 after parsing (1.2 / 4 * 100).
					setProgress((int) (((i + 0.0) / files.length) * 100));

					// first parse the XML file
					long t = System.currentTimeMillis();
					KaryXMLDOM dom = karyFile.getKaryXMLDOM();
					logger.info("openKarFile: getKaryXMLDOM() " + (System.currentTimeMillis() - t) + "ms");
					setProgress((int) (((i + 0.2) / files.length) * 100));
					// Cancelling ends the whole loop, not just this file. Editors already built
					// stay in the list.
					if (progressMonitor.isCanceled()) {
						break;
					}

					// next read in the actual image
					t = System.currentTimeMillis();
					RenderImage renderImage = karyFile.getRenderImage(dom);
					logger.info("openKarFile: getRenderImage() " + (System.currentTimeMillis() - t) + "ms");
					if (renderImage == null) {
						KError.report("badImageInFile");
						// A missing image skips this file, and the remaining files are still opened.
						continue;
					}
					setProgress((int) (((i + 0.4) / files.length) * 100));
					if (progressMonitor.isCanceled()) {
						break;
					}

					boolean backgroundIsHi = dom.getImageSense() == RenderImageDesc.kImageSenseBackgroundHi;
					t = System.currentTimeMillis();
					RenderImageDesc rd = new RenderImageDesc(dom, backgroundIsHi);
					logger.info("openKarFile: new RenderImageDesc " + (System.currentTimeMillis() - t) + "ms");
					setProgress((int) (((i + 0.6) / files.length) * 100));
					if (progressMonitor.isCanceled()) {
						break;
					}

					t = System.currentTimeMillis();
					// The replaced image is the one handed to KaryState and preCacheImage below.
					renderImage = renderImage.repRenderDesc(rd);
					logger.info("openKarFile: repRenderDesc " + (System.currentTimeMillis() - t) + "ms");
					setProgress((int) (((i + 0.7) / files.length) * 100));
					if (progressMonitor.isCanceled()) {
						break;
					}

					t = System.currentTimeMillis();
					KaryState ks = new KaryState(dom, renderImage, KaryOptions.getDefaultClassifier(),
							KaryOptions.getDefaultMFISHConfig(), Fluors.loadFluorTable(),
							SmartTypeApplication.getInstance().resBundle);
					logger.info("openKarFile: new KaryState " + (System.currentTimeMillis() - t) + "ms");
					ks.setPath(karyFile.getPath());

					// always auto analyse MFISH when opening a document
					boolean autoComputeMFISH = true;
					// If the MFISH analysis throws, the warning is logged and ks keeps the state
					// from before the analysis, so the document still opens.
					if (autoComputeMFISH && ks.isMFISHable()) {
						try {
							ks = ks.repMFISHAnalysis(2);
						} catch (Exception e) {
							logger.warning("Failed to auto compute MFIS on openning document");
						}
					}
					setProgress((int) (((i + 0.8) / files.length) * 100));
					if (progressMonitor.isCanceled()) {
						break;
					}

					t = System.currentTimeMillis();
					ks.preCacheImage(renderImage);
					logger.info("openKarFile: preCacheImage " + (System.currentTimeMillis() - t) + "ms");
					setProgress((int) (((i + 0.9) / files.length) * 100));
					if (progressMonitor.isCanceled()) {
						break;
					}

					ks = new KTransformer() {
						public KaryState doTransState(KaryState ks) {
							ks = ks.repMVToolState(KaryState.kMVSelectMode);
							ks = ks.repKVToolState(KaryState.kKVSelectMode);
							return ks;
						}
					}.transform(ks);

					KaryHandle karyHandle = new KaryHandle(KaryotypeEditor.kUndoQueueSize);
					karyHandle.setState(ks);
					karyHandle.markSaved();
					// At most (len / len) * 100 = 100, which stays inside the 0 to 100 range that
					// SwingWorker.setProgress accepts.
					setProgress((int) (((i + 1.0) / files.length) * 100));

					// The window is built on the event thread, where its resize listener lays out the views.
					SwingUtilities.invokeAndWait(() -> documents.add(new KaryotypeEditor(karyHandle)));

				} catch (Exception ex) {
					// A failure here is reported and the loop moves on to the next file.
					KError.reportUnexpected("docReadError", ex);
				}
			}
		}
		// Returns an empty array if no file could be opened.
		return documents.toArray(new KaryotypeEditor[] {});
	}

	/**
	 * SwingWorker runs this on the event dispatch thread, so the windows are shown there. If the
	 * task was cancelled, get() throws and no window is shown. The monitor is closed in every
	 * case.
	 */
	public void done() {
		try {
			KaryotypeEditor[] documents = get();
			if (documents != null) {
				for (KaryotypeEditor document : documents) {
					document.setVisible(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		progressMonitor.setProgress(0);
		progressMonitor.close();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Fired on the event dispatch thread for each setProgress change. A cancel pressed in the
		// monitor is only noticed here on the next progress event, and cancel(true) interrupts the
		// worker.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			progressMonitor.setProgress(progress);
			String message = String.format("Completed %d%%.\n", progress);
			progressMonitor.setNote(message);
			if (progressMonitor.isCanceled()) {
				cancel(true);
			} else if (isCancelled() || isDone()) {
			}
		}
	}
}
