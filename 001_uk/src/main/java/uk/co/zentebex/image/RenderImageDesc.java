/*
 * Describes how a set of multi-spectral image planes is combined into one colour image: per-plane
 * tint, normalisation range, gamma, enabled and counterstain flags, plus overall brightness,
 * background sense, stage position and frame count. Instances act as values: every rep* method
 * leaves the receiver untouched and returns either the receiver itself, when nothing changes, or a
 * copy that shares the unchanged PlaneInfo objects. A description comes from create, from image
 * descriptions or a bare plane count, or from a document's renderparams element, and addToDocument
 * writes it back. The colour lookup table is built lazily from the planes, and a fluor-to-plane
 * mapping is attached by matching plane names against an MFISH configuration's analysis fluors.
 */
package uk.co.zentebex.image;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;

import uk.co.zentebex.mfish.FluorMapClash;
import uk.co.zentebex.mfish.FluorsUnmatched;
import uk.co.zentebex.mfish.InsufficientFluors;
import uk.co.zentebex.mfish.MFISHConfig;
import uk.co.zentebex.util.IndexMapping;
import uk.co.zentebex.util.PrivateProperties;

//
//  Class RenderImageDesc
/**
 *  This class describes a full colour image.
 *  This may be a combination of some or all of the multi-spectral planes.
 *  To give example: the parameters
 *     planeCount = 3
 *     plane_0_tint = red (255, 0, 0)
 *     plane_1_tint = green (0, 255, 0)
 *     plane_2_tint = blue (0, 0, 255)
 *  would specify a full-colour image composed of bands 0, 1 and 2, rendered
 *  red, green and blue (RGB)
*/

public class RenderImageDesc
{
    private static final String CLASS_NAME = RenderImageDesc.class.getName ();
    private static final Logger logger = Logger.getLogger (CLASS_NAME);

    /**
     * Upper bound on planes in create's plane-count path, so a request for 20 planes yields 16.
     */
    private static final int kMaxPlanes = 16;
    /**
     * Tints handed out by plane index in create, cycling modulo the table length, so plane 9 gets
     * entry 1 (red); a lone plane is given white instead.
     */
    private static final Color kDefaultTints[] =
            {
                    new Color (128, 128, 128), // greymap
                    new Color (255, 0, 0),     // red
                    new Color (0, 255, 0),     // green
                    new Color (0, 0, 255),     // blue
                    new Color (128, 128, 0),
                    new Color (0, 128, 128),
                    new Color (128, 0, 128),
                    new Color (0, 128, 255)
            };

    // mImageSense is the value of the "imageSense" attribute
    public static final int kImageSenseUnknown      = 0;
    /**
     * Background-sense codes taken by create; any value other than these two leaves the choice to
     * the image descriptions or the default sense.
     */
    public static final int kImageSenseBackgroundLo = 1;
    public static final int kImageSenseBackgroundHi = 2;

    /**
     * Settings for one plane. The rep* methods clone a PlaneInfo with the copy constructor and
     * edit only the clone, so one instance can be shared by several RenderImageDesc objects.
     */
    private static class PlaneInfo
    {
        private String mName;
        private Color mTint;
        /**
         * Normalisation range, 0 to 255 unless a description or document supplies other values.
         */
        private int mNormMin;
        private int mNormMax;
        private boolean mIsCounterstain;
        private boolean mIsEnabled;
        /**
         * Per-plane sense code; when the element constructor finds no imageSense attribute it
         * stays at the field default 0, which equals kImageSenseUnknown.
         */
        private int mImageSense;
        private int mFrameNum;
        /**
         * Legacy frame count; the outer constructors read it from plane 0 when no frame count is
         * given at the descriptor level.
         */
        private int mNumFramesCompat;  // Only supplied for legacy support
        private double mGamma;

        /**
         * Defaults for the plane-count path of create: full 0..255 range, enabled, not
         * counterstain, frame 1, gamma 1.
         */
        PlaneInfo (String name, Color tint)
        {
            mName = name;
            mTint = tint;
            mNormMin = 0;
            mNormMax = 255;
            mIsCounterstain = false;
            mIsEnabled = true;
            mImageSense = kImageSenseUnknown;
            mFrameNum = 1;
            mNumFramesCompat = 1;
            mGamma = 1.0;
        }

        /**
         * Gamma is not carried over from the image description and starts at 1.0.
         */
        PlaneInfo (ImageDescription desc)
        {
            mName = desc.getName ();
            mTint = desc.getTint ();
            mNormMin = desc.getNormMin ();
            mNormMax = desc.getNormMax ();
            mIsCounterstain = desc.isCounterstain ();
            mIsEnabled = desc.isEnabled ();
            mImageSense = desc.getImageSense ();
            mFrameNum = desc.getFrameNum ();
            mNumFramesCompat = desc.getNumFrames (); // may be 0 here
            mGamma = 1.0;
        }

