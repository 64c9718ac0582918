package uk.co.zentebex.util;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to store a mapping of indices.
 * 
 *
 */
@Deprecated
public class IndexMapping
{
    private static final String CLASS_NAME = IndexMapping.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * mMapping[i] is the value that index i maps to. Indices never mapped stay 0.
     */
    private int[] mMapping;

    /**
     * Create a mapping with every index mapped to 0
     * 
     * @param indexRange
     *            number of indices
     */
    public IndexMapping(int indexRange)
    {
        mMapping = new int[indexRange];
    }

    public IndexMapping(IndexMapping src)
    {
        // An element-by-element copy, so later changes to either mapping do not affect the other.
        mMapping = new int[src.mMapping.length];
        for (int i = 0; i < mMapping.length; i++)
            mMapping[i] = src.mMapping[i];
        logger.log(Level.FINE, "IndexMapping(src) {0}", this);
    }

    /**
     * Returns the internal array, so writes to it change this mapping.
     */
    public final int[] getAllMapping()
    {
        return mMapping;
    }

    /**
     * Add a new mapping
     * 
     * @param index input index
     * @param mapIndex mapped index
     */
    public void map(int index, int mapIndex)
    {
        // index must lie in 0 to indexRange - 1, or an ArrayIndexOutOfBoundsException is thrown.
        mMapping[index] = mapIndex;
    }

    /**
     * Check that the mapping isn't mapping two indices to the same value.
     * 
     * @return true if the mapping is unique
     */
    public boolean checkUnique()
    {
        Set<Integer> mappedSet = new HashSet<>();
        for (int i = 0; i < mMapping.length; i++)
        {
            int mapVal = mMapping[i];
            if (mappedSet.contains(mMapping[i]))
            {
                logger.warning("checkUnique failed: " + this);
                return false;
            }
            mappedSet.add(mapVal);
        }
        return true;
    }

    @Override
    public String toString()
    {
        String result = "IndexMapping [";
        for (int i = 0; i < mMapping.length; i++)
        {
            result += i + ":" + mMapping[i] + ",";
        }
        return result + "]";
    }
}
