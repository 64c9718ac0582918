/*
 * A small panel that holds its colour as its foreground and, when enabled, paints it as a filled
 * rectangle inside the insets. Clicking opens a modal colour chooser, titled from the resource
 * bundle and seeded with the current colour. A chosen colour becomes the new foreground and is
 * passed to the observer as the update argument, with a null Observable. setColour changes the
 * colour without notifying the observer.
 */
package uk.co.zentebex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

/**
 * Display a colour swatch that when clicked, brings up the Colour Chooser dialog.
 */
@SuppressWarnings("serial")
public class ColourSwatch extends JPanel {
    public ColourSwatch(final Color initialColour, final ResourceBundle resBundle, final Observer obs) {
        // Determine the default size
        setPreferredSize(new Dimension(25, 25));
        setMaximumSize(new Dimension(45, 40));
        setForeground(initialColour);
        // Set up event handler
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Color newColour = JColorChooser.showDialog(ColourSwatch.this, resBundle.getString("ip.plane.colourchooser.title"), getForeground());
                // showDialog returns null when the user cancels, so the colour stays the same and
                // the observer is not called.
                if (newColour != null) {
                    setForeground(newColour);
                    // Notify anyone who is interested by means of the observer interface
                    if (obs != null) {
                        obs.update(null, newColour);
                    }
                }
            }
        });
    }

    public void setColour(Color newColour) {
        // Only changes the stored colour; the observer hears only about clicks that pick a colour.
        setForeground(newColour);
    }

    @Override
    public void paintComponent(Graphics g) {
        Insets inset = getInsets();
        if (isEnabled()) {
            g.setColor(getForeground());
            // The extra 1 taken off the width and height leaves the last pixel column and row
            // unfilled.
            g.fillRect(inset.left, inset.top, getWidth() - inset.left - inset.right - 1, getHeight() - inset.top - inset.bottom - 1);
        }
    }
}
