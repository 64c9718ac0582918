/*
 * Saves a karyotype editor's document as a zip archive. The archive holds an XML description of
 * the state, the raw image stream of each frame source, and JPEG renderings plus thumbnails of the
 * karyotype and metaphase views. The whole archive is written to a temporary file, and that file
 * is copied over the destination only after the zip has been finished. The temporary file is
 * deleted in every case. The state's path is updated and the handle marked saved only after a
 * successful copy, and any throwable is reported to the user as a generic save failure.
 */
package uk.co.zentebex.karyotyper.newui;

import dortatia.GeometryUtilities;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.jdom2.Element;

import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;

public class DocumentSaver {

    private static final String CLASS_NAME = DocumentSaver.class.getName();
    static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Fixed entry names for the rendered view images and their thumbnails inside the archive.
     */
    private static final String METAPHASE_JPEG = "Metaphase.jpg";
    private static final String KARYOTYPE_JPEG = "Karyotype.jpg";
    private static final String METAPHASE_THUMBNAIL_JPEG = "MVThumb.jpg";
    private static final String KARYOTYPE_THUMBNAIL_JPEG = "KVThumb.jpg";

    /**
     * Bounding box handed to GeometryUtilities.scaleImageToFit when producing the two thumbnail
     * entries.
     */
    private static final Dimension THUMBNAIL_DIMENSION = new Dimension(256, 256);

    /**
     * Taken from the running application instance at construction, so SmartTypeApplication must
     * already exist when a DocumentSaver is created.
     */
    final ResourceBundle resBundle;

    public DocumentSaver() {
        this.resBundle = SmartTypeApplication.getInstance().resBundle;
    }

    /**
     * Saves the specified document.
     * @param document The document to be saved.
     */
    public static void save(final KaryotypeEditor document, final Path file) {
        // Every failure below, including I/O errors and runtime exceptions, lands in the outer
        // catch and is shown as "saveFailed"; nothing is rethrown to the caller.
        try {
            logger.log(Level.INFO, "Saving to {0}", file);
            long start = System.currentTimeMillis();

            KaryState state = document.karyHandle.getState();

            state.getPath();

            // Write to a temporary file first, then copy it to the destination
            Path tempFile = Files.createTempFile("kary", null);
            // Building the zip in a temporary file means a failure part-way through leaves any
            // existing file at the destination untouched.
            logger.log(Level.FINE, "Created temp file: {0}", tempFile);
            // The outer try exists so the finally below removes the temporary file whether writing
            // succeeds, fails, or returns early.
            try {
            try (ZipOutputStream zipout = new ZipOutputStream(Files.newOutputStream(tempFile))) {
                KaryXMLDOM dom = new KaryXMLDOM();

                Element root = dom.getRootElement();
                // Records the application version and a synchronous-save flag on the root element
                // before the state adds its own content.
                root.setAttribute("DSK_BID", SmartTypeApplication.getInstance().version.toString());
                root.setAttribute("Synchronous_Save", "true");

                state.addToDocument(dom);

                // Save the document to Zip
                zipout.setMethod(java.util.zip.ZipEntry.DEFLATED);
                // BEST_SPEED trades archive size for a shorter save, since the whole save runs
                // synchronously in this call.
                zipout.setLevel(Deflater.BEST_SPEED);
                ZipEntry ze = new ZipEntry(KaryFile.kXMLDocumentName);
                zipout.putNextEntry(ze);

                // The XML must be written between putNextEntry and closeEntry so its bytes land in
                // the named entry and not in the next one.
                dom.saveXMLDoc(zipout);
                zipout.closeEntry();
                logger.log(Level.FINE, "Written XML");

                // Save the photos
                for (FrameSource frameSource : state.getFrameSources()) {
                    // Each frame source's stream is copied byte for byte under its image name; the
                    // try-with-resources closes the source stream after each copy.
                    try (InputStream inStream = frameSource.getInputStream()) {
                        writeStreamToZip(inStream, frameSource.getImageName(), zipout);
                    } catch (FileNotFoundException fnf) {
                        final String[] args = {frameSource.getImageName()};
                        // A missing source image aborts the whole save: the return skips the copy
                        // to the destination and the markSaved call, and the finally still deletes
                        // the temporary file.
                        KError.report("save.lastFileNotFound", args);
                        // stop saving now
                        return;
                    }
                }
                logger.log(Level.FINE, "Written FrameSources");

                // Save the karyotype jpeg
                BufferedImage image = document.karyotypeView.getImage();
                writeImageToZip(image, zipout, KARYOTYPE_JPEG);

                image = GeometryUtilities.scaleImageToFit(image, THUMBNAIL_DIMENSION, true);
                writeImageToZip(image, zipout, KARYOTYPE_THUMBNAIL_JPEG);
                logger.log(Level.FINE, "Wrote karyotype preview");

                // Save the metaphase jpeg
                image = document.metaphaseView.getImage();
                writeImageToZip(image, zipout, METAPHASE_JPEG);

                image = GeometryUtilities.scaleImageToFit(image, THUMBNAIL_DIMENSION, true);
                writeImageToZip(image, zipout, METAPHASE_THUMBNAIL_JPEG);
                logger.log(Level.FINE, "Wrote metaphase preview");

                zipout.closeEntry();
                // finish completes the zip central directory before the stream is closed, so the
                // temporary file is a complete archive before it is copied.
                zipout.finish();
                logger.log(Level.FINE, "Closing Zip entries and finishing");
            }

            //copy temp file to final destination
            Files.copy(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
            logger.log(Level.FINE, "Copied tempfile {0} to {1}", new Object[]{tempFile, file});
            } finally {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Could not delete temp file {0}", tempFile);
                }
            }

            // Only reached after a successful copy, so a failed save leaves the old path and the
            // unsaved flag in place.
            state.setPath(file);
            document.karyHandle.markSaved();

            logger.log(Level.INFO, "Save {0} completed in {1}msec", new Object[]{file, (System.currentTimeMillis() - start)});
        } catch (Throwable t) {
            KError.report("saveFailed");
        }
    }

