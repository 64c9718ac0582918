package uk.co.zentebex.karyotyper;

/**
 * Reports which kind of frame is at the front.
 */
public interface FrameTest {

    /**
     * The two checks are declared independently; nothing here makes them mutually exclusive.
     */
    public boolean isMetaAtFront() ;

    public boolean isKaryAtFront() ;
}
