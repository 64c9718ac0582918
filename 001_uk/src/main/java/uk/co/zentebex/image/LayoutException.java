package uk.co.zentebex.image;

/**
 * An exception when working with image layouts
 *
 */
@SuppressWarnings("serial")
public class LayoutException
    extends Exception
{
    /**
     *
     * @param s String message
     */
    public
    LayoutException (String s)
    {
        // It carries only a message, with no cause attached.
        super (s);
    }
}
