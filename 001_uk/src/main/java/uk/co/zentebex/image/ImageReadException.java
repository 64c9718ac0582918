package uk.co.zentebex.image;

/**
 * Thrown when an image file cannot be read. Checked, so callers must catch or declare it.
 */
public class ImageReadException extends Exception
{
    public ImageReadException(String message)
    {
        super(message);
    }
}
