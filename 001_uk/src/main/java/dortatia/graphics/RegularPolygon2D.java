package dortatia.graphics;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * A regular, equangular polygon.
 */
public class RegularPolygon2D extends Path2D.Double {
  private static final long serialVersionUID = -934063309850607473L;
  double radius;
  Point2D.Double centre = new Point2D.Double();
  int numberOfSides;
  double startAngle;

  /**
   * Constructor
   * 
   * @param centre
   *          the centre of the polygon
   * @param radius
   *          the radius of the polygon
   * @param numberOfSides
   *          the number of sides
   * @param startAngle
   *          rotate starting vertex, counter-clockwise direction is positive (radians)
   */
  public RegularPolygon2D(Point2D.Double centre, double radius, int numberOfSides, double startAngle) {
    super();
    this.radius = radius;
    // Copies the given point, so later edits to the caller's object do not move this polygon.
    // setCentre keeps the passed object itself instead.
    this.centre.setLocation(centre);
    this.numberOfSides = numberOfSides;
    this.startAngle = startAngle;
    rebuild();
  }

  /**
   * Constructor (-DPI/2 => zero vertex is North)
   * @param centre
   * @param radius
   * @param numberOfSides
   */
  public RegularPolygon2D(Point2D.Double centre, double radius, int numberOfSides) {
    this(centre, radius, numberOfSides, -Math.PI / 2);
  }

  // .....................................................................................................

  /**
   * rebuild the polygon
   */
  private void rebuild() {
    // Every setter calls this; reset drops the old vertices so the path holds exactly one closed
    // outline.
    reset();
    double stepAngle;
    double x, y;
    for (int n = 0; n < numberOfSides; n++) {
      // Vertex n sits at startAngle + 2*pi*n/N. With the default -pi/2 and N = 4, and y increasing
      // downwards, the vertices go top, right, bottom, left.
      stepAngle = (2 * Math.PI * n) / numberOfSides + startAngle;
      x = radius * Math.cos(stepAngle) + centre.x;
      y = radius * Math.sin(stepAngle) + centre.y;
      if (n == 0) {
        moveTo(x, y);
      } else {
        lineTo(x, y);
      }
    }
    // At least one side is needed; with none, closePath has no initial moveTo and Path2D throws.
    closePath();
  }

  // .....................................................................................................

  /**
   * 
   * 
   * @return double
   */
  public double getRadius() {
    return radius;
  }

  /**
   * 
   * 
   * @param radius
   *          double
   */
  public void setRadius(double radius) {
    this.radius = radius;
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
    this.centre = centre;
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