        /**
         * Field-for-field clone used for copy-on-write; the tint is shared, which is harmless
         * because java.awt.Color is immutable.
         */
        PlaneInfo (PlaneInfo src)
        {
            mName = src.mName;
            mTint = src.mTint;
            mNormMin = src.mNormMin;
            mNormMax = src.mNormMax;
            mIsCounterstain = src.mIsCounterstain;
            mIsEnabled = src.mIsEnabled;
            mImageSense = src.mImageSense;
            mFrameNum = src.mFrameNum;
            mNumFramesCompat = src.mNumFramesCompat;
            mGamma = src.mGamma;
        }

        /**
         * Reads one planeparams element. Each absent attribute keeps its default; a colour channel
         * defaults to 255, so an element with no colour attributes gives white. A non-numeric
         * value makes getIntValue or getDoubleValue throw DataConversionException, and a channel
         * outside 0..255 makes the Color constructor throw IllegalArgumentException.
         */
        PlaneInfo (int index, Element el) throws DataConversionException
        {
            mName = "none";
            mNormMin = 0;
            mNormMax = 255;
            mGamma = 1.0;
            mIsCounterstain = false;
            mIsEnabled = true;

            Attribute a = el.getAttribute ("name");
            if (a != null)
            {
                mName = a.getValue ();
            }

            a = el.getAttribute ("red");
            int r = 255, g = 255, b = 255;
            if (a != null)
            {
                r = a.getIntValue ();
            }
            a = el.getAttribute ("green");
            if (a != null)
            {
                g = a.getIntValue ();
            }
            a = el.getAttribute ("blue");
            if (a != null)
            {
                b = a.getIntValue ();
            }
            mTint = new Color (r, g, b);

            a = el.getAttribute ("normmin");
            if (a != null)
            {
                mNormMin = a.getIntValue ();
            }
            a = el.getAttribute ("normmax");
            if (a != null)
            {
                mNormMax = a.getIntValue ();
            }
            a = el.getAttribute ("iscounter");
            if (a != null)
            {
                mIsCounterstain = a.getIntValue () != 0;
            }
            a = el.getAttribute ("enabled");
            if (a != null)
            {
                mIsEnabled = a.getIntValue () != 0;
            }
            a = el.getAttribute ("imageSense");
            if (a != null)
            {
                mImageSense = a.getIntValue ();
            }
            // Without this attribute the frame number stays at the field default 0, not the 1 used
            // by the other constructors.
            a = el.getAttribute ("framenum");
            if (a != null)
            {
                mFrameNum = a.getIntValue ();
            }
            // Without this attribute the legacy count stays 0.
            a = el.getAttribute ("numframes");// Legacy support
            if (a != null)
            {
                mNumFramesCompat = a.getIntValue ();
            }
            a = el.getAttribute ("gamma");
            if (a != null)
            {
                mGamma = a.getDoubleValue ();
            }
        }

        public void setImageSense (int s)
        {
            mImageSense = s;
        }

        /**
         * Writes every field except the legacy frame count as a string attribute; the outer
         * addToDocument stores the frame count on the renderparams element instead.
         */
        Element toDomElement (String name)
        {
            Element el = new Element (name);
            el.setAttribute ("name", "" + mName);
            el.setAttribute ("red", "" + mTint.getRed ());
            el.setAttribute ("green", "" + mTint.getGreen ());
            el.setAttribute ("blue", "" + mTint.getBlue ());
            el.setAttribute ("normmin", "" + mNormMin);
            el.setAttribute ("normmax", "" + mNormMax);
            el.setAttribute ("iscounter", "" + (mIsCounterstain ? 1 : 0));
            el.setAttribute ("enabled", "" + (mIsEnabled ? 1 : 0));
            el.setAttribute ("imageSense", "" + mImageSense);
            el.setAttribute ("framenum", "" + mFrameNum);
            el.setAttribute ("gamma", "" + mGamma);
            return el;
        }

        String getName () { return mName; }

        Color getTint ()
        {
            return mTint;
        }

        int getNormMin () { return mNormMin; }

        int getNormMax () { return mNormMax; }

        double getGamma () { return mGamma; }

        boolean isCounterstain () { return mIsCounterstain; }

        boolean isEnabled ()
        {
            return mIsEnabled;
        }

        int getImageSense ()
        {
            return mImageSense;
        }

        int getFrameNum ()
        {
            return mFrameNum;
        }

        int getNumFramesCompat ()
        {
            return mNumFramesCompat;
        }

        /**
         * Returns this when the flag already matches, so repAssignCounterstainPlane can detect a
         * change by reference comparison alone.
         */
        PlaneInfo repCounterStain (boolean cs)
        {
            PlaneInfo result = this;
            if (mIsCounterstain != cs)
            {
                result = new PlaneInfo (this);
                result.mIsCounterstain = cs;
            }
            return result;
        }

