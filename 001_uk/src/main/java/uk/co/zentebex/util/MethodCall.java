/*
 * Holds one reflective method call: the Method, a class set by the caller, and the argument array.
 * isStatic, isNative, returnType and getMethodName all read from the stored Method, so setMethod
 * must be called first. toString renders the call as name(arg1, arg2).
 */
package uk.co.zentebex.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class MethodCall extends MethodRecord
{
    private Class<?> clazz = null;
    private Method method = null;
    private Object[] args = null;
    private boolean isStatic;

    /**
     * Get the args of the call
     * 
     * @return Object array of the args
     */
    public Object[] getArgs()
    {
        return args;
    }

    public void setClassOfMethod(Class<?> newClass)
    {
        this.clazz = newClass;
    }

    public Class<?> getClassOfMethod()
    {
        return clazz;
    }

    /**
     * Varargs form of setArgs; both keep the given array itself as the arguments.
     */
    public void argsAre(Object... args)
    {
        this.args = args;
    }

    public void setArgs(Object[] args)
    {
        this.args = args;
    }

    public String getMethodName()
    {
        return this.method.getName();
    }

    /**
     * Throws IllegalStateException when no Method has been set, instead of reporting a default.
     */
    public boolean isStatic()
    {
        Method m = getMethod();
        if (m == null)
        {
            throw new IllegalStateException();
        }
        int modifiers = m.getModifiers();
        return Modifier.isStatic(modifiers);
    }

    public boolean isNative()
    {
        Method m = getMethod();
        if (m == null)
        {
            throw new IllegalStateException();
        }
        int modifiers = m.getModifiers();
        return Modifier.isNative(modifiers);
    }

    /**
     * Return the generic return type (or null if there isn't one).
     * 
     * @return generic return type of method
     */
    public Type returnType()
    {
        Method m = getMethod();
        // Unlike isStatic and isNative, this answers null when no Method is set.
        return (m == null) ? null : m.getGenericReturnType();
    }

    public void setMethod(Method m)
    {
        this.method = m;
    }

    public Method getMethod()
    {
        return this.method;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getMethodName());
        buf.append("(");
        // Needs both the method and the args to be set. A null argument prints as "null", and ", "
        // goes only between arguments, so args a and null give "name(a, null)".
        for (int i = 0; i < args.length; i++)
        {
            String valString;
            if (args[i] == null)
            {
                valString = "null";
            }
            else
            {
                valString = args[i].toString();
            }
            buf.append(valString);
            if (i < args.length - 1)
            {
                buf.append(", ");
            }
        }
        buf.append(")");
        return buf.toString();
    }

}
