/*
 * KaryFile wraps one zipped karyotype document (a .kry archive) on disk and reads its XML document
 * and preview images out of named zip entries on demand. The XML document and images are kept
 * behind soft references. Before each image or thumbnail read, invalidateIfModified compares the
 * file's modification time and drops the cached images, thumbnails and XML document.
 * getRenderImage joins the frame images that the XML document points to into one RenderImage.
 * Static helpers create and load the default and meta property files under the case support
 * folder, and changeSpecies rewrites an archive in place through a temporary copy.
 */
package uk.co.zentebex.karyotyper;

import dortatia.GeometryUtilities;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jdom2.Element;
import org.jdom2.JDOMException;

import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.image.ImageFileHandler;
import uk.co.zentebex.image.ImageReadException;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.image.SourcedMultiPlane;
import uk.co.zentebex.image.TiffParseException;
import uk.co.zentebex.karyotyper.newui.CaseFolder;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.karyotyper.state.DOMException;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;
import uk.co.zentebex.karyotyper.state.ReadXMLException;

public class KaryFile {
	private static final Logger LOG = Logger.getLogger(KaryFile.class.getName());
	
	public final static String DEFAULT_KARY_FILENAME = "defaultKaryProperties.xml";
	public final static String META_PROPERTIES_FILENAME = "metaKaryProperties.xml";
	final public static String kDocExtension = "kry";
	final public static String kXMLDocumentName = "document.xml";
	private static final String FULLSIZE_METAPHASE_PREVIEW = "Metaphase.jpg";
	private static final String FULLSIZE_KARYOTYPE_PREVIEW = "Karyotype.jpg";
	private static final String THUMBNAIL_METAPHASE_PREVIEW = "MVThumb.jpg";
	private static final String THUMBNAIL_KARYOTYPE_PREVIEW = "KVThumb.jpg";
	public static final int THUMB_SIZE = 150;

	/**
	 * Keys are held weakly, so an entry can vanish once no caller holds its Path, and a later
	 * lookup then builds a fresh KaryFile with empty caches.
	 */
	static private WeakHashMap<Path, KaryFile> karyFiles = new WeakHashMap<Path, KaryFile>();
	
	private boolean useCaching = true;

    private Path path = null;
    private FileTime lastModified;

    private KaryFile(Path path) {
    	this.path = path;
	}

    /**
     * Returns the KaryFile already mapped to an equal Path when the map still has it; otherwise
     * creates one and stores it. The map is not synchronised.
     */
    public static KaryFile getKaryFile(Path karyFilePath) {
		if (karyFiles.containsKey(karyFilePath)) {
			return karyFiles.get(karyFilePath);
		}
		KaryFile karyFile = new KaryFile(karyFilePath);
		karyFiles.put(karyFilePath, karyFile);
		return karyFile;
    }

    public Path getPath() {
    	return path;
    }

    /* Clear all internal caches if the file has been modified */
    