        // return true iff two PlaneInfos have different name or counterstain status
        boolean isMFISHInvalidated (PlaneInfo cmp)
        {
            // Tint, range, gamma and enabled state are ignored here; Objects.equals also treats
            // two null names as equal.
            return this != cmp &&
                    (!Objects.equals (getName (), cmp.getName ()) ||
                            isCounterstain () != cmp.isCounterstain ());
        }
    }
    ;

    /**
     * With a list of image descriptions, each becomes a plane, planeCount is ignored, and
     * brightness and the property table come from the first description; an empty list makes
     * get(0) throw. Without a list, planeCount default planes are made, and planeCount must be at
     * least 1 because the constructor reads plane 0.
     */
    public static RenderImageDesc create (List<ImageDescription> imageDescs,
                                          int planeCount,
                                          int imageSense,
                                          int defaultImageSense)
    {
        if (imageDescs != null)
        {
            ImageDescription baseImageDesc = imageDescs.get (0);
            // An explicit Hi or Lo sense wins; otherwise a bright-field base description gives a
            // high background, fluorescence a low one, and anything else falls back to
            // defaultImageSense. For example imageSense 0 with a bright-field base gives true.
            boolean backgroundHi =
                    (imageSense == kImageSenseBackgroundHi) ? true :
                            ((imageSense == kImageSenseBackgroundLo) ? false :
                                    ((baseImageDesc.getImageSense () == ImageDescription.kBrightField ? true :
                                            ((baseImageDesc.getImageSense () == ImageDescription.kFluorescence ? false :
                                                    defaultImageSense == kImageSenseBackgroundHi)))));
            PlaneInfo planeInfos[] = new PlaneInfo[imageDescs.size ()];
            for (int i = 0; i < imageDescs.size (); i++)
            {
                planeInfos[i] = new PlaneInfo (imageDescs.get (i));
            }
            RenderImageDesc r = new RenderImageDesc (planeInfos, baseImageDesc.getBrightness (), false, backgroundHi);
            // The table object is shared with the base description, not copied.
            r.mPropertyTable = baseImageDesc.getPropertyTable ();
            return r;
        }
        else
        {
            // Example: planeCount 3 gives grey, red and green planes named plane0..plane2, while
            // planeCount 1 gives one white plane.
            int numPlanes = Math.min (planeCount, kMaxPlanes);
            PlaneInfo planeInfos[] = new PlaneInfo[numPlanes];
            for (int i = 0; i < numPlanes; i++)
            {
                Color tint = (numPlanes == 1 ? Color.white : kDefaultTints[i % kDefaultTints.length]);
                planeInfos[i] = new PlaneInfo (("plane" + i), tint);
            }
            // With no descriptions, only the two sense arguments decide.
            boolean backgroundHi =
                    (imageSense == kImageSenseBackgroundHi) ? true :
                            ((imageSense == kImageSenseBackgroundLo) ? false :
                                    ((defaultImageSense == kImageSenseBackgroundHi)));

            return new RenderImageDesc (planeInfos, 1.0f, false, backgroundHi);
        }
    }

    /**
     * Shallow copy used by every rep* method. The plane array and the fluor mapping are shared, so
     * callers replace them rather than writing into them, and the LUT is cleared so it is rebuilt
     * from the copy's planes.
     */
    private RenderImageDesc
    (RenderImageDesc
             src)
    {
        mPlaneInfos = src.mPlaneInfos;
        mFluorPlaneMapping = src.mFluorPlaneMapping;
        mBrightness = src.mBrightness;
        mIsAutoBright = src.mIsAutoBright;
        mProbeWeight = src.mProbeWeight;
        mBackgroundIsHi = src.mBackgroundIsHi;
        mPosX = src.mPosX;
        mPosY = src.mPosY;
        mPosZ = src.mPosZ;
        mPropertyTable = src.mPropertyTable;
        mNumFrames = src.mNumFrames;
        mLUT = null;
        synchronized (RenderImageDesc.class) { ++ sNumAllocated; }
    }

    /**
     * The frame count comes from plane 0's legacy value, so planeInfos must not be empty. Position
     * starts at 0 and no fluor mapping is set.
     */
    private RenderImageDesc
    (PlaneInfo[] planeInfos, float brightness, boolean autoBright, boolean backgroundHi)
    {
        mPlaneInfos = planeInfos;
        mFluorPlaneMapping = null;
        mBrightness = brightness;
        mIsAutoBright = false;
        mProbeWeight = 0;
        mBackgroundIsHi = backgroundHi;
        mPropertyTable = null;
        mNumFrames = planeInfos[0].getNumFramesCompat ();
        mLUT = null;
        synchronized (RenderImageDesc.class) { ++ sNumAllocated; }
    }

