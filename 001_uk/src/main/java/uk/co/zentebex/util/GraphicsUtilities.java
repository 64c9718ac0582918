package uk.co.zentebex.util;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GraphicsUtilities {
	private static final String CLASS_NAME = GraphicsUtilities.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	public static Shape constructRectangle(Point p1, Point p2, float width) {
		Point from, to;
		// Ordering the points by y keeps yDiff at zero or above.
		if (p1.y <= p2.y) {
			from = p1; to = p2;
		} else {
			from = p2; to = p1;
		}
		
		int yDiff = to.y - from.y;
		int xDiff = to.x - from.x;
		
		// Width from the line both 'sides' of the rectangle
		float offset = width / 2;
		double offsetSquared = offset * offset;
		
		// For a horizontal line the rectangle spans from.x to to.x and is width tall, centred on
		// the line.
		if (yDiff == 0) {
			/* 
			 * XXX:
			 * Case where the Y coordinates of both points are identical. In this 
			 * case we can't compute the gradient. So, we create a simple 
			 * rectangle at the point of the lower Y coordinate, of height 
			 * <code>width</code>.
			 */
			GeneralPath gp = new GeneralPath();
			gp.moveTo(from.x, from.y  - offset);
			gp.lineTo(to.x, from.y - offset);
			gp.lineTo(to.x, from.y + offset);
			gp.lineTo(from.x, from.y + offset);
			gp.closePath();
			return gp;
		} else {
			/*
			 * Offset each end of the line from <code>from</code> to <code>to</code>
			 * by <code>width/2</code> in both directions along the perpendicular,
			 * whose gradient is -xDiff/yDiff. The x and y components of that
			 * offset are derived from the perpendicular gradient.
			 */
			double perpendicularGradient = ((double)(-xDiff)/yDiff);
			double gradientSquared = perpendicularGradient * perpendicularGradient; 
			double xOffset = Math.sqrt(offsetSquared / (1 + gradientSquared));
			double yOffset = Math.sqrt((offsetSquared * gradientSquared) / (1+gradientSquared));
			
			GeneralPath gp = new GeneralPath();
			// The square roots lose the sign, so the gradient's sign decides whether the x and y
			// offsets move in opposite or in the same directions.
			if (perpendicularGradient < 0) {
				gp.moveTo((float)(from.x - xOffset), (float)(from.y + yOffset));
				gp.lineTo((float)(to.x - xOffset), (float)(to.y + yOffset));
				gp.lineTo((float)(to.x + xOffset), (float)(to.y - yOffset));
				gp.lineTo((float)(from.x + xOffset), (float)(from.y - yOffset));
			} else {
				gp.moveTo((float)(from.x - xOffset), (float)(from.y - yOffset));
				gp.lineTo((float)(to.x - xOffset), (float)(to.y - yOffset));
				gp.lineTo((float)(to.x + xOffset), (float)(to.y + yOffset));
				gp.lineTo((float)(from.x + xOffset), (float)(from.y + yOffset));
			}
		
			gp.closePath();
		
			return gp;

		}

	}
	
	/**
	 * Obtain a polyline from an area. In the case of a combined or disjoint area, 
	 * which results in several subpaths, the subpath with the most points is 
	 * returned.
	 *  
	 * @param area the area from which a Polyline instance is created 
	 * @param flatness the flatness to use
	 * @return an instance of Polyline
	 */
	public static Polyline polyFromArea(Area area, double flatness) {
		
		PathIterator pathIter = area.getPathIterator(null, flatness);
		logger.fine("Area is Singular = " + area.isSingular());
		
		return polyFromPath(pathIter);		
	}
	
	public static Polyline polyFromPath(PathIterator pathIter) {
		
		Polyline longestPolyline = new Polyline();
		Polyline polyline = new Polyline();

		int numSegs = 0;
		int numSpurious = 0;
		int numPolys = 0;
		
		while (!pathIter.isDone()) {
			float[] coords = new float[6];
			int segtype = pathIter.currentSegment(coords);
			// Only the first coordinate pair is used. Quadratic and cubic segments fall to the
			// default case and are dropped, so curved paths should be flattened first, as
			// polyFromArea does.
			int x = Math.round(coords[0]);
			int y = Math.round(coords[1]);
			
			switch (segtype) {
			case PathIterator.SEG_MOVETO:
				logger.fine("SEG_MOVETO : " + x + ", " + y);
				// A moveto is expected only at the start or after a close has reset the count.
				assert (numSegs == 0);
				polyline.reset();
				polyline.add(x,y);
				break;

			case PathIterator.SEG_LINETO:
				numSegs++;
				polyline.add(x, y);
				break;

			case PathIterator.SEG_CLOSE:
				// Join polygon back to start point.
				polyline.closePath();
				// A close with no line segments is ignored.
				if (numSegs > 0) {
					if (isSpuriousSmallPoly(polyline) == false) { 
						// Must be a genuine polyline
						logger.fine("SEG_CLOSE : with " + numSegs + " segments");
						numPolys++;
						
						if (longestPolyline == null) { 
							longestPolyline = polyline;
						} else if (polyline.numPoints() > longestPolyline.numPoints()) {
							longestPolyline = polyline;
						}
						polyline = new Polyline();
					} else {
						// A spurious polyline is not kept; the next moveto resets it and reuses
						// it.
						numSpurious++;
					}
				}

				numSegs = 0;
				break;
			default:
				logger.fine("PathIterator path segment type "+segtype+" not handled!");
			}
			pathIter.next();
		}
		// Picks up a final subpath that ended without a close.
		if (polyline.numPoints() > longestPolyline.numPoints()) {
			longestPolyline = polyline;
		}
		logger.log(Level.FINE, "{0} polys found; {1} spurious small polygons", new Object[] {numPolys, numSpurious});
		Polyline longest = longestPolyline == null ? polyline : longestPolyline;
		logger.log(Level.FINE, "Longest polygon has {0} points", longest.numPoints());
		return longest;

	}
	
	/**
	 * Creation of a polygon area can occasionally produce tiny subpaths with only
	 * a few points and a bounding rectangle less than 2 pixels wide or high.
	 * These are treated as spurious.
	 */
	private static boolean isSpuriousSmallPoly(Polyline poly) {
		// A subpath is spurious only if it has fewer than 5 points and is also under 2 pixels wide
		// or high.
		if (poly.numPoints() < 5) {
			Rectangle bounds = poly.getBounds();
			if (bounds.width < 2 || bounds.height < 2) { 
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * Shared across all calls; only the segment type is read, never the coordinates.
	 */
	static float[] scratch = new float[6];
	public static boolean isPathClosed(Path2D p) {
		PathIterator iter = p.getPathIterator(null);
		
		while (!iter.isDone()) {
			if (iter.currentSegment(scratch) == PathIterator.SEG_CLOSE) {
				return true;
			}
			iter.next();
		}
		return false;
	}
}