    void invalidateIfModified() {
    	// Stays null when the time cannot be read, and that still forces every cache to be cleared
    	// below.
    	FileTime lastModified = null;
    	try {
			lastModified = Files.getLastModifiedTime(this.path);
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "Failed to read last modified time from karotype file");
		}
    	// Caches are cleared on the first call (no stored time), on a failed read, or when the
    	// file is newer than the stored time. An older or equal time keeps them. The new time,
    	// possibly null, is then stored, so after a failed read the next call clears again.
    	if (lastModified == null || this.lastModified == null || 
    		lastModified.compareTo(this.lastModified) > 0) {
        	karyotypeImage = null;
        	metaphaseImage = null;
        	karyotypeThumbnail = null;
        	metaphaseThumbnail = null;
        	karyXMLDOM = null;
        	this.lastModified = lastModified;
    	}
    }
    
	/* Return the present karyotype as XML document */

    private SoftReference<BufferedImage> karyotypeImage = null;
    private SoftReference<BufferedImage> metaphaseImage = null;
    private SoftReference<Image> karyotypeThumbnail = null;
    private SoftReference<Image> metaphaseThumbnail = null;
    private SoftReference<KaryXMLDOM> karyXMLDOM = null;

	/**
	 * Unlike the image getters, this does not call invalidateIfModified, so a cached DOM survives
	 * changes to the file until the soft reference is cleared or caching is off. Any IOException
	 * is printed and rethrown as a DOMException carrying its message.
	 */
	public KaryXMLDOM getKaryXMLDOM() throws DOMException {
		KaryXMLDOM xmlDOM = karyXMLDOM == null ? null : karyXMLDOM.get();
		if (xmlDOM == null || !useCaching) {
			try (ZipFile zipFile = new ZipFile(path.toFile())){
				ZipEntry xmlEntry = zipFile.getEntry(kXMLDocumentName);
				try (InputStream instream = zipFile.getInputStream(xmlEntry)) {
					xmlDOM = new KaryXMLDOM(instream);
					karyXMLDOM = new SoftReference<KaryXMLDOM>(xmlDOM);
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
				throw new DOMException(ioe.getMessage());
			}
		}
		return xmlDOM;
	}

	/* Return Karyotype or metaphase image if saved within kry file */

	enum ImageType { MataphaseImage, KaryotypeImage, MataphaseThumbnail, KaryotypeThumbnail };
	
	/**
	 * Looks first for the full-size preview entry and falls back to the thumbnail entry. Only
	 * KaryotypeImage selects the karyotype names; every other ImageType selects the metaphase
	 * names. Any exception, or no matching entry, gives null.
	 */
	BufferedImage getImage(ImageType imageType) {
		BufferedImage image = null;
		try (ZipFile zipFile = new ZipFile(path.toFile())) {
			ZipEntry thumbEntry = zipFile.getEntry(
					imageType == ImageType.KaryotypeImage ? 
							FULLSIZE_KARYOTYPE_PREVIEW : 
							FULLSIZE_METAPHASE_PREVIEW);
			if (thumbEntry == null) {
				thumbEntry = zipFile.getEntry(
						imageType == ImageType.KaryotypeImage ? 
								THUMBNAIL_KARYOTYPE_PREVIEW : 
								THUMBNAIL_METAPHASE_PREVIEW);
			}
			if (thumbEntry != null) {
				try (InputStream instream = zipFile.getInputStream(thumbEntry)) {
					image = ImageIO.read(instream);	
				}
			}
		}
		catch (Exception e) {
		}
		return image;
	}

	public BufferedImage getKaryotypeImage() {
		invalidateIfModified();
		// A null image is cached too: the reference is replaced, but its get() returns null, so
		// the next call reads the archive again.
		BufferedImage image = karyotypeImage == null ? null : karyotypeImage.get();
		if (image == null || !useCaching) {
			image = getImage(ImageType.KaryotypeImage);
			karyotypeImage = new SoftReference<BufferedImage>(image);
		}
		return image;
	}
	
	public BufferedImage getMetaphaseImage() {
		invalidateIfModified();
		BufferedImage image = metaphaseImage == null ? null : metaphaseImage.get();
		if (image == null || !useCaching) {
			image = getImage(ImageType.MataphaseImage);
			metaphaseImage = new SoftReference<BufferedImage>(image);
		}
		return image;
	}
	
	/**
	 * Returns null for a null image. dstRect is passed to scaleRectToRect as both target and
	 * result, and its width and height after the call set the size handed to getScaledInstance.
	 */
	static Image resizeImage(BufferedImage image, int width, int height) {
		if (image == null) {
			return null;
		}
		Rectangle dstRect = new Rectangle(0, 0, width, height);
		Rectangle srcRect = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		GeometryUtilities.scaleRectToRect(srcRect, dstRect, dstRect);
		return image.getScaledInstance(dstRect.width, dstRect.height, Image.SCALE_SMOOTH);
	}

	public Image getMetaphaseThumbnail() {
		invalidateIfModified();
		Image thumbnail = metaphaseThumbnail == null ? null : metaphaseThumbnail.get();
		// Thumbnail getters ignore useCaching and reload only when the soft reference is empty or
		// cleared.
		if (thumbnail == null) {
			thumbnail = resizeImage(getImage(KaryFile.ImageType.MataphaseThumbnail), THUMB_SIZE, THUMB_SIZE);
			metaphaseThumbnail = new SoftReference<Image>(thumbnail);
		}
		return thumbnail;
	}

	public Image getKaryotypeThumbnail() {
		invalidateIfModified();
		Image thumbnail = karyotypeThumbnail == null ? null : karyotypeThumbnail.get();
		if (thumbnail == null) {
			// Built from the KaryotypeImage entry, the full-size karyotype preview or, failing
			// that, its thumbnail, and scaled into a THUMB_SIZE by THUMB_SIZE box.
			thumbnail = resizeImage(getImage(KaryFile.ImageType.KaryotypeImage), THUMB_SIZE, THUMB_SIZE);
			karyotypeThumbnail = new SoftReference<Image>(thumbnail);
		}
		return thumbnail;
	}

	/* Return the present frame image data as a RenderImage */

	public RenderImage getRenderImage(KaryXMLDOM dom) throws ReadXMLException, TiffParseException, 
		ImageReadException, FileNotFoundException, IOException {
		int imageSense = dom.getImageSense();
		RenderImage image = null;
		// Frame sources come from the DOM's meta frame, resolved against this archive's path. With
		// none, no image can be built, hence the exception below.
		FrameSource[] sources = FrameSource.getFrameSources(path, dom.metaFrame());
		SourcedMultiPlane multiPlane = null;
		if (sources.length == 0) {
			throw new ImageReadException("getRenderImage: No image data source is specified");
		}
		// frames, positions and rois are parallel arrays: index i of each describes source i, and
		// joinFrames relies on that pairing.
		SourcedMultiPlane frames[] = new SourcedMultiPlane[sources.length];
		Point positions[] = new Point[frames.length];
		Rectangle rois[] = new Rectangle[frames.length];
		for (int i = 0; i < sources.length; i++) {
			// Only the first plane set returned for each source is used, and it is cast to
			// SourcedMultiPlane.
			frames[i] = (SourcedMultiPlane) ImageFileHandler.readMultiPlane(sources[i])[0];
			positions[i] = sources[i].getPosition();
			rois[i] = sources[i].getRegionOfInterest();
		}
		// image sense 2 is bright field
		boolean brightfield = imageSense == RenderImageDesc.kImageSenseBackgroundHi;
		LOG.info("getRenderImage: joining " + frames.length + " frames ");
		multiPlane = SourcedMultiPlane.joinFrames(frames, positions, rois, brightfield);

		// The plane count of the joined image sizes the descriptor, and the image sense is passed
		// for both sense arguments.
		RenderImageDesc renderDesc = RenderImageDesc.create(null, multiPlane.getMultiPlane().size(), imageSense, imageSense);
		image = new RenderImage(renderDesc, multiPlane);
		
		return image;
	}

	/* Retrieve demographics information present in the karyotype */

	public static Properties getDemographics(KaryXMLDOM dom) {
		// Returns empty properties when there is no demographics element. Fields missing a label
		// are skipped, and for a repeated label the last field wins.
		Properties properties = new Properties();
		Element demoEl = dom.getRootElement().getChild("demographics");
		if (demoEl != null) {
			List<?> els = demoEl.getChildren("field");
			for (Object o: els) {
				Element fEl = (Element) o;
				String label = fEl.getAttributeValue("label");
				String value = fEl.getText();
				if (label != null && value != null) {
					properties.setProperty(label, value);
				}
			}
		}
		return properties;
	}
	
	/* Lock/unlock caselet so that it becomes non-editable/editable */
	
	public boolean isLocked() {
		// Locked means the file is not writable, so lock(true) makes it read-only and lock(false)
		// makes it writable again. The boolean result of setWritable is ignored.
		return ! Files.isWritable(getPath());
	}
	
	public void lock(boolean lock) {
		getPath().toFile().setWritable(! lock);
	}
	
	/* Check file is valid Karyotype or TIFF image */
	
	public static boolean fileIsKaryDoc(Path path) {
		Path fileName = path.getFileName();
		return path != null && 
				   Files.exists(path) &&  
		           Files.isRegularFile(path) && 
				   fileName.toString().endsWith("." + kDocExtension);
	}
	
	public static boolean fileIsTiff(Path path) {
		Path fileName = path.getFileName();
	    return path != null && 
                   Files.exists(path) && 
 		           Files.isRegularFile(path) && 
 		          (fileName.toString().endsWith(".tif") || fileName.toString().endsWith(".tiff"));  
	}
	
	public static Path getDefaultKaryPropertyFile() {
		// If the file is missing, it is created from the classpath resource of the same name. A
		// failed copy is only logged, and the path is returned either way.
		Path path = CaseFolder.getCaseRootSupportPath().resolve(DEFAULT_KARY_FILENAME);
		if (! Files.isRegularFile(path)) {
			try (InputStream stream = Thread.currentThread().
				getContextClassLoader().getResourceAsStream(DEFAULT_KARY_FILENAME); ) {
				Files.copy(stream, path);
			}
			catch (IOException e) {
				LOG.log(Level.SEVERE, "Failed to create: " + path, e);
			}
		}
		return path;
	}
	
	public static Path getMetaKaryPropertyFile() {
		Path path = CaseFolder.getCaseRootSupportPath().resolve(META_PROPERTIES_FILENAME);
		if (! Files.isRegularFile(path)) {
			try (InputStream stream = Thread.currentThread().
				getContextClassLoader().getResourceAsStream(META_PROPERTIES_FILENAME); ) {
				Files.copy(stream, path);
			}
			catch (IOException e) {
				LOG.log(Level.SEVERE, "Failed to create: " + path, e);
			}
		}
		return path;
	}

	public static Properties getDefaultKaryProperties() {
		Path path = getDefaultKaryPropertyFile();
		Properties props = new Properties();
		try (InputStream is = Files.newInputStream(path);) {
			props.loadFromXML(is);
		}
		catch (IOException e) {
			LOG.log(Level.SEVERE, "Failed to read: " + path, e);
		}
		return props;
	}

	public static Properties getKaryProperties() {
		// note that Karyotype properties are accessed via the Default key
		// there is no separate key for Karyotype's
		Properties props = new Properties();
		// Reads the same file as getDefaultKaryProperties, except that a failure logs a generic
		// message instead of the path.
		try (InputStream is = Files.newInputStream(getDefaultKaryPropertyFile());) {
			props.loadFromXML(is);
		}
		catch (IOException e) {
			LOG.log(Level.SEVERE, "Failed to read default karyotype properties file", e);
		}
		return props;
	}

	public static Properties getMetaProperties() {
		CaseFolder.getCaseRootSupportPath().resolve(META_PROPERTIES_FILENAME);
		Properties props = new Properties();
		try (InputStream is = Files.newInputStream(getMetaKaryPropertyFile());) {
			props.loadFromXML(is);
		}
		catch (IOException e) {
			LOG.log(Level.SEVERE, "Failed to read meta karyotype properties file", e);
		}
		return props;
	}
	
    // Change species saved within a karyotype
    
    public static void changeSpecies(Path karyFilePath, String species) throws IOException {
		// The original archive is copied aside first, because the output stream below truncates
		// and rewrites the original path while entries are still read from the copy.
		Path tempFilePath = Files.createTempFile("kary", null);
		Files.copy(karyFilePath, tempFilePath, StandardCopyOption.REPLACE_EXISTING);

		try (ZipFile zipInputFile = new ZipFile(tempFilePath.toFile());
		     ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(karyFilePath)); ) {
			zipOutputStream.setMethod(ZipEntry.DEFLATED); // setting compression level etc
			zipOutputStream.setLevel(Deflater.BEST_SPEED);
			Enumeration<? extends ZipEntry> entries = zipInputFile.entries();
			while(entries.hasMoreElements()){
				ZipEntry srcZipEntry = entries.nextElement();
				String entryName = srcZipEntry.getName();
				// Each entry is written under a fresh ZipEntry with only its name, so sizes and
				// compression are recomputed for the DEFLATED, BEST_SPEED output.
				ZipEntry dstZipEntry = new ZipEntry(entryName);
				zipOutputStream.putNextEntry(dstZipEntry);
				BufferedInputStream bis = new BufferedInputStream(zipInputFile.getInputStream(srcZipEntry));
				// Only the XML document is parsed and rewritten with the new species. Karyotype
				// previews are dropped, so getImage later finds no karyotype entry and returns
				// null. All other entries are copied byte for byte.
				if (KaryFile.kXMLDocumentName.equals(entryName)) {
					LOG.info(String.format("Munging entry %s", entryName));
					KaryXMLDOM dom = new KaryXMLDOM(bis);
					changeSpecies(dom, species);
					dom.saveXMLDoc(zipOutputStream);
				}
				else if (KaryFile.FULLSIZE_KARYOTYPE_PREVIEW.equals(entryName) ||
				         KaryFile.THUMBNAIL_KARYOTYPE_PREVIEW.equals(entryName)) {
					 // Skip karyotype preview images
				} else {
					LOG.info(String.format("Copying entry %s", entryName));
					bis.transferTo(zipOutputStream);
				}
				zipOutputStream.closeEntry();
			}
		}
		catch(Exception e) {
			// On any failure the error is reported and the untouched copy is restored over the
			// partly written archive. The temporary file is deleted in both outcomes.
			KError.report("speciesConvert");
			Files.copy(tempFilePath, karyFilePath, StandardCopyOption.REPLACE_EXISTING);
		}
		Files.deleteIfExists(tempFilePath);
    }
    
    // String to int conversion that does not trigger an exception on error
    
    static int safeToInt(String s) {
    	// Returns 0 for any text parseInt rejects, including null and an empty string, so a bad
    	// cls attribute reads as class 0.
    	int i = 0;
    	try {
       		i = Integer.parseInt(s);
    	}
    	catch(NumberFormatException e) {
    	}
    	return i;
    }
    
    // - rebrand and change species of existing karyotype
    
    static void changeSpecies (KaryXMLDOM dom, String targetSpeciesName)
   		      throws FileNotFoundException, IOException, JDOMException {
        // rebrand and change species

        Element root = dom.getRootElement();
        // The root records the running application's version in DSK_BID along with the new
        // species. A document with no species attribute is treated as "human".
        root.setAttribute("DSK_BID", SmartTypeApplication.getInstance().version.toString());

        String srcSpeciesName = root.getAttributeValue("species", "human");    
        root.setAttribute("species", targetSpeciesName);

        // map class names

        String[] srcSpeciesClassNames = Species.
				getSpecies(srcSpeciesName).getClassNames(srcSpeciesName);

        String[] targetSpeciesClassNames = Species.
				getSpecies(targetSpeciesName).getClassNames(targetSpeciesName);

        // change class of objects

        Element metaFrame = dom.metaFrame();
        List<Element> objects = metaFrame.getChildren("object");
        // Objects whose class has no match in the target species get increasing ranks starting at
        // 2, in document order: the first unmatched object gets rank 2 and the next gets rank 3.
        // Matched objects keep their rank.
        int dstRank = 1;
        for (Element object: objects) {
        	int dstIndex = 0;
        	 String clsName = "0";

        	String clsStr = object.getAttributeValue("cls", "0");
        	int clsIndex = safeToInt(clsStr);

            // map source class index to target class index

        	if (clsIndex >= 1 && clsIndex <= srcSpeciesClassNames.length) {
        		clsName = srcSpeciesClassNames[clsIndex - 1];
        		for (int i = 0; i < targetSpeciesClassNames.length; i++) {
        			if (targetSpeciesClassNames[i].equals(clsName)) {
        				dstIndex = i + 1;
        			}
        		}
        	}
        	if (dstIndex == 0) {
        		dstRank++;
        		object.setAttribute("rank", "" + dstRank);
        	}
        	object.setAttribute("cls", "" + dstIndex);
        	// Every object's microY is reset to 0, whether or not its class was matched.
        	object.setAttribute("microY", "0");
        }
    }
}