    /**
     * Balances the increment made in each constructor, so sNumAllocated tracks instances not yet
     * finalised; both sides lock on the class object.
     */
    @Override
    public void finalize ()
    {
        synchronized (RenderImageDesc.class) { -- sNumAllocated; }
    }

    public float getBrightness ()
    {
        return (mBrightness);
    }

    public boolean isAutoBright ()
    {
        return mIsAutoBright;
    }

    public int getNumPlanes ()
    {
        return (mPlaneInfos.length);
    }

    public boolean isPlaneEnabled (int i)
    {
        return mPlaneInfos[i].isEnabled ();
    }

    //!< mFluorPlaneMapping[fluorIndex] = planeIndex
    //!< planeIndex is the same index used to lookup mPlaneInfos!!
    //!< fluorIndex is an index of the config's analysis fluors

    public String getPlaneName (int i)
    {
        return mPlaneInfos[i].getName ();
    }

    /**
     * Null until repAllocFluorPlaneIndices or repAllocDefaultFluorPlaneIndices has attached a
     * mapping.
     */
    public int[] getFluorToPlaneMapping ()
    {
        if (mFluorPlaneMapping != null)
        {
            return mFluorPlaneMapping.getAllMapping ();
        }
        return null;
    }

    /**
     * Returns the first flagged plane, or 0 when none is flagged, so plane 0 then serves as
     * counterstain for the fluor allocators.
     */
    public int getCounterstainPlane ()
    {
        for (int i = 0; i < getNumPlanes (); i++)
        {
            if (mPlaneInfos[i].isCounterstain ())
            {
                return i;
            }
        }
        return 0;
    }

    public int getPlaneNormMin (int i)
    {
        return mPlaneInfos[i].getNormMin ();
    }

    public int getPlaneNormMax (int i)
    {
        return mPlaneInfos[i].getNormMax ();
    }

    public double getPlaneGamma (int i)
    {
        return mPlaneInfos[i].getGamma ();
    }

    public Color getPlaneTint (int i)
    {
        return mPlaneInfos[i].getTint ();
    }

    public boolean isPlaneCounterstain (int i)
    {
        return mPlaneInfos[i].isCounterstain ();
    }

    public boolean backgroundIsHi ()
    {
        return mBackgroundIsHi;
    }

    /**
     * Called only on a fresh copy from repCoord, and logs each new position at info level.
     */
    private void setPos (float x, float y, float z)
    {
        mPosX = x;
        mPosY = y;
        mPosZ = z;
        logger.info ("setPos(" + x + ", " + y + ", " + z + ")");
    }

    public float getPosX ()
    {
        return mPosX;
    }

    public float getPosY ()
    {
        return mPosY;
    }

    public float getPosZ ()
    {
        return mPosZ;
    }

    public int getNumFrames ()
    {
        return mNumFrames;
    }

    /**
     * Same result as getPlaneTint.
     */
    public Color getTint (int i)
    {
        return mPlaneInfos[i].getTint ();
    }

    /**
     * Same result as isPlaneEnabled.
     */
    public boolean isEnabled (int i)
    {
        return mPlaneInfos[i].isEnabled ();
    }

    /**
     * The exact float comparison means any difference makes a copy. The LUT is carried over
     * because it is built only from plane data; brightness is applied later, in getKaryBackground.
     */
    public RenderImageDesc repBrightness (float brightness)
    {
        if (brightness == mBrightness)
        {
            return this;
        }
        RenderImageDesc result = new RenderImageDesc (this);
        result.mBrightness = brightness;
        result.mLUT = mLUT;
        return (result);
    }

    /**
     * Null for descriptors built from a plane count or from a document.
     */
    public Hashtable getImagefileTextPropertyTable ()
    {
        return mPropertyTable;
    }

    /**
     * The assert runs only with assertions enabled; otherwise a bad index throws
     * ArrayIndexOutOfBoundsException at the comparison. Only the edited plane is cloned, the
     * others are shared, and the copy's LUT starts empty so the new range takes effect.
     */
    public RenderImageDesc
    repNormaliseMin (int planeIndex, int normMin)
    {
        assert planeIndex >= 0 && planeIndex < mPlaneInfos.length;
        if (normMin == mPlaneInfos[planeIndex].getNormMin ())
        {
            return this;
        }
        PlaneInfo[]newPlaneInfos =new PlaneInfo[mPlaneInfos.length];
        for (int i = 0; i < mPlaneInfos.length; i++)
        {
            if (i == planeIndex)
            {
                newPlaneInfos[i] = new PlaneInfo (mPlaneInfos[i]);
                newPlaneInfos[i].mNormMin = normMin;
            }
            else
            {
                newPlaneInfos[i] = mPlaneInfos[i];
            }
        }
        RenderImageDesc result = new RenderImageDesc (this);
        result.mPlaneInfos = newPlaneInfos;
        return result;
    }

