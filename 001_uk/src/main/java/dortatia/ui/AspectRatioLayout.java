/*
 * Lays out a single child at the largest size with a fixed width-to-height ratio that fits inside
 * the parent's insets, centred on both axes. layoutContainer remembers the container it last laid
 * out, so setRatio can invalidate and validate that container again. The minimum and preferred
 * sizes are both the child's minimum size plus the insets. With zero or several children,
 * layoutContainer moves nothing and the size methods report a 10 by 10 default.
 */
package dortatia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** Class AspectRatioLayout constrains remaining size */
public class AspectRatioLayout implements LayoutManager
{
    private static final String CLASS_NAME = "dortatia.ui.AspectRatioLayout";
    final static Logger LOGGER = Logger.getLogger(CLASS_NAME);
    /**
     * Width divided by height. The constructor and setRatio assert it is above 0.01, a check that
     * runs only when assertions are enabled.
     */
    private double ratio = 1;
    /**
     * Set by layoutContainer; until the first layout, setRatio only stores the new value.
     */
    private Component parent = null;

    public AspectRatioLayout(double ratio)
    {
        assert ratio > 0.01;
        this.ratio = ratio;
    }

    public double getRatio()
    {
        return ratio;
    }

    public void setRatio(double ratio)
    {
        assert ratio > 0.01;
        this.ratio = ratio;
        if (parent != null) {
            parent.invalidate();
            parent.validate();
        }
    }

    public void addLayoutComponent(String name, Component comp)
    {
        LOGGER.entering(CLASS_NAME, "addLayoutComponent");
    }

    public void removeLayoutComponent(Component comp)
    {
        LOGGER.entering(CLASS_NAME, "removeLayoutComponent");
    }

    /**
     * This method is the main driver of the layout. It is this function which
     * is responsible for calculating the positions of each component.
     */
    public void layoutContainer(Container parent)
    {
        LOGGER.entering(CLASS_NAME, "layoutContainer");
        this.parent = parent;

        if (parent.getComponentCount() == 1) {
            /* Determine ideal base dimensions */
            final Insets insets = parent.getInsets();
            final int maxWidth = parent.getWidth() - (insets.left + insets.right);
            final int maxHeight = parent.getHeight() - (insets.top + insets.bottom);
            LOGGER.fine("maxWidth=" + maxWidth + " maxHeight=" + maxHeight);

            // Fits to the height unless that overflows the width: with a 400 by 300 area and a
            // ratio of 2, 300 * 2 = 600 exceeds 400, so w = 400 and h = 200.
            final double w = Math.min(maxHeight * ratio, maxWidth);
            final double h = w / ratio;
            LOGGER.fine("ratio=" + ratio + " w=" + w + " h=" + h);

            /* Determine position and size of the component */
            final Component c = parent.getComponent(0);
            final Rectangle bounds = new Rectangle();
            // The casts truncate, so the child can come out up to a pixel smaller than the exact
            // ratio.
            bounds.width = (int) w;
            bounds.height = (int) h;
            // The leftover space is split evenly; in the example above x = 0 and y = (300 - 200) /
            // 2 = 50, each plus its inset.
            bounds.x = insets.left + (maxWidth - bounds.width) / 2;
            bounds.y = insets.top + (maxHeight - bounds.height) / 2;
            c.setBounds(bounds);
            LOGGER.fine("layoutContainer set componenet bounds to  " + bounds);
        }
    }

    final Dimension defaultDimension = new Dimension(10, 10);

    public Dimension minimumLayoutSize(Container parent)
    {
        LOGGER.entering(CLASS_NAME, "minimumLayoutSize");
        if (parent.getComponentCount() != 1) {
            // The same Dimension instance is returned on every such call.
            return defaultDimension;
        } else {
            Component c = parent.getComponent(0);
            Insets i = parent.getInsets();
            Dimension min = new Dimension(c.getMinimumSize());
            min.width += i.left + i.right;
            min.height += i.top + i.bottom;
            LOGGER.fine("minimumLayoutSize => " + min);
            return min;
        }
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        LOGGER.entering(CLASS_NAME, "preferredLayoutSize");
        // Preferred size equals minimum size, so a packed frame starts at the child's minimum size
        // plus the insets.
        return minimumLayoutSize(parent);
    }

    /* simple test driver */
    public static void main(String[] args)
    {
        final javax.swing.JFrame frame = new javax.swing.JFrame();
        final JPanel holderPane = new JPanel(new AspectRatioLayout(0.6211180090904236));
        final JButton button = new JButton("button");
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                final LayoutManager layout = holderPane.getLayout();
                if (layout instanceof AspectRatioLayout) {
                    AspectRatioLayout arlayout = (AspectRatioLayout) layout;
                    // Each click swaps the ratio for its reciprocal, so 0.5 becomes 2, flipping
                    // the button between a tall shape and a wide one.
                    arlayout.setRatio(1d / arlayout.getRatio());
                }
            }

        });
        holderPane.add(button);
        frame.add(holderPane);
        frame.pack();
        frame.setVisible(true);
    }
}
