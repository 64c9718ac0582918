package uk.co.zentebex.util;

/**
 * Class to encapsulate a unique identifier.
 */
public class UID {

    /**
     * Convenience instance holding an invalid UID. This is usually used as a
     * return value in the event that a selection mechanism fails.
     */
    public static final UID InvalidID = new UID(-1);

    /**
     * id number
     */
    private int mID;

    /**
     * The number from which each new id is generated.
     */
    private static int mIDIncrementer;

    /**
     * Constructor.
     */
    public UID() {
        // The counter is static and pre-incremented. InvalidID (-1) does not advance it, so the
        // first default UID is 1 unless a larger explicit ID came first.
        mID = ++mIDIncrementer;
    }

    /**
     * Constructor with int.
     *
     * @param uid UID
     */
    public UID(final int uid) {
        mID = uid;
        // This keeps later default IDs above any explicit one: new UID(41) then new UID() gives
        // 42. Explicit IDs can still repeat each other.
        if (mIDIncrementer <= uid) {
            mIDIncrementer = uid+1;  // prevent creation of duplicate UID values
        }
    }

    /**
     * Constructor with unique id
     *
     * @param id Unique ID
     */
    public UID(final UID id) {
        // The copy shares the number, so it equals the original and the counter is not advanced.
        mID = id.getID();
    }

    /**
     * @return int The unique id.
     */
    public int getID() {
        return mID;
    }

    /**
     * @param o other object
     * @return true if equal
     */
    @Override
    public boolean equals(Object o) {
        // Equality is by number only, matching hashCode.
        return o instanceof UID ? getID() == ((UID) o).getID() : false;
    }

    /**
     * Get the hashcode
     *
     * @return hash
     */
    @Override
    public int hashCode() {
        return getID();
    }

    /**
     * @return A represenation of the unique ID in string format.
     */
    @Override
    public String toString() {
        return "{UID:" + mID + "}";
    }
}
