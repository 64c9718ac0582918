package uk.co.zentebex.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.SyncFailedException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Logger;

import uk.co.zentebex.util.logging.Log;

/**
 * The CallMonitor class provides a simple means of monitoring (and possibly
 * recording)
 * specific method calls. It was intended to facilitate easy logging of method
 * calls (for
 * debugging purposes or recording) within an application codebase.
 */

public class CallMonitor {

  private static final String CLASS_NAME = CallMonitor.class.getName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);
  public static final String monitorLogFile = "JKEMonitorLog.txt";

  /**
   * Shared by every caller; the file and streams are opened once, on the first write.
   */
  private static File monitorFile = null;
  private static FileOutputStream fileOutputStream = null;
  private static FileDescriptor fd = null;
  private static PrintWriter printWriter = null;

  private static CallMonitor instance = null;

  private static XStream xstream = new XStream(new DomDriver());

  /**
   * Singleton accessor
   * 
   * @return the singular instance of CallMonitor for the application
   */
  public static CallMonitor getInstance() {
    if (instance == null)
      instance = new CallMonitor();
    return instance;
  }

  private CallMonitor() {

  }

  private static File getMonitorLogFile() {
    if (monitorFile == null) {
      // Resolved once through Log.getLogFile and kept for the rest of the run.
      monitorFile = Log.getLogFile(monitorLogFile);
    }
    return monitorFile;
  }

  /**
   * @return the writer for the monitor logfile which is used to store method
   *         call logs, or null if it could not be opened
   */
  private PrintWriter getMonitorPrintWriter() {
    if (printWriter == null) {
      try {
        // This constructor does not append, so each run truncates the log and starts empty.
        fileOutputStream = new FileOutputStream(getMonitorLogFile());
        fd = fileOutputStream.getFD();
        // Autoflush is on, so each println is flushed to the stream.
        printWriter = new PrintWriter(fileOutputStream, true);
      } catch (FileNotFoundException fnfe) {
        logger.warning(fnfe.getMessage());
        fnfe.printStackTrace();
      } catch (IOException ioe) {
        logger.warning(ioe.getMessage());
        ioe.printStackTrace();
      }
    }
    return printWriter;
  }

  /**
   * Allows monitoring of a method call in a specified Class. This method will
   * attempt to locate the supplied method name in the supplied class, so it
   * doesn't need to be passed a Method instance.
   * 
   * @param clazz      the Class to search
   * @param methodName the method name to search for
   * @param args       the method arguments
   */
  public void monitor(Class<?> clazz, String methodName, Object... args) {

    /*
     * If the same method name is overloaded for a class, then we should attempt to
     * disambiguate
     * them based on the method arguments.
     */
    Method[] methods = getNamedMethods(clazz, methodName);
    Method method = null;

    // getDeclaredMethods excludes inherited methods, so a method declared only in a superclass is
    // reported as missing here.
    if (methods.length == 0) {
      throw new IllegalArgumentException("No method " + methodName + " found in " + clazz.getName());
    } else if (methods.length == 1) {
      method = methods[0];
    } else {
      /*
       * If there are multiple methods with the name <code>methodName</code> then
       * find those with the same number of parameters as supplied and compare the
       * type of each parameter in order to disambiguate them.
       * 
       */
      int numargs = args.length;
      // The count is the length of the varargs array, so a target that takes one array parameter
      // needs its array wrapped in another array.
      methods = getMethodsWithNParameters(methods, numargs);
      if (methods.length == 1) {
        method = methods[0];
      } else if (methods.length == 0) {
        throw new IllegalArgumentException(
            "No method " + methodName + " with " + numargs + " parameters found in " + clazz.getName());
      } else {

        // Matching uses runtime argument types, so overloads that differ only in reference types
        // reached by the same object stay ambiguous.
        methods = getMethodsWithMatchingParameters(methods, args);

        if (methods.length == 1)
          method = methods[0];
        else if (methods.length == 0)
          throw new IllegalArgumentException("No method " + methodName + " matches parameter list");
        else
          throw new IllegalStateException(
              "Ambiguous method " + methodName + " with supplied parameters in class " + clazz.getName());
      }

    }

    if (method != null) {
      monitor(clazz, method, args);
    } else {
      logger.severe("++++MONITOR Method " + methodName + " not found!");
    }

  }

  /**
   * Obtain a list of declared methods with the name <code>methodName</code> in
   * class <code>clazz</code>. This method is only called when attempting to write
   * a 'generic' method monitor entry. The list of Methods is used to disambiguate
   * any overloaded methods so that the correct method gets logged.
   * 
   * @param clazz      the class to search
   * @param methodName the method name to search for
   * @return all Methods in <code>clazz</code> which have the name
   *         <code>methodName</code>
   */
  private Method[] getNamedMethods(Class<?> clazz, String methodName) {
    ArrayList<Method> filtered = new ArrayList<Method>();
    Method[] methods = clazz.getDeclaredMethods();
    for (Method m : methods) {
      if (methodName.equals(m.getName())) {
        filtered.add(m);
      }
    }
    return filtered.toArray(new Method[0]);

  }

  /**
   * Filter a <code>Method</code> array to those taking exactly <code>n</code>
   * parameters.
   * 
   * @param methods the array of Method instances to filter.
   * @param n       the number to filter by.
   * @return the Methods which take <code>n</code> parameters
   */
  private Method[] getMethodsWithNParameters(Method[] methods, int n) {
    ArrayList<Method> filtered = new ArrayList<Method>();
    for (Method m : methods) {
      if (n == m.getParameterTypes().length) {
        filtered.add(m);
      }
    }
    return filtered.toArray(new Method[0]);

  }

  /**
   * From a Method array, find those which will accept the supplied parameters.
   * 
   * @param methods the array of methods from which only those which can accept the
   *                specified parameters will be returned
   * @param args    the actual parameters which will be passed. These are inspected
   *                in order to disambiguate any overloaded methods.
   * @return an array of Methods which can accept the parameters in
   *         <code>args</code>
   */
  private Method[] getMethodsWithMatchingParameters(Method[] methods, Object[] args) {
    ArrayList<Method> filtered = new ArrayList<Method>();
    for (Method m : methods) {
      Class<?>[] types = m.getParameterTypes();
      if (args.length == types.length) {
        boolean matches = true;
        for (int i = 0; i < args.length; i++) {
          Class<?> argClass = args[i] == null ? null : args[i].getClass();
          // A boxed argument matches a primitive parameter only through its exact wrapper: an
          // Integer matches int but not long, so there is no widening.
          boolean assignablePrimitive = (argClass != null && types[i].isPrimitive() && objectWrapperFor(types[i], argClass));
          // A null argument can be passed to any non-primitive parameter
          boolean currentMatch = assignablePrimitive || types[i].isInstance(args[i])
              || (argClass == null && !types[i].isPrimitive());
          matches = matches && currentMatch;
        }
        if (matches)
          filtered.add(m);
      }
    }
    return filtered.toArray(new Method[0]);
  }

  /**
   * Indicates whether or not the primitive type maybePrimitive is equivalent to
   * clazz. E.g. 'boolean.class'.isPrimitive() return true, but 'boolean.class' is
   * not the same as java.lang.Boolean.class. This method returns true if the
   * primitive is the 'corresponding' object representation of clazz. e,g
   * 'boolean.class' is the matching primitive for java.lang.Boolean.class.
   * 
   * @param maybePrimitive the primitive to check.
   * @param clazz          the class to check.
   * @return true if maybePrimitive is the 'corresponding' object representation of
   *         clazz
   */
  private boolean objectWrapperFor(Class<?> maybePrimitive, Class<?> clazz) {
    return maybePrimitive.equals(clazz) || (maybePrimitive == boolean.class && clazz.equals(Boolean.class)) ||
        (maybePrimitive == byte.class && clazz.equals(Byte.class)) ||
        (maybePrimitive == char.class && clazz.equals(Character.class)) ||
        (maybePrimitive == short.class && clazz.equals(Short.class)) ||
        (maybePrimitive == int.class && clazz.equals(Integer.class)) ||
        (maybePrimitive == float.class && clazz.equals(Float.class)) ||
        (maybePrimitive == double.class && clazz.equals(Double.class)) ||
        (maybePrimitive == long.class && clazz.equals(Long.class));

  }

  /**
   * Specify a particular <code>Method</code> which should be monitored, along
   * with any arguments to the method call.
   * 
   * @param clazz  the class to which method belongs
   * @param method the method which is to be monitored
   * @param args   the method arguments
   */
  public void monitor(Class<?> clazz, Method method, Object... args) {
    MethodCall methodCall = new MethodCall();
    methodCall.setClassOfMethod(clazz);
    methodCall.setMethod(method);
    methodCall.setArgs(args);
    // Serializing before opening the writer means an XStream failure leaves the file untouched.
    String xml = xstream.toXML(methodCall);

    PrintWriter writer = getMonitorPrintWriter();

    if (writer != null) {
      // The PrintWriter, the stream and the file descriptor are flushed in that order, and fd.sync
      // forces the entry to the device so it survives an abrupt exit.
      writer.println(xml);
      writer.flush();
      try {
        fileOutputStream.flush();
        fd.sync();
      } catch (SyncFailedException sfe) {
        logger.warning(sfe.getMessage());
      } catch (IOException ioe) {
        logger.warning(ioe.getMessage());
      }
    } else {
      // Reached when the log file could not be opened.
      throw new IllegalStateException();

    }

  }

  /**
   * Log a method return value, wrapped in a MethodResult and serialized using
   * XStream.
   * 
   * @param retVal the method return value
   */
  public void monitorReturn(Object retVal) {
    // Entries are plain XML blocks in call order, so a result only pairs with a call by its
    // position after that call's entry.
    MethodResult result = new MethodResult(retVal);
    PrintWriter writer = getMonitorPrintWriter();
    String xml = xstream.toXML(result);
    if (writer != null) {
      writer.println(xml);
      writer.flush();
      try {
        fileOutputStream.flush();
        fd.sync();
      } catch (SyncFailedException sfe) {
        logger.warning(sfe.getMessage());
      } catch (IOException ioe) {
        logger.warning(ioe.getMessage());
      }
    } else {
      throw new IllegalStateException();

    }
  }

}