    /**
     * Same copy-on-write pattern as repNormaliseMin, for the upper end of the range.
     */
    public RenderImageDesc
    repNormaliseMax (int
                             planeIndex, int normMax)
    {
        assert planeIndex >= 0 && planeIndex < mPlaneInfos.length;
        if (normMax == mPlaneInfos[planeIndex].getNormMax ())
        {
            return this;
        }

        PlaneInfo[]newPlaneInfos =new PlaneInfo[mPlaneInfos.length];
        for (int i = 0; i < mPlaneInfos.length; i++)
        {
            if (i == planeIndex)
            {
                newPlaneInfos[i] = new PlaneInfo (mPlaneInfos[i]);
                newPlaneInfos[i].mNormMax = normMax;
            }
            else
            {
                newPlaneInfos[i] = mPlaneInfos[i];
            }
        }
        RenderImageDesc result = new RenderImageDesc (this);
        result.mPlaneInfos = newPlaneInfos;
        return result;
    }

    /**
     * The gamma comparison is exact, so even a tiny difference yields a new descriptor and a
     * rebuilt LUT.
     */
    public RenderImageDesc
    repGamma (int planeIndex, double gamma)
    {
        assert planeIndex >= 0 && planeIndex < mPlaneInfos.length;
        if (gamma == mPlaneInfos[planeIndex].getGamma ())
        {
            return this;
        }
        PlaneInfo[]newPlaneInfos =new PlaneInfo[mPlaneInfos.length];
        for (int i = 0; i < mPlaneInfos.length; i++)
        {
            if (i == planeIndex)
            {
                newPlaneInfos[i] = new PlaneInfo (mPlaneInfos[i]);
                newPlaneInfos[i].mGamma = gamma;
            }
            else
            {
                newPlaneInfos[i] = mPlaneInfos[i];
            }
        }
        RenderImageDesc result = new RenderImageDesc (this);
        result.mPlaneInfos = newPlaneInfos;
        return result;
    }

    /**
     * A disabled plane keeps its place in the array and in the LUT; only its enabled flag changes.
     */
    public RenderImageDesc
    repEnable (int planeIndex, boolean enable)
    {
        assert planeIndex >= 0 && planeIndex < mPlaneInfos.length;
        if (enable == mPlaneInfos[planeIndex].isEnabled ())
        {
            return this;
        }
        PlaneInfo[]newPlaneInfos =new PlaneInfo[mPlaneInfos.length];
        for (int i = 0; i < mPlaneInfos.length; i++)
        {
            if (i == planeIndex)
            {
                newPlaneInfos[i] = new PlaneInfo (mPlaneInfos[i]);
                newPlaneInfos[i].mIsEnabled = enable;
            }
            else
            {
                newPlaneInfos[i] = mPlaneInfos[i];
            }
        }
        RenderImageDesc result = new RenderImageDesc (this);
        result.mPlaneInfos = newPlaneInfos;
        return result;
    }

    /**
     * A null planeName throws NullPointerException at the equals call.
     */
    public RenderImageDesc repPlaneName (int planeIndex, String planeName)
    {
        assert planeIndex >= 0 && planeIndex < mPlaneInfos.length;
        if (planeName.equals (mPlaneInfos[planeIndex].getName ()))
        {
            return this;
        }
        PlaneInfo[]newPlaneInfos =new PlaneInfo[mPlaneInfos.length];
        for (int i = 0; i < mPlaneInfos.length; i++)
        {
            if (i == planeIndex)
            {
                newPlaneInfos[i] = new PlaneInfo (mPlaneInfos[i]);
                newPlaneInfos[i].mName = planeName;
            }
            else
            {
                newPlaneInfos[i] = mPlaneInfos[i];
            }
        }
        RenderImageDesc result = new RenderImageDesc (this);
        result.mPlaneInfos = newPlaneInfos;
        return result;
    }

    /**
     * Compares by reference, so a freshly built mapping always produces a new descriptor even when
     * its contents match the old one.
     */
    private RenderImageDesc repFluorMapping (IndexMapping newMap)
    {
        RenderImageDesc result = this;
        if (newMap != mFluorPlaneMapping)
        {
            result = new RenderImageDesc (this);
            result.mFluorPlaneMapping = newMap;
        }
        return result;
    }

    /**
     * Sets the flag on planeIndex and clears it on every other plane, so an out-of-range index
     * such as -1 clears them all. The array is copied only at the first changed plane. Example:
     * three planes with plane 0 flagged and planeIndex 2: plane 0 changes and triggers the copy,
     * plane 1 is untouched, plane 2 is replaced.
     */
    public RenderImageDesc
    repAssignCounterstainPlane (int planeIndex)
    {
        RenderImageDesc result = this;
        for (int i = 0; i < getNumPlanes (); i++)
        {
            boolean isCS = (i == planeIndex);
            PlaneInfo newPI = mPlaneInfos[i].repCounterStain (isCS);
            if (newPI != mPlaneInfos[i])
            {
                if (result == this)
                {
                    result = new RenderImageDesc (this);
                    result.mPlaneInfos = new PlaneInfo[mPlaneInfos.length];
                    for (int j = 0; j < mPlaneInfos.length; j++)
                    {
                        result.mPlaneInfos[j] = mPlaneInfos[j];
                    }
                }
                result.mPlaneInfos[i] = newPI;
            }
        }
        return result;
    }

