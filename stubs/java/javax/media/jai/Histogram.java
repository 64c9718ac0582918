/*
 * Stand-in for javax.media.jai.Histogram (Java Advanced Imaging), which no registry serves.
 * Only the members that dortatia.ui.HistogramPanel calls: a per-band count of pixel values into
 * numBins equal bins over [low, high), low inclusive and high exclusive.
 */
package javax.media.jai;

import java.awt.image.Raster;

public class Histogram {

  private final int numBins;
  private final double low;
  private final double high;
  private final int[][] bins;

  public Histogram(int numBins, double low, double high, int numBands) {
    this.numBins = numBins;
    this.low = low;
    this.high = high;
    this.bins = new int[numBands][numBins];
  }

  /**
   * Counts the samples of every band of the raster, taking every xPeriod-th column and
   * yPeriod-th row from (xStart, yStart). Samples outside [low, high) are not counted.
   * The region of interest is not supported: it must be null.
   */
  public void countPixels(Raster raster, Object roi, int xStart, int yStart, int xPeriod, int yPeriod) {
    if (roi != null) {
      throw new IllegalArgumentException("a region of interest is not supported");
    }
    double binWidth = (high - low) / numBins;
    int bands = Math.min(bins.length, raster.getNumBands());
    int x0 = Math.max(xStart, raster.getMinX());
    int y0 = Math.max(yStart, raster.getMinY());
    int x1 = raster.getMinX() + raster.getWidth();
    int y1 = raster.getMinY() + raster.getHeight();
    for (int y = y0; y < y1; y += yPeriod) {
      for (int x = x0; x < x1; x += xPeriod) {
        for (int b = 0; b < bands; b++) {
          double v = raster.getSampleDouble(x, y, b);
          if (v >= low && v < high) {
            int bin = Math.min(numBins - 1, (int) ((v - low) / binWidth));
            bins[b][bin]++;
          }
        }
      }
    }
  }

  public int getNumBands() {
    return bins.length;
  }

  public double[] getLowValue() {
    double[] values = new double[bins.length];
    java.util.Arrays.fill(values, low);
    return values;
  }

  public double getLowValue(int band) {
    return low;
  }

  public double getHighValue(int band) {
    return high;
  }

  public int[] getBins(int band) {
    return bins[band];
  }

  public double getBinLowValue(int band, int bin) {
    return low + bin * (high - low) / numBins;
  }
}
