/*
 * Stand-in for VisualNumerics.math.DoubleMatrix (a commercial library that cannot be had).
 * Only the members that uk.co.zentebex.classifier.JKEMVGClassifier calls: the inverse and the
 * determinant of a square matrix, by Gaussian elimination with partial pivoting, and the product
 * of a matrix and a vector.
 */
package VisualNumerics.math;

public class DoubleMatrix {

  private static final double SINGULAR = 1e-300;

  private DoubleMatrix() {
  }

  /** The inverse of the square matrix a; a is left unchanged. */
  public static double[][] inverse(double[][] a) throws MathException {
    int n = a.length;
    double[][] m = new double[n][];
    double[][] inv = new double[n][n];
    for (int i = 0; i < n; i++) {
      m[i] = a[i].clone();
      inv[i][i] = 1.0;
    }
    for (int col = 0; col < n; col++) {
      int pivot = pivotRow(m, col);
      if (Math.abs(m[pivot][col]) < SINGULAR) {
        throw new MathException("matrix is singular");
      }
      swap(m, col, pivot);
      swap(inv, col, pivot);
      double p = m[col][col];
      for (int j = 0; j < n; j++) {
        m[col][j] /= p;
        inv[col][j] /= p;
      }
      for (int row = 0; row < n; row++) {
        double f = m[row][col];
        if (row != col && f != 0.0) {
          for (int j = 0; j < n; j++) {
            m[row][j] -= f * m[col][j];
            inv[row][j] -= f * inv[col][j];
          }
        }
      }
    }
    return inv;
  }

  /** The determinant of the square matrix a; a is left unchanged. */
  public static double determinant(double[][] a) throws MathException {
    int n = a.length;
    double[][] m = new double[n][];
    for (int i = 0; i < n; i++) {
      m[i] = a[i].clone();
    }
    double det = 1.0;
    for (int col = 0; col < n; col++) {
      int pivot = pivotRow(m, col);
      if (m[pivot][col] == 0.0) {
        return 0.0;
      }
      if (pivot != col) {
        swap(m, col, pivot);
        det = -det;
      }
      det *= m[col][col];
      for (int row = col + 1; row < n; row++) {
        double f = m[row][col] / m[col][col];
        for (int j = col; j < n; j++) {
          m[row][j] -= f * m[col][j];
        }
      }
    }
    return det;
  }

  /** The product a x. */
  public static double[] multiply(double[][] a, double[] x) {
    double[] r = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      double s = 0.0;
      for (int j = 0; j < x.length; j++) {
        s += a[i][j] * x[j];
      }
      r[i] = s;
    }
    return r;
  }

  private static int pivotRow(double[][] m, int col) {
    int best = col;
    for (int row = col + 1; row < m.length; row++) {
      if (Math.abs(m[row][col]) > Math.abs(m[best][col])) {
        best = row;
      }
    }
    return best;
  }

  private static void swap(double[][] m, int i, int j) {
    double[] t = m[i];
    m[i] = m[j];
    m[j] = t;
  }
}