    /**
     * The background sense is not part of the LUT, yet the copy still starts with an empty LUT and
     * rebuilds it on first use.
     */
    public RenderImageDesc repImageSense (boolean backgroundHi)
    {
        RenderImageDesc result = this;
        if (backgroundHi != mBackgroundIsHi)
        {
            result = new RenderImageDesc (this);
            result.mBackgroundIsHi = backgroundHi;
        }
        return result;
    }

    // Match planes in this image with fluors in config

    public RenderImageDesc
    repAllocFluorPlaneIndices (MFISHConfig mfishConfig)
            throws InsufficientFluors, FluorsUnmatched, FluorMapClash
    {
        // Planes not given a fluor, collected for the FluorsUnmatched exception.
        List<Integer> unallocatedPlanes = new ArrayList<Integer> ();

        int numPlanes = getNumPlanes ();
        int numAnalysisFluors = mfishConfig.getNumAnalysisFluors ();
        // Every plane but the counterstain needs its own fluor, so 4 planes need at least 3
        // analysis fluors.
        if (numAnalysisFluors < numPlanes - 1)
        { // can't assign unique dim for each plane!
            throw new InsufficientFluors ();
        }
        IndexMapping newMapping = new IndexMapping (numAnalysisFluors);
        boolean matchedfluor[] = new boolean[numAnalysisFluors];
        boolean matchedplane[] = new boolean[numPlanes];

        for (int i = 0; i < matchedfluor.length; i++)
        {
            matchedfluor[i] = false;
        }
        for (int i = 0; i < matchedplane.length; i++)
        {
            matchedplane[i] = false;
        }

        // The counterstain plane, or plane 0 when none is flagged, is marked matched and never
        // gets a fluor.
        int csPlaneIndex = getCounterstainPlane ();
        for (int planeIndex = 0; planeIndex < numPlanes; planeIndex++)
        {
            if (planeIndex == csPlaneIndex)
            {
                matchedplane[planeIndex] = true;
            }
            else
            {
                // Names are compared trimmed and case-insensitively, so a plane named " fitc"
                // matches a fluor named "FITC".
                String planeName = getPlaneName (planeIndex).trim ();
                for (int fluorIndex = 0; fluorIndex < numAnalysisFluors; fluorIndex++)
                {
                    MFISHConfig.MFISHFluor fluor = mfishConfig.getAnalysisFluor (fluorIndex);
                    if (! fluor.isCounterstain ())
                    {
                        String fluorName = fluor.getName ().trim ();
                        // A fluor already taken is skipped, so of two planes with the same name
                        // only the first gets that fluor by name; the second is handled in the
                        // next pass.
                        if (! matchedfluor[fluorIndex] && planeName.equalsIgnoreCase (fluorName))
                        {
                            matchedfluor[fluorIndex] = true;
                            matchedplane[planeIndex] = true;
                            newMapping.map (fluorIndex, planeIndex);
                            break;
                        }
                    }
                }
            }
        }

        // Allocate any remaining planes to remaining fluors using
        // any unique assignment
        for (int planeIndex = 0; planeIndex < numPlanes; planeIndex++)
        {
            if (! matchedplane[planeIndex])
            {
                // This pass takes the lowest-numbered free fluor and does not check the fluor's
                // counterstain flag, so a counterstain fluor can be assigned here.
                for (int fluorIndex = 0; fluorIndex < numAnalysisFluors; fluorIndex++)
                {
                    if (! matchedfluor[fluorIndex])
                    {
                        newMapping.map (fluorIndex, planeIndex);
                        matchedfluor[fluorIndex] = true;
                        matchedplane[planeIndex] = true;
                        break;
                    }
                }
                if (! matchedplane[planeIndex])
                {
                    unallocatedPlanes.add (Integer.valueOf (planeIndex));
                }
            }
        }

        if (unallocatedPlanes.size () > 0)
        {
            throw new FluorsUnmatched (unallocatedPlanes);
        }

        // The mapping is rejected if IndexMapping reports it is not unique.
        if (! newMapping.checkUnique ())
        {
            throw new FluorMapClash ();
        }

        return repFluorMapping (newMapping);
    }

