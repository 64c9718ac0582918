/*
 * Renders each KaryFile in a JList as one reusable panel with three equal columns, separated by
 * 5-pixel gaps: the karyotype thumbnail, the metaphase thumbnail and an HTML pane listing the
 * file's demographic properties. The same panel instance is returned for every cell, so each call
 * overwrites the border, images, text and tooltip left by the previous cell. Loading errors are
 * logged, and the cell then shows a short "Problem loading" message instead of propagating the
 * exception into Swing painting.
 */
package uk.co.zentebex.karyotyper.newui;

import dortatia.ui.PictureHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;

import uk.co.zentebex.karyotyper.KaryFile;

class KaryFileCellRenderer extends JPanel implements ListCellRenderer<KaryFile> {

    private static final Logger LOG = Logger.getLogger(KaryFileCellRenderer.class.getName());
    private PictureHolder karyotypePictureHolder;
    private PictureHolder metaphasePictureHolder;
    private JTextPane descriptionTextPane;

    /**
     * Colours are read from the look-and-feel once at class load, so a theme change afterwards is
     * not picked up by existing borders.
     */
    private static final Color selectedColour = UIManager.getColor("List.selectionBackground");
    private static final Color unselectedColour = UIManager.getColor("Label.background").darker();
    private static final Color BG_COLOR = UIManager.getColor("Label.background");

    /**
     * Two-pixel line borders distinguish selected cells from unselected ones; the unselected
     * colour is a darker shade of the label background.
     */
    private Border unselectedBorder = new LineBorder(unselectedColour, 2, false);
    private Border selectedBorder = new LineBorder(selectedColour, 2, false);

    /**
     * Used to colour the HTML description to match the theme's text pane foreground.
     */
    private final Color TEXT_COLOR = (Color) UIManager.get("TextPane.foreground");

    public KaryFileCellRenderer() {
        setLayout(new GridLayout(1, 3, 5, 0));

        // Karyotype image
        karyotypePictureHolder = new PictureHolder();
        // The matte borders add 5 pixels above and below each column in the background colour,
        // spacing the content away from the titled outer border.
        karyotypePictureHolder.setBorder(new MatteBorder(5, 0, 5, 0, BG_COLOR));
        add(karyotypePictureHolder);

        // Metaphase image
        metaphasePictureHolder = new PictureHolder();
        metaphasePictureHolder.setBorder(new MatteBorder(5, 0, 5, 0, BG_COLOR));
        add(metaphasePictureHolder);

        descriptionTextPane = new JTextPane();
        descriptionTextPane.setAutoscrolls(false);
        // HTML content lets each demographic key be bolded and placed on its own line.
        descriptionTextPane.setContentType("text/html");
        descriptionTextPane.setBorder(new MatteBorder(5, 0, 5, 0, BG_COLOR));
        add(descriptionTextPane);
    }

    /** Escapes text so it is shown literally inside HTML. */
    private static String escapeHtml(String text) {
        // The "&" must be replaced first, otherwise the entities added afterwards would be escaped
        // again. For example "<" must become "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends KaryFile> list, KaryFile value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = null;
        // A null value returns null instead of the panel.
        if (value != null && value instanceof KaryFile) {
            KaryFile karyFile = value;
            // Computed outside the try so the error path can still show which file failed.
            final String fileName =  karyFile.getPath().getFileName().toString();

            try {
                setBorder(isSelected ? selectedBorder : unselectedBorder);

                //show title of karyotype file
                setBorder(new TitledBorder(isSelected ? selectedBorder : unselectedBorder, fileName));
                // Update the pictures
                metaphasePictureHolder.setImage(karyFile.getMetaphaseThumbnail());
                karyotypePictureHolder.setImage(karyFile.getKaryotypeThumbnail());

                // Grab the demographics as the description text
                final Properties props = KaryFile.getDemographics(karyFile.getKaryXMLDOM());
                StringBuilder sb = new StringBuilder("<html>");

                // Masking with 0xffffff drops the alpha byte so the colour prints as six hex
                // digits, e.g. opaque black 0xFF000000 gives "#000000".
                String fontTag = String.format("<font face=\"sans-serif\" color=\"#%06X\"><small>", TEXT_COLOR.getRGB() & 0xffffff);
                sb.append(fontTag);
                for (String key : props.stringPropertyNames()) {
                    // Keys and values are escaped so that characters such as "<" in patient data
                    // are displayed literally rather than interpreted as markup.
                    sb.append(String.format("<b>%s:</b> %s<br>", escapeHtml(key), escapeHtml(props.getProperty(key, ""))));
                }
                sb.append("</small></font></html>");
                descriptionTextPane.setText(sb.toString());
                // The same HTML is used as the tooltip so text clipped by the cell width can still
                // be read in full.
                setToolTipText(sb.toString());
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Exception during getListCellRendererComponent()", e);
                // Clears the images so stale thumbnails from a previously rendered cell are not
                // shown for the failed file.
                metaphasePictureHolder.setImage(null);
                karyotypePictureHolder.setImage(null);
                descriptionTextPane.setText("Problem loading: " + fileName);
                setToolTipText(null);
            }
            component = this;
        }
        return component;
    }

}
