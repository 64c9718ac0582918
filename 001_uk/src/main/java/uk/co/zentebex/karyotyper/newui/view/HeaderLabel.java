/*
 * Header label for the table's rows and columns; all instances share one raised BevelBorder, and
 * the label text is repeated as the tooltip.
 */
package uk.co.zentebex.karyotyper.newui.view;

import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

class HeaderLabel extends JLabel {
    static private BevelBorder bevelBorder;

    static {
        bevelBorder = new BevelBorder(BevelBorder.RAISED);
    }

    HeaderLabel(String txt) {
        super(txt);
        setToolTipText(txt);
        setBorder(bevelBorder);
    }

}
