/*
 * Stand-in for VisualNumerics.math.MathException (a commercial library that cannot be had):
 * thrown by the DoubleMatrix stand-in when a matrix cannot be inverted.
 */
package VisualNumerics.math;

public class MathException extends Exception {

  private static final long serialVersionUID = 1L;

  public MathException(String message) {
    super(message);
  }
}
