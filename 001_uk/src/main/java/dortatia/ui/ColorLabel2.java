/*
 * Shows an ARGB colour as an editable #AARRGGBB hex field beside a swatch icon and keeps the two
 * in step. Typing a valid hex value recolours the swatch through a document listener. Clicking the
 * swatch opens a colour chooser, and its choice is written back to both the swatch and the field.
 * The swatch colour is stored as the label's background, which the icon reads when it paints.
 */
package dortatia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

class ColorLabel2 extends JPanel
{
    static final int ICON_SIZE = 20;
    static final int ICON_INSET = 2;

    JFormattedTextField textField;
    JLabel label;

    static String formatColor(Color col)
    {
        /* Format color as #AARRGGBB hex string */
        return String.format("#%02X%02X%02X%02X", col.getAlpha(), col.getRed(), col.getGreen(), col.getBlue());
    }

    ColorLabel2(Color col)
    {
        try {
            // The quoted # is a literal and each H takes one hex digit; unfilled positions show F,
            // and 9 columns fit the # plus eight digits.
            MaskFormatter hexadecimalFormatter = new MaskFormatter("'#HHHHHHHH");
            hexadecimalFormatter.setPlaceholderCharacter('F');
            /* field for hex entry */
            textField = new JFormattedTextField(hexadecimalFormatter);
            textField.setColumns(9);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // The text is set before the listener is attached, so this call does not reach label,
        // which is still null at this point.
        textField.setText(formatColor(col));
        textField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                /* Update the color when the field input changes, silently changing nothing if not a valid hex color # */
                try {
                    // Long.decode reads the #-prefixed text as hex and intValue keeps the low 32
                    // bits, so #80FF0000 becomes alpha 0x80 with full red. Text that fails to
                    // decode leaves the colour as it was.
                    final int argb = Long.decode(textField.getText().trim()).intValue();
                    label.setBackground(new Color(argb, true));
                } catch (NumberFormatException e1) {
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        /* custom label icon */
        Icon icon = new Icon() {
            Polygon polygon = null;
            Rectangle rectangle = null;

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                /* persistent polygon and rectangle */
                if (polygon == null) {
                    polygon = new Polygon();
                    polygon.addPoint(ICON_INSET, ICON_SIZE - ICON_INSET);
                    polygon.addPoint(ICON_SIZE - ICON_INSET, ICON_SIZE - ICON_INSET);
                    polygon.addPoint(ICON_SIZE - ICON_INSET, ICON_INSET);
                }
                if (rectangle == null) {
                    rectangle = new Rectangle(ICON_INSET, ICON_INSET, ICON_SIZE - 2 * ICON_INSET, ICON_SIZE - 2 * ICON_INSET);
                }
                final Graphics2D g2d = ((Graphics2D) g);
                g2d.setColor(Color.WHITE);
                g2d.fill(rectangle);
                g2d.setColor(Color.BLACK);
                g2d.fill(polygon);
                // This last fill paints the background colour over the white square; when that
                // colour is translucent, the white and black halves show through it, which makes
                // the alpha visible.
                g2d.setColor(c.getBackground());
                g2d.fill(rectangle);
            }

            @Override
            public int getIconWidth()
            {
                return ICON_SIZE;
            }

            @Override
            public int getIconHeight()
            {
                return ICON_SIZE;
            }
        };
        /* display color as icon for clicking to open swing color chooser */
        label = new JLabel(icon, SwingConstants.LEFT);
        label.setBackground(col); // initialize label with given color
        label.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e)
            {
                // The chooser starts from the current colour and returns null on cancel, which
                // leaves both the swatch and the field unchanged.
                final Color newColor = JColorChooser.showDialog(e.getComponent(), "Choose Color", label.getBackground());
                if (newColor != null) {
                    label.setBackground(newColor); // set label with chosen color
                    // Setting the text fires the field's insert listener, which decodes the text
                    // and sets the same colour on the label again.
                    textField.setText(formatColor(newColor));
                }
            }
        });
        this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        this.add(textField);
        this.add(label);
        // The glue takes up the remaining width, keeping the field and the swatch at the left.
        this.add(Box.createHorizontalGlue());
    }
}
