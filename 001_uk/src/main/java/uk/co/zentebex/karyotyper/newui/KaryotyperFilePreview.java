/*
 * Shows a preview of one karyotype file: two tabs hold the metaphase and karyotype images, and an
 * HTML pane below lists the file's demographic fields. The constructor builds this fixed layout
 * once. setFile then refreshes all three views from a KaryFile, or clears them when given null.
 * Any exception while reading the file is swallowed, so a file that fails part way leaves
 * whichever views had already been updated.
 */
package uk.co.zentebex.karyotyper.newui;

import dortatia.ui.PictureHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;

import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;

public class KaryotyperFilePreview extends JPanel
{
   private PictureHolder karyotypePictureHolder;
   private PictureHolder metaphasePictureHolder;
   private JTextPane descriptionTextPane;



   public KaryotyperFilePreview()
   {
      setPreferredSize(new Dimension(300, 300));
      setBorder(new BevelBorder(BevelBorder.LOWERED));
      
      GridBagLayout gridBagLayout = new GridBagLayout();
      // One column and two rows; the row weights 3.0 and 1.0 give the tab area three quarters of
      // any extra height and the description area one quarter, and the trailing zero-size track
      // carries a near-zero weight.
      gridBagLayout.columnWidths = new int[]{100, 0};
      gridBagLayout.rowHeights = new int[]{150, 100, 0};
      gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
      gridBagLayout.rowWeights = new double[]{3.0, 1.0, Double.MIN_VALUE};
      setLayout(gridBagLayout);
      
      JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
      GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
      gbc_tabbedPane.fill = GridBagConstraints.BOTH;
      // The 5-pixel bottom inset keeps a gap between the tabs and the description area below them.
      gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
      gbc_tabbedPane.gridx = 0;
      gbc_tabbedPane.gridy = 0;
      add(tabbedPane, gbc_tabbedPane);
      
      JPanel mataphasePanel = new JPanel();
      mataphasePanel.setLayout(new BorderLayout(0, 0));
      // Metaphase is added first, so it is the tab selected when the panel first appears.
      tabbedPane.addTab("Metaphase", null, mataphasePanel, null);
      
      JPanel karyotypePanel = new JPanel();
      karyotypePanel.setLayout(new BorderLayout(0, 0));
      tabbedPane.addTab("Karyotype", null, karyotypePanel, null);
      
      metaphasePictureHolder = new PictureHolder();
      metaphasePictureHolder.setPreferredSize(new Dimension(300, 300));
      mataphasePanel.add(metaphasePictureHolder, BorderLayout.CENTER);
      
      karyotypePictureHolder = new PictureHolder();
      karyotypePictureHolder.setPreferredSize(new Dimension(300, 300));
      karyotypePanel.add(karyotypePictureHolder, BorderLayout.CENTER);
      
      descriptionTextPane = new JTextPane();
      descriptionTextPane.setAutoscrolls(false);
      // The HTML content type makes setText render the markup built in setFile instead of showing
      // the tags as text.
      descriptionTextPane.setContentType("text/html");
      JScrollPane scrollPane = new JScrollPane(descriptionTextPane);
      scrollPane.setViewportBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
      GridBagConstraints gbc_scrollPane = new GridBagConstraints();
      gbc_scrollPane.fill = GridBagConstraints.BOTH;
      gbc_scrollPane.gridx = 0;
      gbc_scrollPane.gridy = 1;
      add(scrollPane, gbc_scrollPane);
   }


   /**
    * Replaces the preview contents; a null file clears both images and the text.
    */
   public void setFile(KaryFile karyFile)
   {
      try
      {
         if (karyFile == null)
         {
            metaphasePictureHolder.setImage(null);
            karyotypePictureHolder.setImage(null);
            descriptionTextPane.setText("");
         }
         else
         {
            // The images are set before the demographics are read, so if reading the XML throws,
            // the new images stay visible while the text keeps its previous contents.
            metaphasePictureHolder.setImage(karyFile.getMetaphaseImage());
            karyotypePictureHolder.setImage(karyFile.getKaryotypeImage());

            // The pane's foreground colour is copied into a font tag so the HTML text uses the
            // same colour; a white foreground, for example, gives rgb(255,255,255).
            Color fg = descriptionTextPane.getForeground();
            KaryXMLDOM xmlDom = karyFile.getKaryXMLDOM();
            Properties props = KaryFile.getDemographics(xmlDom);
            StringBuilder sb = new StringBuilder("<html>");
            sb.append(String.format("<font color=\"rgb(%d,%d,%d)\">", fg.getRed(), fg.getGreen(), fg.getBlue()));
            // stringPropertyNames returns an unordered set, so the order of the listed fields is
            // not fixed.
            for (String key : props.stringPropertyNames())
            {
               // Both key and value are escaped so that markup characters show literally; a value
               // "A&B" is written as "A&amp;B", and a missing value shows as empty.
               sb.append(String.format("<b>%s:</b> %s<br>", escapeHtml(key), escapeHtml(props.getProperty(key, ""))));
            }           
            descriptionTextPane.setText(sb.toString());
            // Moving the caret to the start keeps the scroll pane at the top of the list instead
            // of wherever setText left it.
            descriptionTextPane.setCaretPosition(0);
         }
      }
      catch (Exception e)
      {
         // swallow exceptions while parsing KaryFiles
      }
   }


   /**
    * Replaces the five HTML-significant characters with entities and copies every other character
    * unchanged; a null text throws NullPointerException.
    */
   private static String escapeHtml(String text)
   {
      StringBuilder out = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         switch (c)
         {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }
}
