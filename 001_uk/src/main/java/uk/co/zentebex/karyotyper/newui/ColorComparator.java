package uk.co.zentebex.karyotyper.newui;

import java.awt.Color;
import java.util.Comparator;

/**
 * Orders colours by hue, then by brightness. Colours that differ only in saturation rank equal.
 */
public class ColorComparator implements Comparator<Color> {

    @Override
    public int compare(Color l, Color r) {
        float[] lhsb = Color.RGBtoHSB(l.getRed(), l.getGreen(), l.getBlue(), null);
        float[] rhsb = Color.RGBtoHSB(r.getRed(), r.getGreen(), r.getBlue(), null);
        int result = Float.compare(lhsb[0], rhsb[0]);
        return result != 0 ? result : Float.compare(lhsb[2], rhsb[2]);
    }
}
