package uk.co.zentebex.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

/**
 * Keeps information about the source of a frame.
 */
public class FrameSource
	{

		private static final String CLASS_NAME = FrameSource.class.getName();
    	private static final Logger logger = Logger.getLogger(CLASS_NAME);

		/**
		 * image means sourceFile is the image itself. kar means sourceFile is an archive holding
		 * an entry called imageName.
		 */
		private enum SourceType { image, kar };
		
		// Frame source.
		private SourceType sourceType;
		
		// Filename of the kar file.
		private Path sourceFile;
		
		// Name of the image in the kar file.
		private String imageName;
		
		// Position of the frame (only used when frame is associated with a Cell).
		private Point position;
		
		// Region of interest in the real image (only used when frame is associated with a Cell).
		private Rectangle roi; 
        
        /** Time that the frame's source image was captured, or null if not known. */
        private Date mCaptureTime;
		
		// Tags used in the Xml sidecar file.
		private static final String ELEM_FRAMESOURCE = "framesource";
    private static final String ATTR_FILENAME = "filename";
    private static final String ATTR_STACKHEIGHT = "stackheight";
    private static final String ATTR_ROIX = "roix";
    private static final String ATTR_ROIY = "roiy";
    private static final String ATTR_ROIWIDTH = "roiwidth";
    private static final String ATTR_ROIHEIGHT = "roiheight";
    private static final String ATTR_POSX = "posx";
    private static final String ATTR_POSY = "posy";
    /**
     * Stored as milliseconds since the epoch.
     */
    private static final String ATTR_CAPTURETIME = "capturetime";
    /**
     * Written only as text and never read back.
     */
    private static final String ATTR_CAPTURETIME_STR = "capturetime_str";
		
		/** Initializes the frame source based on a given image file. */
		public FrameSource(Path imageFile, Date captureTime)
		{
			sourceFile = imageFile;
			imageName = imageFile.getFileName().toString();
            sourceType = SourceType.image;
            mCaptureTime = captureTime;
        }
		
		/** Initializes the frame source based on the data in the sidecar/metadata Xml element. */
		private FrameSource(Path karFile, Element anElement) throws ImageReadException
		{
			Attribute attr;

			// Find the saved filename of the frame's source image.
			attr = anElement.getAttribute(ATTR_FILENAME);
			// filename is the only required attribute apart from stackheight.
			if (attr == null) throw new ImageReadException("getFrameSource: No filename specified in <framesource> element");
			sourceFile = karFile;
			imageName = attr.getValue();
			sourceType = SourceType.kar;
			
			//Find the frame's Region of Interest; roix attribute is optional.
			attr = anElement.getAttribute(ATTR_ROIX);
			// If roix is present, roiy, roiwidth and roiheight are all required. Otherwise no ROI
			// is set and it stays null.
			if (attr != null)
			{
				try 
				{	
					int x	   = attr.getIntValue();
					attr 	   = anElement.getAttribute(ATTR_ROIY);
					if (attr == null) throw new ImageReadException("getFrameSource: Missing roiy attribute for <framesource> element");
					int y	   = attr.getIntValue();
					attr 	   = anElement.getAttribute(ATTR_ROIWIDTH);
					if (attr == null) throw new ImageReadException("getFrameSource: Missing roiwidth attribute for <framesource> element");
					int width  = attr.getIntValue();
					attr 	   = anElement.getAttribute(ATTR_ROIHEIGHT);
					if (attr == null) throw new ImageReadException("getFrameSource: Missing roiheight attribute for <framesource> element");
					int height = attr.getIntValue();
					setRegionOfInterest(new Rectangle(x, y, width, height));
				}
				catch (DataConversionException dce)
				{
					throw new ImageReadException("getFrameSource: Invalid parameter for ROI in <framesource> element");
				}
			}
			
			// Find the position of the frame within the cell.
			Point position = new Point(0, 0);
			attr = anElement.getAttribute(ATTR_POSX);
			// A missing posx leaves the position at (0,0), so kar-based sources never have a null
			// position. posy is required once posx is given.
			if (attr != null)
			{
				try	
				{
					position.x = attr.getIntValue();
					attr       = anElement.getAttribute(ATTR_POSY);
					if (attr == null) throw new ImageReadException("getFrameSource: Missing posy attribute for <framesource> element");
					position.y = attr.getIntValue();
				}
				catch (DataConversionException dce)
				{
					throw new ImageReadException("getFrameSource: Invalid parameter for position in <framesource> element");
				}
			}
			setPosition(position);
            
            try {
                // Find the image capture time. capturetime attribute is optional.
                attr = anElement.getAttribute(ATTR_CAPTURETIME);
                if (attr != null) {
                    mCaptureTime = new Date(attr.getLongValue());
                }
            }
            catch (DataConversionException dce)
            {
                throw new ImageReadException("getFrameSource: Invalid parameter for capturetime in <framesource> element");
            }
		}
	    
	    private FrameSource(Path sourceFile, String imageName, 
                SourceType sourceType, Date captureTime)
		{	    
	        this.sourceFile = sourceFile;
	        this.imageName = imageName;
	        this.sourceType = sourceType;
            this.mCaptureTime = captureTime;
	    }
		
		/** Sets the position of the frame within a Cell. */
		public void setPosition(Point position)
		{	
			this.position = position; 	 
		}
		
		/** Retrieves the position of the frame within a Cell. */
		public Point getPosition()
		{	
			return position; 	 
		}
		
		/** Sets the frame's Region of Interest. */
		public void setRegionOfInterest(Rectangle regionOfInterest) 
		{ 
			roi = regionOfInterest; 
		}

		/** Retrieves the frame's Region of Interest. */
		public Rectangle getRegionOfInterest() 
		{ 
			return roi; 
		}
		
		/** Returns the path of the frame's source image. */
		public Path getPath()
		{
			return sourceFile;
		}

		/** Returns the time that the frame's source image was acquired or null if not known. */
        public Date getCaptureTime()
        {
            return mCaptureTime;
        }
        
		/** Returns name of the frame's source image. */
		public String getImageName()
		{
			// Returns the adjusted name. This is the same name used to look up the archive entry.
			return modifiedImageName(imageName);
		}
		
		/** Returns a file holding the frame's source image, extracting it to a temporary file if needed. */
		public Path getInputFile() throws IOException, FileNotFoundException
		{
            Path result = null;
			if (sourceType == SourceType.image) {
                result = sourceFile;
            } else if (sourceType == SourceType.kar) {
				try (ZipFile zipFile = new ZipFile(sourceFile.toFile())) {
                    logger.info("frameSource: Read image from zip");
                    // The entry must be stored under the adjusted name, not the raw attribute. The
                    // error message shows the raw name.
                    ZipEntry zipEntry = zipFile.getEntry(modifiedImageName(imageName));
                    if (zipEntry == null) {
                        throw new FileNotFoundException("Could not find " + imageName + " in file");
                    } else {
						logger.log(Level.SEVERE, "Zip entry {0}", zipEntry);
						// Each call extracts into a new temporary directory, so Files.copy never
						// meets an existing file.
						Path td =  Files.createTempDirectory("SmartType");
						// deleteOnExit removes paths in reverse order of registration. Registering
						// the directory before the file lets the file go first, so the directory
						// is empty when it is removed.
						td.toFile().deleteOnExit();
						result = td.resolve(zipEntry.getName()).normalize();
						// Rejects entry names that resolve outside the temporary directory, such
						// as ones using "..", or that resolve to the directory itself.
						if (!result.startsWith(td.normalize()) || result.equals(td.normalize())) {
							throw new FileNotFoundException("Invalid image name " + imageName + " in file");
						}
						logger.log(Level.SEVERE, "temp file: {0}", result);
						try (InputStream is = zipFile.getInputStream(zipEntry)) {
							Files.copy(is, result);
						}
						result.toFile().deleteOnExit();
                    }
				}
			}
			return result;
		}	
		/**
		 * Reads the whole image into memory so the file or archive can be closed before returning.
		 * Throws FileNotFoundException when the entry is missing.
		 */
		public InputStream getInputStream() throws IOException, FileNotFoundException
		{
			if (sourceType == SourceType.image)
			{
				try (InputStream is = Files.newInputStream(sourceFile)) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					is.transferTo(baos);
					return new ByteArrayInputStream(baos.toByteArray());
				}
			}
			else if (sourceType == SourceType.kar)
			{
				ByteArrayInputStream stream = null;
				try (ZipFile zipFile = new ZipFile(sourceFile.toFile()))
				{
					logger.fine("frameSource: Read image from zip");

					ZipEntry zipEntry = zipFile.getEntry(modifiedImageName(imageName));
					if (zipEntry == null) {
						throw new FileNotFoundException("Could not find " + imageName + " in file");
					}
					try (InputStream is = zipFile.getInputStream(zipEntry)) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						is.transferTo(baos);
						stream = new ByteArrayInputStream(baos.toByteArray());
					}
				}
				return stream;
			}
			// Reached only when sourceType is neither image nor kar.
			return null;
		}
		
		static private String modifiedImageName(String imageName)
		{
			// Angle brackets become spaces and outer spaces are trimmed. Names under 4 characters
			// or starting with '.' become "untitled.tiff". A leading digit gets "image" prefixed,
			// so "<1.tif>" becomes "image1.tif".
			imageName = imageName.replace('<', ' ');
			imageName = imageName.replace('>', ' ');
			imageName = imageName.trim();
			if (imageName.length() < 4 || imageName.charAt(0) == '.') imageName = new String("untitled.tiff");
			if (Character.isDigit(imageName.charAt(0))) imageName = new String("image" + imageName);
			return imageName;
		}

		/**
		 * Adds this frame source to the metadata sidecar.
		 */
		public void addToElement(Element parentElement, int frameHeight)
		{
			Element source = new Element(ELEM_FRAMESOURCE);
			source.setAttribute(ATTR_FILENAME, imageName);
			// frameHeight is written as stackheight, which getFrameSources reads back as the array
			// index.
			source.setAttribute(ATTR_STACKHEIGHT, String.valueOf(frameHeight));
			if (roi != null)
			{
				source.setAttribute(ATTR_ROIX, String.valueOf(roi.x));
				source.setAttribute(ATTR_ROIY, String.valueOf(roi.y));
				source.setAttribute(ATTR_ROIWIDTH, String.valueOf(roi.width));
				source.setAttribute(ATTR_ROIHEIGHT, String.valueOf(roi.height));
			}
			if (position != null)
			{
				source.setAttribute(ATTR_POSX, String.valueOf(position.x));
				source.setAttribute(ATTR_POSY, String.valueOf(position.y));
			}
            if (mCaptureTime != null) {
                source.setAttribute(ATTR_CAPTURETIME, String.valueOf(mCaptureTime.getTime()));
            }
            // Written even with no capture time, in which case the text is "null".
            source.setAttribute(ATTR_CAPTURETIME_STR, String.valueOf(mCaptureTime));
			parentElement.addContent(source);
		}
		
		/**
		 * Create the frame sources from a number of sidecar/metadata elements
		 */
		public static FrameSource[] getFrameSources(Path karFile, Element parentElement)
			throws ImageReadException
		{
			// Each element's stackheight must be unique and in 0..n-1, where n is the number of
			// elements. That fills every slot whatever the element order.
			List<?> frameElements = parentElement.getChildren(ELEM_FRAMESOURCE);
			FrameSource[] sources = new FrameSource[frameElements.size()];
			for (int i = 0; i < sources.length; i++)
			{
				Element anElement = (Element)frameElements.get(i);
				Attribute stackHeightAttr = anElement.getAttribute(ATTR_STACKHEIGHT);
				if (stackHeightAttr == null) throw new ImageReadException("getFrameSources: No Stackheight attribute for <framesource> element");
				try
				{	
					// An index outside 0..n-1 throws ArrayIndexOutOfBoundsException, not
					// ImageReadException.
					int index = stackHeightAttr.getIntValue();
					if (sources[index] != null) throw new ImageReadException("getFrameSources: Given FrameSource depth is not unique");
					sources[index] = new FrameSource(karFile, anElement);
				}
				catch (DataConversionException dce)
				{
					throw new ImageReadException("getFrameSources: Invalid value for stackheight in <framesource> element");
				}
			}
			return sources;
		}
	}
