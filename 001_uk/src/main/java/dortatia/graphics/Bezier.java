package dortatia.graphics;

import java.awt.geom.Point2D;

/**
 * Lengths of quadratic and cubic Bezier curves by adaptive subdivision: a curve is halved until
 * its control polygon and its chord agree within {@link #FLATNESS}, then its length is estimated
 * from the two (Gravesen's estimate).
 */
public class Bezier
{
  /** Largest difference, in units, between control polygon and chord of a piece not halved. */
  static final double FLATNESS = 1e-4;

  /**
   * @param level the level of subdivision of this piece, 1 for the whole curve
   * @param maxLevel the level past which pieces are no longer halved
   * @return the length of the quadratic curve from (x0,y0) through control point (cx,cy) to (x1,y1)
   */
  public static double computeQuadraticCurveLength(int level, int maxLevel,
      double x0, double y0, double cx, double cy, double x1, double y1) {
    double chord = Point2D.distance(x0, y0, x1, y1);
    double polygon = Point2D.distance(x0, y0, cx, cy) + Point2D.distance(cx, cy, x1, y1);

    if (polygon - chord <= FLATNESS || level >= maxLevel) {
      return (2 * chord + polygon) / 3;
    }

    // de Casteljau at t = 0.5
    double ax = (x0 + cx) / 2, ay = (y0 + cy) / 2;
    double bx = (cx + x1) / 2, by = (cy + y1) / 2;
    double mx = (ax + bx) / 2, my = (ay + by) / 2;

    return computeQuadraticCurveLength(level + 1, maxLevel, x0, y0, ax, ay, mx, my)
        + computeQuadraticCurveLength(level + 1, maxLevel, mx, my, bx, by, x1, y1);
  }

  /**
   * @param level the level of subdivision of this piece, 1 for the whole curve
   * @param maxLevel the level past which pieces are no longer halved
   * @return the length of the cubic curve from (x0,y0) through control points (c1x,c1y) and
   *         (c2x,c2y) to (x1,y1)
   */
  public static double computeCubicCurveLength(int level, int maxLevel,
      double x0, double y0, double c1x, double c1y, double c2x, double c2y, double x1, double y1) {
    double chord = Point2D.distance(x0, y0, x1, y1);
    double polygon = Point2D.distance(x0, y0, c1x, c1y) + Point2D.distance(c1x, c1y, c2x, c2y)
        + Point2D.distance(c2x, c2y, x1, y1);

    if (polygon - chord <= FLATNESS || level >= maxLevel) {
      return (chord + polygon) / 2;
    }

    // de Casteljau at t = 0.5
    double ax = (x0 + c1x) / 2, ay = (y0 + c1y) / 2;
    double bx = (c1x + c2x) / 2, by = (c1y + c2y) / 2;
    double cx = (c2x + x1) / 2, cy = (c2y + y1) / 2;
    double abx = (ax + bx) / 2, aby = (ay + by) / 2;
    double bcx = (bx + cx) / 2, bcy = (by + cy) / 2;
    double mx = (abx + bcx) / 2, my = (aby + bcy) / 2;

    return computeCubicCurveLength(level + 1, maxLevel, x0, y0, ax, ay, abx, aby, mx, my)
        + computeCubicCurveLength(level + 1, maxLevel, mx, my, bcx, bcy, cx, cy, x1, y1);
  }
}
