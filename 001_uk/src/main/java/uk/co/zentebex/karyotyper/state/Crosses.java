package uk.co.zentebex.karyotyper.state;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

/**
 *  Crosses encapsulates all of the abstract data and drawing of crosses in the 
 *  MetaView document.
 *  
*/

public class Crosses {
	
	/**
	 * Squared distances, so addPoint rejects a point within 4 pixels of a cross and removePoint
	 * reaches up to 10 pixels. Example: (3,0) against a cross at (0,0) gives 9, which is at most
	 * 16, so it is rejected.
	 */
	private static final float kNearestPermittedDistanceSq= 4.0f*4.0f;
	private static final float kNearDistanceSq= 10.0f*10.0f;
	private static int CROSS_HALF_WIDTH= 7;
	private static BasicStroke thickStroke= new BasicStroke(3.0f);
	private static BasicStroke thinStroke= new BasicStroke(1.0f);
	
	private List<Cross> mCrosses;
	
	/**
	 * Works in double so squaring large int coordinate differences cannot overflow.
	 */
	private static double distanceSq(Point p1, Point p2) {
		double x = (double)p1.x - (double)p2.x;
		double y = (double)p1.y - (double)p2.y;
		return x*x+y*y;
	}
	
	/**
	 * Private class for Cross
	 */
	private static class Cross { 
		
		private Point mPt;
		
		Cross(Point p) {
			mPt = p;
		}
				
		/**
		 * Inclusive: a point exactly on the threshold counts as within.
		 */
		boolean isWithin(Cross cross, float distSq) {
			return distanceSq(mPt, cross.mPt) <= distSq;
		}
		
		Point getPoint() {
			return mPt;
		}
		
		/**
		 * The wide grey stroke is drawn first and the thin red one on top, giving a red cross with
		 * a grey outline. Each arm spans from -7 to +7 pixels, 15 in all. Leaves g set to red with
		 * the thin stroke.
		 */
		void paint(Graphics2D g) {
			
			g.setColor(Color.GRAY);
			g.setStroke(thickStroke);
			g.drawLine(mPt.x-CROSS_HALF_WIDTH, mPt.y, mPt.x+CROSS_HALF_WIDTH, mPt.y);
			g.drawLine(mPt.x, mPt.y-CROSS_HALF_WIDTH, mPt.x, mPt.y+CROSS_HALF_WIDTH);
			g.setColor(Color.RED);
			g.setStroke(thinStroke);
			g.drawLine(mPt.x-CROSS_HALF_WIDTH, mPt.y, mPt.x+CROSS_HALF_WIDTH, mPt.y);
			g.drawLine(mPt.x, mPt.y-CROSS_HALF_WIDTH, mPt.x, mPt.y+CROSS_HALF_WIDTH);			
		}
	}

	/**
	 * Construct an empty Crosses object
	 */
	public Crosses() {
		mCrosses = new ArrayList<Cross>();
	}
	
	/**
	 * Copy constructor
	 */
	public Crosses(Crosses c) {
		// A new list, so adding or removing here does not affect c. The Cross objects themselves
		// are shared.
		mCrosses = new ArrayList<Cross>();
		mCrosses.addAll(c.mCrosses);
	}

	/**
	 *  Private method to find whether a point is near a cross
	 */
	private boolean isPointNear(Point p, float radiusSq) {		
		if (mCrosses.size() > 0) {			
			Cross testCross= new Cross(p);
			for (Cross c : mCrosses) {
				if (testCross.isWithin(c, radiusSq))
					return true;
			}
		}
		return false;
	}
	
	/**
	 *  Returns the index of the cross that either contains the point or is nearest the 
	 *  point with a radius threshold. The index returned is negative if p is not near.
	 */
	private int findNearestPoint(Point p, float radiusSq) {		
		if (mCrosses.size() > 0) {
			
			Cross c = mCrosses.get(0);
			Point p2 = c.getPoint();
			double minDist= distanceSq(p, p2);
			int nearestIndex= 0;
			// Strict less-than, so on a tie the earliest cross in the list wins.
			for (int i= 1; i < mCrosses.size(); i++) {
				c = mCrosses.get(i);							
				double dist= distanceSq(p, c.getPoint());
				if (dist < minDist) {
					minDist = dist;
					nearestIndex = i;
				}
			}
			return minDist <= radiusSq ? nearestIndex : -1;
		}
		return -1;
	}
	
	/**
	 *  Add the given point as a cross unless it lies too close to an existing cross.
	 */
	public void addPoint(Point p) {
		// Only new points are checked. Points loaded from XML are not filtered by this spacing.
		if (!isPointNear(p, kNearestPermittedDistanceSq))
			mCrosses.add(new Cross(p));
	}

	/**
	 *  Remove the cross nearest the given point. Uses a threshold radius.
	 */
	public void removePoint(Point p) {	
		if (mCrosses.size() > 0) {
			int nearestIndex= findNearestPoint(p, kNearDistanceSq);
			if ( nearestIndex >= 0 )
				mCrosses.remove(nearestIndex);
		}
	}
	
	/**
	 *  The number of crosses
	 */
	public int numPoints() {
		return mCrosses.size();
	}

	/**
	 *  Paint the crosses onto the graphics object
	 */
	public void paint(Graphics2D g) {
		mCrosses.forEach(c -> c.paint(g));
	}
	
	/**
	 *  Form a JDOM representation of the crosses for the document
	 */
	public Element getDOMElement() {
		
		Element crossesEl= new Element("crosses");		
		for (Cross c : mCrosses ) {
			Point p= c.getPoint();
			Element crossEl= new Element("cross");
			crossEl.setAttribute("x", String.valueOf(p.x));
			crossEl.setAttribute("y", String.valueOf(p.y));
			
			crossesEl.addContent(crossEl);
		}	
		return crossesEl;
	}
	
	/**
	 *  Construct crosses from JDOM element found in the document.
	 */
	public Crosses(Element el) throws DataConversionException {
		mCrosses= new ArrayList<Cross>();
		
		// A cross missing either attribute is skipped silently. A non-integer value throws and
		// abandons the whole load.
		List<?> objElements= el.getChildren("cross");
		for (Object o : objElements) {
			Element crossEl= (Element)o;
			
			Attribute ax= crossEl.getAttribute("x");
			Attribute ay= crossEl.getAttribute("y");
			
			if (ax != null && ay != null) { 
				Point p= new Point(ax.getIntValue(), ay.getIntValue());
				mCrosses.add(new Cross(p));
			}
		}
	}
}