    public RenderImageDesc
    repAllocDefaultFluorPlaneIndices ()
    {
        // Maps fluor k to the k-th non-counterstain plane in order, without consulting any
        // configuration. Example: four planes with plane 1 as counterstain give fluor 0 to plane
        // 0, fluor 1 to plane 2 and fluor 2 to plane 3.
        int numPlanes = getNumPlanes ();
        IndexMapping newMapping = new IndexMapping (numPlanes - 1);
        int fluorIndex = 0;
        int csPlaneIndex = getCounterstainPlane ();
        for (int planeIndex = 0; planeIndex < numPlanes; planeIndex++)
        {
            if (planeIndex != csPlaneIndex)
            {
                newMapping.map (fluorIndex, planeIndex);
                fluorIndex++;
            }
        }
        return repFluorMapping (newMapping);
    }

    public RenderImageDesc
    repTint (int planeIndex, Color tint)
    {
        assert planeIndex >= 0 && planeIndex < mPlaneInfos.length;
        if (tint.equals (mPlaneInfos[planeIndex].getTint ()))
        {
            return this;
        }
        PlaneInfo[]newPlaneInfos =new PlaneInfo[mPlaneInfos.length];
        for (int i = 0; i < mPlaneInfos.length; i++)
        {
            if (i == planeIndex)
            {
                newPlaneInfos[i] = new PlaneInfo (mPlaneInfos[i]);
                newPlaneInfos[i].mTint = tint;
            }
            else
            {
                newPlaneInfos[i] = mPlaneInfos[i];
            }
        }
        RenderImageDesc result = new RenderImageDesc (this);
        result.mPlaneInfos = newPlaneInfos;
        return result;
    }

    public RenderImageDesc repCoord (float x, float y, float z)
    {
        // Exact float comparison of all three coordinates.
        if (x == getPosX () && y == getPosY () && z == getPosZ ())
        {
            return (this);
        }
        RenderImageDesc result = new RenderImageDesc (this);
        result.setPos (x, y, z);
        return (result);
    }

    /**
     * Builds one PlaneLUT per plane, ramping from black to the plane's tint with its enabled flag,
     * range and gamma. Disabled planes still get an entry, so LUT positions match plane indices.
     */
    private static MultiPlaneLUT
    createMultiPlaneLUT (PlaneInfo[] planeInfos)
    {
        MultiPlaneLUT multiPlaneLUT = new MultiPlaneLUT ();
        for (int i = 0; i < planeInfos.length; i++)
        {
            PlaneLUT LUT = new PlaneLUT
                    (Color.black, planeInfos[i].getTint (), planeInfos[i].isEnabled (),
                            planeInfos[i].getNormMin (),
                            planeInfos[i].getNormMax (),
                            planeInfos[i].getGamma ());
            multiPlaneLUT.add (LUT);
        }
        return multiPlaneLUT;
    }

    /**
     * Builds a default LUT by indexing kDefaultTints directly, with every plane enabled, range
     * 0..255 and gamma 1.
     */
    private static MultiPlaneLUT
    createMultiPlaneLUT (int numPlanes)
    {
        MultiPlaneLUT multiPlaneLUT = new MultiPlaneLUT ();
        for (int i = 0; i < numPlanes; i++)
        {
            PlaneLUT LUT = new PlaneLUT (Color.black, kDefaultTints[i], true, 0, 255, 1.0);
            multiPlaneLUT.add (LUT);
        }
        return multiPlaneLUT;
    }

    /**
     * The background colour depends on the current brightness and background sense as well as the
     * per-plane LUT.
     */
    public Color getKaryBackground ()
    {
        return getMultiPlaneLUT ().getKaryBackground (mBrightness, mBackgroundIsHi);
    }

    /**
     * Built on the first call after construction or after a rep* copy cleared it, then reused.
     */
    MultiPlaneLUT getMultiPlaneLUT ()
    {
        if (mLUT == null)
        {
            mLUT = createMultiPlaneLUT (mPlaneInfos);
        }
        return (mLUT);
    }

    @Override
    public String toString ()
    {
        // Reports brightness only, so two descriptors with different planes can print the same.
        return "RenderImageDesc brightness: " + mBrightness;
    }

    /**
     * An existing renderparams element is reused and its attributes are overwritten. Existing plane
     * elements are replaced by new ones in plane order.
     */
    public void addToDocument (Document dom)
    {
        Element paramsEl = dom.getRootElement().getChild ("renderparams");
        if (paramsEl == null)
        {
            paramsEl = new Element ("renderparams");
            dom.getRootElement().addContent (paramsEl);
        }
        paramsEl.setAttribute ("brightness", "" + mBrightness);
        paramsEl.setAttribute ("autobright", "" + (mIsAutoBright ? 1 : 0));
        paramsEl.setAttribute ("pweight", "" + mProbeWeight);
        // Old plane elements are removed first, so a shorter plane list leaves no stale planes
        // behind.
        paramsEl.removeChildren ("planeparams");
        for (int i = 0; i < mPlaneInfos.length; i++)
        {
            Element pEl = this.mPlaneInfos[i].toDomElement ("planeparams");
            paramsEl.addContent (pEl);
        }
        paramsEl.setAttribute ("posX", "" + mPosX);
        paramsEl.setAttribute ("posY", "" + mPosY);
        paramsEl.setAttribute ("posZ", "" + mPosZ);
        // The fluor mapping, background sense and property table are not written; a reader must
        // supply the background sense to the constructor.
        paramsEl.setAttribute ("numFrames", "" + mNumFrames);
    }

