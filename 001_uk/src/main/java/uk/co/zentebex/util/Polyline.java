package uk.co.zentebex.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.IllegalPathStateException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.logging.Logger;

/**
 * This class is a very basic polyline, with each segment connected with a
 * straight line.
 * 
 *
 */
public class Polyline
    extends Path2D.Float
{
    private static final String CLASS_NAME = Polyline.class
        .getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public Polyline()
    {
        super();
    }

    /**
     * Create a polyline from a clone
     * 
     * @param poly polyline to clone
     */
    public Polyline(Polyline poly)
    {
        super(poly);
    }

    /**
     * Note: this is an exhaustive calculation.
     * 
     * @return the number of points along the line.
     */
    @Deprecated
    public int numPoints()
    {
        // Walks the whole path on every call and counts every segment, including SEG_CLOSE. A
        // closed triangle (a move, two lines and a close) gives 4. The assert only runs with -ea,
        // and curve segments are counted when it does not run.
        int numPoints = 0;

        PathIterator iter = getPathIterator(null);
        float[] cs = new float[6];
        while (!iter.isDone())
        {
            int segType = iter.currentSegment(cs);
            assert (segType == PathIterator.SEG_MOVETO
                || segType == PathIterator.SEG_LINETO
                || segType == PathIterator.SEG_CLOSE);
            // x is cs[0], y is cs[1]
            numPoints++;
            iter.next();
        }
        return numPoints;
    }

    /* Starts a new path with a move if no point has been added yet */
    @Deprecated
    public void add(int x, int y)
    {
        // Path2D rejects lineTo before any moveTo by throwing IllegalPathStateException. So the
        // first add starts the path, and later adds draw lines.
        try
        {
            lineTo((float) x, (float) y);
        }
        catch (IllegalPathStateException e)
        {
            moveTo((float) x, (float) y);
        }
    }

    @Deprecated
    public void draw(Graphics g, Color colour, boolean close)
    {
        // g must be a Graphics2D. The colour stays set on g after return.
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(colour);
        g2d.draw(outline(close));
    }

    /* Returns this path, or a closed copy of it when close is set */
    private Shape outline(boolean close)
    {
        if (!close || getCurrentPoint() == null)
        {
            return this;
        }
        Path2D.Float p = new Path2D.Float(this);
        p.closePath();
        return p;
    }

    @Deprecated
    public void draw(Graphics g, Color colour, float zoom, boolean close)
    {
        // Scales about the origin, so zoom 2 draws (3,4) at (6,8). This path itself is left
        // unchanged.
        AffineTransform at = AffineTransform.getScaleInstance(zoom, zoom);
        Shape s = at.createTransformedShape(outline(close));
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(colour);
        g2d.draw(s);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        double[] cs = new double[6];
        // One line per segment, using the coordinate count that segment type fills.
        PathIterator iter = this.getPathIterator(null);
        while (!iter.isDone())
        {
            int segType = iter.currentSegment(cs);
            switch (segType)
            {
            case PathIterator.SEG_MOVETO:
                sb.append(String.format("MOVETO %g %g\n", cs[0],
                    cs[1]));
                break;
            case PathIterator.SEG_LINETO:
                sb.append(String.format("LINETO %g %g\n", cs[0],
                    cs[1]));
                break;
            case PathIterator.SEG_QUADTO:
                sb.append(String.format("QUADTO %g %g %g %g\n", cs[0],
                    cs[1], cs[2], cs[3]));
                break;
            case PathIterator.SEG_CUBICTO:
                sb.append(String.format("CUBICTO %g %g %g %g %g %g\n",
                    cs[0], cs[1], cs[2],
                    cs[3], cs[4], cs[5]));
                break;
            case PathIterator.SEG_CLOSE:
                sb.append(String.format("CLOSE\n"));
                break;
            default:
                sb.append(String.format("UNDEF\n"));
                break;
            }
            iter.next();
        }
        return sb.toString();
    }
}
