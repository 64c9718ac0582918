package uk.co.zentebex.util;

/**
 * Bad parsing for the text of a property.
 * 
 *
 */
public class ParsePropertyException extends Exception
{

    /**
     * The string is passed unchanged as the exception message.
     */
    public ParsePropertyException(String string)
    {
        super(string);
    }

}
