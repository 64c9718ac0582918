/*
 * Draws a filled star with a black outline that rotates continuously and can be paused by clicking
 * inside it. At construction each instance registers itself with a scheduler shared by all stars,
 * which calls run every 100 ms. run hands the rotation and the repaint to the Swing event thread.
 * A click inside the star flips the running flag that those ticks check.
 */
package dortatia.ui;

import dortatia.graphics.RegularStar2D;
import dortatia.ui.tool.TransformedComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

class ColouredStar extends TransformedComponent implements Runnable
{
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);

    Color color;
    RegularStar2D poly;
    /**
     * Volatile because the event thread writes it on a click while the scheduler threads read it.
     */
    volatile boolean running = true;

    static final int RADIUS = 50;
    static final Dimension DIMENSION = new Dimension(RADIUS * 2, RADIUS * 2);
    static final Border greyLineBorder = new LineBorder(Color.LIGHT_GRAY);

    ColouredStar(Color color, int nPoints)
    {
        this.color = color;
        setBorder(greyLineBorder);
        // The shape is built around (50, 50) with the arguments 50 and 50 / 3, which is 16 in
        // integer division.
        poly = new RegularStar2D(new Point2D.Double(RADIUS, RADIUS), RADIUS, RADIUS / 3, nPoints);
        scheduler.scheduleAtFixedRate(this, 0, 100, TimeUnit.MILLISECONDS);
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e)
            {
                super.mouseClicked(e);
                if (poly.contains(e.getPoint()))
                    running = !running;
            }
        });
    }

    @Override
    public Dimension getUntransformedPreferredSize()
    {
        return DIMENSION;
    }

    @Override
    protected void paintTransformedComponent(Graphics2D g)
    {
        super.paintTransformedComponent(g);
        g.setColor(color);
        g.fill(poly);
        g.setColor(Color.BLACK);
        g.draw(poly);
    }

    @Override
    public void run()
    {

        if (running) {
            /* invoke on GUI thread */
            SwingUtilities.invokeLater(() -> {
                // Each tick adds PI / 120, which is 1.5 degrees; at ten ticks a second a full turn
                // takes 240 ticks, or 24 seconds.
                poly.setStartAngle(poly.getStartAngle() + Math.PI / 120d);
                repaint();
            });

        }
    }
}
