/*
 * Renders a multi-plane image into a packed RGB AWT image using the colour settings of a
 * RenderImageDesc. Constructors store the descriptor and a SourcedMultiPlane, wrapping a
 * JWlzCompoundArray when given one, and raise a shared instance count that finalize lowers.
 * getImage builds and caches the RGB image on first call by running every plane's pixels through
 * the descriptor's MultiPlaneLUT. The nested memo cache keeps a soft reference to the latest
 * RenderImage. It reuses that image whole when descriptor and data match, reuses only its data
 * when just the descriptor changed, and builds a fresh one otherwise.
 */
package uk.co.zentebex.image;

import java.awt.Image;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.logging.Logger;

import uk.co.zentebex.kelib.JWlzCompoundArray;

// A thin layer containing a rendering of a MultiPlane to an RGB image
// guided by a RenderImageDesc.
//
public class RenderImage
{
    private static final String
		CLASS_NAME = RenderImage.class.getName();

    private static final Logger
        logger = Logger.getLogger (CLASS_NAME);

	// The rendering parameters for this colour image.
    private RenderImageDesc
		mRenderDesc;

	// The underlying data.
	private SourcedMultiPlane
		mSourcedMultiPlane;

	// May or may not have one of these.
	private Shape
		mClippingShape;

	private transient double
		mPiperFactor;
	private transient boolean
		mPiperFactorValid;


	// The actual stored colour image.
    private Image
		mImage;

    public RenderImage (RenderImageDesc renderDesc, SourcedMultiPlane multiImage)
	{
        initialise (renderDesc, multiImage, null);
	}
	
	// Constructor from JWlzCompoundArray
	public RenderImage (RenderImageDesc renderDesc, JWlzCompoundArray compoundImage, Shape clippingShape)
	{
		assert compoundImage != null;
		// The descriptor must have one plane per compound-array member; the wrapped data starts
		// with no frame sources.
		assert renderDesc.getNumPlanes() == compoundImage.Size();
		MultiPlane mp = new MultiPlane (compoundImage);
		SourcedMultiPlane smp = new SourcedMultiPlane (mp);
		initialise (renderDesc, smp, clippingShape);
	}

    public RenderImage (RenderImage src)
    {
        // Shares the descriptor and data objects; the clipping shape and rendered image are not
        // carried over, so getImage renders afresh.
        mRenderDesc = src.mRenderDesc;
        mSourcedMultiPlane = src.mSourcedMultiPlane;
        synchronized (RenderImage.class) { ++sNumAllocated; }
    }

	private void initialise (RenderImageDesc renderDesc,
							 SourcedMultiPlane multiImage,
							 Shape clippingShape)
	{
		assert renderDesc != null;
		assert multiImage != null;
        mRenderDesc        = renderDesc;
        mSourcedMultiPlane = multiImage;
		mClippingShape     = clippingShape;
		mImage             = null; // Will build later in getImage()

        // The count is guarded by the class lock because finalize runs on the finalizer thread,
        // not the creating one.
        synchronized (RenderImage.class) { ++sNumAllocated; }
    }

    @Override
    public void finalize()
    {
        synchronized (RenderImage.class) { --sNumAllocated; }
    }

    private static int sNumAllocated = 0;

    public static int NumAllocated()
    {
        return sNumAllocated;
    }

	public int getWidth()
	{
		return mSourcedMultiPlane.getMultiPlane().getWidth();
	}

	public int getHeight()
	{
		return mSourcedMultiPlane.getMultiPlane().getHeight();
	}

	// Gets the frame sources, or null if there are none.
	public FrameSource[] getFrameSources()
	{
		// Returns null, not an empty array, when the data has no sources.
		return mSourcedMultiPlane.getSources();
	}

	public SourcedMultiPlane getSourcedMultiPlane()
	{
		return mSourcedMultiPlane;
	}

	public int getNumPlanes ()
	{
		return mSourcedMultiPlane.getMultiPlane().size();
	}

	public short[] getPlanePixels (int planeIndex)
	{
		return getPlane (planeIndex).getPixels();
	}

	public Plane getPlane (int planeIndex)
	{
		return mSourcedMultiPlane.getMultiPlane().get (planeIndex);
	}

	public JWlzCompoundArray getWlzArray (boolean csFirst)
	{
		return mSourcedMultiPlane.getMultiPlane().getWlzArray (csFirst);
	}

