/*
 * Checked exception whose four constructors pass nothing, a message, a cause, or both straight to
 * Exception.
 */
package uk.co.zentebex.image;

public class TiffParseException extends Exception
{
    public TiffParseException()
    {
        super();
    }

    public TiffParseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TiffParseException(String message)
    {
        super(message);
    }

    public TiffParseException(Throwable cause)
    {
        super(cause);
    }
}