    /**
     * Encodes one image as a JPEG zip entry. A null image or stream writes no entry at all. If no
     * JPEG writer is registered, an empty entry is written. The entry is closed in the finally
     * block even if encoding throws.
     */
    private static void writeImageToZip(RenderedImage image, ZipOutputStream out,
            final String entryName) throws IOException {
        if (image == null || out == null) {
            return;
        }

        try {
            IIOImage iioim = new IIOImage(image, null, null);
            out.putNextEntry(new ZipEntry(entryName));
            // Closing the MemoryCacheImageOutputStream flushes its cached bytes into the zip entry
            // without closing the zip stream, and this must happen before closeEntry in the outer
            // finally.
            try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
                Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpeg");
                if (iter.hasNext()) {
                    ImageWriter writer = iter.next();
                    try {
                        writer.setOutput(ios);
                        writer.write(iioim); //Write the image to the stream
                    } catch (IllegalStateException ex) {
                        // An IllegalStateException from the writer is logged rather than rethrown,
                        // so the save continues with a possibly incomplete entry.
                        logger.severe("jpeg write failed");
                    } finally {
                        // dispose releases the writer's resources whether or not the write
                        // succeeded.
                        writer.dispose();
                    }
                }
            }
        } finally {
            out.closeEntry();
        }
    }

    /**
     * Writes the data from the given stream to an entry with the specified name
     * in the given ZipOutputStream.
     *
     * @param inStream The stream to be read.
     * @param entryName The name of the entry to be written.
     * @param zipOutStream The ZipOutputStream to which the entry is written
     * @throws IOException
     */
    private static void writeStreamToZip(
            final InputStream inStream,
            final String entryName,
            final ZipOutputStream zipOutStream) throws IOException {

        // Relies on the caller to close inStream; the entry is closed here even if the copy
        // throws, leaving the zip stream ready for the next entry.
        logger.log(Level.FINER, "writeStreamToZip entry={0}", entryName);

        ZipEntry ze = new ZipEntry(entryName);
        zipOutStream.putNextEntry(ze);

        try {
            inStream.transferTo(zipOutStream);
        } finally {
            zipOutStream.closeEntry();
        }
    }
}