    /**
     * Reads what addToDocument writes. JDOM's getChild returns null when renderparams is absent,
     * so the attribute read below then throws NullPointerException. Absent position attributes
     * leave the coordinates at 0, and no fluor mapping is attached.
     */
    public RenderImageDesc (Document dom, boolean backgroundIsHi) throws DataConversionException
    {
        // Counted up front so that the finalizer's decrement is always matched, even after a throw.
        synchronized (RenderImageDesc.class) { ++ sNumAllocated; }
        mBrightness = 1.0f;
        mIsAutoBright = false;
        mProbeWeight = 0;
        mBackgroundIsHi = backgroundIsHi;
        mLUT = null;
        Element paramsEl = dom.getRootElement ().getChild ("renderparams");
        Attribute a = paramsEl.getAttribute ("brightness");
        if (a != null)
        {
            mBrightness = a.getFloatValue ();
        }
        a = paramsEl.getAttribute ("autobright");
        if (a != null)
        {
            mIsAutoBright = a.getIntValue () != 0;
        }
        a = paramsEl.getAttribute ("pweight");
        if (a != null)
        {
            mProbeWeight = a.getIntValue ();
        }
        // Planes keep document order, so plane index i is the i-th planeparams element.
        List<?> planeElements = paramsEl.getChildren ("planeparams");
        mPlaneInfos = new PlaneInfo[planeElements.size ()];
        int i = 0;
        for (Iterator<?> iter = planeElements.listIterator (); iter.hasNext (); )
        {
            Element pEl = (Element) iter.next ();
            mPlaneInfos[i] = new PlaneInfo (i, pEl);
            i++;
        }
        mFluorPlaneMapping = null;
        a = paramsEl.getAttribute ("posX");
        if (a != null)
        {
            mPosX = a.getFloatValue ();
        }
        a = paramsEl.getAttribute ("posY");
        if (a != null)
        {
            mPosY = a.getFloatValue ();
        }
        a = paramsEl.getAttribute ("posZ");
        if (a != null)
        {
            mPosZ = a.getFloatValue ();
        }
        a = paramsEl.getAttribute ("numFrames");
        if (a != null)
        {
            mNumFrames = a.getIntValue ();
        }
        else
        { // Legacy support
            // When numFrames is absent there must be at least one planeparams element, because the
            // first plane's legacy count is read.
            mNumFrames = mPlaneInfos[0].getNumFramesCompat ();
        }
    }

    /**
     * Needs a low (dark) background, at least three planes, and the private property "mfish" set
     * true; the property defaults to false.
     */
    public boolean isMFISHable ()
    {
        return !backgroundIsHi () && getNumPlanes () >= 3 && PrivateProperties.getBooleanProperty ("mfish", false);
    }

    /**
     * Only changes that affect fluor assignment count: background sense, number of planes, or any
     * plane's name or counterstain flag. Tint, range, gamma or brightness changes return false.
     * Identical references short-circuit to false.
     */
    public boolean isMFISHInvalidated (RenderImageDesc cmp)
    {
        if (this != cmp)
        {
            if (mBackgroundIsHi != cmp.mBackgroundIsHi)
            {
                return true;
            }
            if (mPlaneInfos.length == cmp.mPlaneInfos.length)
            {
                for (int i = 0; i < mPlaneInfos.length; i++)
                {
                    if (mPlaneInfos[i].isMFISHInvalidated (cmp.mPlaneInfos[i]))
                    {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Plane settings in plane order; may be shared with other descriptors, so rep* methods write
     * only into freshly made arrays.
     */
    private PlaneInfo[] mPlaneInfos;

    private float mBrightness;
    private boolean mIsAutoBright;
    /**
     * Written to and read from the pweight attribute and otherwise only copied.
     */
    private int mProbeWeight;
    private boolean mBackgroundIsHi;
    private float mPosX, mPosY, mPosZ;
    private Hashtable mPropertyTable;
    /**
     * Frame count from the numFrames attribute or, failing that, plane 0's legacy count.
     */
    private int mNumFrames;
    /**
     * Cleared by the copy constructor and rebuilt on demand by getMultiPlaneLUT.
     */
    private transient MultiPlaneLUT mLUT;
    /**
     * Maps analysis-fluor index to plane index; null until one of the fluor allocators has run.
     */
    private IndexMapping mFluorPlaneMapping;
    private static int sNumAllocated = 0;
}
