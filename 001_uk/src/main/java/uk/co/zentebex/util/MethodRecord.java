package uk.co.zentebex.util;

/**
 * 
 * Class to store information about calls to methods.
 * 
 *
 */
public abstract class MethodRecord
{

}
