package dortatia.graphics;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * A regular star, equangular polygon.
 */
public class RegularStar2D extends Path2D.Double {
  private static final long serialVersionUID = 7154458680201091448L;
  double outerRadius;
  double innerRadius;
  Point2D.Double centre = new Point2D.Double();
  int numberOfSides;
  double startAngle;

  /**
   * Constructor
   * 
   * @param centre
   *          the centre of the polygon
   * @param outerRadius
   *          the radius of the outer vertices
   * @param innerRadius
   *          the radius of the inner vertices
   * @param numberOfSides
   *          the number of points
   * @param startAngle
   *          rotate starting vertex, counter-clockwise direction is positive (radians)
   */
  public RegularStar2D(Point2D.Double centre, double outerRadius, double innerRadius, int numberOfSides,
      double startAngle) {
    super();
    this.outerRadius = outerRadius;
    this.innerRadius = innerRadius;
    this.centre.setLocation(centre);
    this.numberOfSides = numberOfSides;
    this.startAngle = startAngle;
    rebuild();
  }

  /**
   * (-DPI/2 => zero vertex is North)
   * @param centre
   * @param outerRadius
   * @param innerRadius
   * @param numberOfSides
   */
  public RegularStar2D(Point2D.Double centre, double outerRadius, double innerRadius, int numberOfSides) {
    this(centre, outerRadius, innerRadius, numberOfSides, -Math.PI / 2);
  }

  // .....................................................................................................

  /**
   * rebuild the polygon
   */
  private void rebuild() {
    reset();
    double stepAngle;
    double x, y;
    // Each point adds two vertices, outer then inner, so the path has 2*N vertices.
    for (int n = 0; n < numberOfSides; n++) {
      stepAngle = (2 * Math.PI * n) / numberOfSides + startAngle;
      x = outerRadius * Math.cos(stepAngle) + centre.x;
      y = outerRadius * Math.sin(stepAngle) + centre.y;
      if (n == 0) {
        moveTo(x, y);
      } else {
        lineTo(x, y);
      }

      // Each inner vertex lies half a step, pi/N, past its outer vertex. For N = 5 the outer
      // vertices are 72 degrees apart and each inner one sits 36 degrees past its outer.
      stepAngle += Math.PI / numberOfSides;
      x = innerRadius * Math.cos(stepAngle) + centre.x;
      y = innerRadius * Math.sin(stepAngle) + centre.y;
      // The last inner vertex joins the first outer one through closePath.
      lineTo(x, y);
    }
    // At least one point is needed; with none, closePath has no initial moveTo and Path2D throws.
    closePath();
  }

  // .....................................................................................................

  /**
   * 
   * 
   * @return double
   */
  public double getOuterRadius() {
    return outerRadius;
  }

  /**
   * 
   * 
   * @param outerRadius
   *          double
   */
  public void setOuterRadius(double outerRadius) {
    this.outerRadius = outerRadius;
    rebuild();
  }

  /**
   * 
   * 
   * @return double
   */
  public double getInnerRadius() {
    return innerRadius;
  }

  /**
   * 
   * 
   * @param innerRadius
   *          double
   */
  public void setInnerRadius(double innerRadius) {
    this.innerRadius = innerRadius;
    rebuild();
  }

  /**
   * 
   * 
   * @return Point2D.Double
   */
  public Point2D.Double getCentre() {
    // Returns the live object; changing it does not rebuild the path.
    return centre;
  }

  /**
   * 
   * 
   * @param centre
   *          Point2D.Double
   */
  public void setCentre(Point2D.Double centre) {
    // Keeps the passed object itself, unlike the constructor, which copies it.
    this.centre = centre;
    rebuild();
  }

  /**
   * 
   * 
   * @return int
   */
  public int getNumberOfSides() {
    return numberOfSides;
  }

  /**
   * 
   * 
   * @param numberOfSides
   *          int
   */
  public void setNumberOfSides(int numberOfSides) {
    this.numberOfSides = numberOfSides;
    rebuild();
  }

  /**
   * 
   * 
   * @return double
   */
  public double getStartAngle() {
    return startAngle;
  }

  /**
   * 
   * 
   * @param startAngle
   *          double
   */
  public void setStartAngle(double startAngle) {
    this.startAngle = startAngle;
    rebuild();
  }

  // .....................................................................................................
}
