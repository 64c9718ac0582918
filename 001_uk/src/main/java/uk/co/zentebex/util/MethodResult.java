/*
 * Holds the value returned by a method call; it is null unless given to the constructor or
 * setResult.
 */
package uk.co.zentebex.util;

public class MethodResult extends MethodRecord
{
    private Object result = null;

    public MethodResult()
    {
    }

    public MethodResult(Object newResult)
    {
        setResult(newResult);
    }

    public Object getResult()
    {
        return result;
    }

    public void setResult(Object result)
    {
        this.result = result;
    }
}