    public Image getImage()
	{
		// The RGB image is built once and then reused; rendering with another descriptor goes
		// through repRenderDesc, which makes a new RenderImage.
		if (mImage == null) {
			try {
				MultiPlane multiPlane = mSourcedMultiPlane.getMultiPlane();
				short[][] pixelBuffers = new short[multiPlane.size()][];
				for (int p = 0; p < multiPlane.size(); ++p) {
					pixelBuffers[p] = multiPlane.get(p).getPixels();
				}
				int[] pixels = new int[getWidth() * getHeight()];
				float brighten = mRenderDesc.getBrightness();
				boolean isBrightField = mRenderDesc.backgroundIsHi();
				MultiPlaneLUT multiPlaneLUT = getRenderDesc().getMultiPlaneLUT();

				// Combines every plane per pixel into packed RGB ints, applying the descriptor's
				// brightness and bright-field flag.
				multiPlaneLUT.doLookupAll (pixels, getWidth()*getHeight(), pixelBuffers, brighten, isBrightField);
				BufferedImage bim0 = new BufferedImage (getWidth(), getHeight(),
														BufferedImage.TYPE_INT_RGB);
				// Scanline stride equals the width, so pixels is read row-major with no padding.
				bim0.setRGB (0, 0, getWidth(), getHeight(), pixels, 0, getWidth());
				mImage = bim0;
			} catch (Error e) {
				logger.severe ("sendPixels error: " + e);
				throw e;
			} catch (Exception e) {
				logger.severe ("sendPixels exception: " + e);
				e.printStackTrace();
			}
		}
        return mImage;
	}

	public Histogram getHistogram (int index)
	{
		return mSourcedMultiPlane.getMultiPlane().get(index).getHistogram();
	}

    /** Create a modified image with the same Wlz data but new rendering.
     */
	public RenderImage repRenderDesc (RenderImageDesc desc)
	{
		// The new image shares this one's data, so the planes' cached pixels and histograms are
		// reused; its RGB image is rendered on its own first getImage call.
		RenderImage result = new RenderImage (desc, mSourcedMultiPlane);
		mPiperFactorValid = false;
		return result;
	}


    /** Access the RenderImageDesc sub model.
     */
	public RenderImageDesc getRenderDesc()
	{
        return mRenderDesc;
	}



    /** Cache for the most recently used RenderImage.
     */
    public static class RenderImageMemoCache
    {
        /**
         * The soft reference lets the cached image be reclaimed under memory pressure; getImage
         * then rebuilds it.
         */
        private SoftReference<RenderImage>
            mRenderImageRef;

        /**
         * The cache keys are the descriptor, matched by identity, and the compound array, matched
         * by equals.
         */
        private RenderImageDesc
            mRenderDesc;

        private JWlzCompoundArray
            mWlzImage;

        public RenderImageMemoCache()
        {
            synchronized (RenderImageMemoCache.class) { ++sNumAllocated; }
        }

        @Override
        public void finalize()
        {
            synchronized (RenderImageMemoCache.class) { --sNumAllocated; }
        }

        private static int sNumAllocated = 0;

        public static int NumAllocated()
        {
            return sNumAllocated;
        }

        public void preCacheImage (RenderImage renderImage)
        {
            // Seeds the cache with an existing image, keyed on its descriptor and its compound
            // array built with csFirst false.
            mRenderImageRef = new SoftReference<RenderImage> (renderImage);
            mRenderDesc = renderImage.getRenderDesc();
            mWlzImage = renderImage.getWlzArray (false);
        }


        public RenderImage getImage (RenderImageDesc desc, JWlzCompoundArray wim)
        {
            // A hit needs a live referent, the same descriptor object and equal data.
            if (mRenderImageRef == null ||
                mRenderImageRef.get() == null ||
                desc != mRenderDesc ||
                !mWlzImage.equals (wim)) {
                RenderImage rimage = (mRenderImageRef==null ? null : mRenderImageRef.get());
                if (rimage != null && mWlzImage.equals (wim)) {
					// Data is equal but description has changed
					rimage = rimage.repRenderDesc (desc);
				} else {
					// Something else has changed, create again.
					rimage = new RenderImage (desc, wim, null);
				}
				mRenderImageRef = new SoftReference<RenderImage> (rimage);
                mRenderDesc = desc;
                mWlzImage = wim;
                return rimage;
            }
            return mRenderImageRef.get();
        }
    }
}
