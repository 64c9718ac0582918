/*
 * Draws a 2D histogram of paired short values as a coloured image in a modal dialog. The
 * constructor finds each axis's range and picks a bin width that keeps each side at most 256 bins.
 * It then counts points per bin and maps each count to one of five colours. The panel's paint
 * method draws the resulting image at its top-left corner. showScatter() is the entry point, and
 * main() shows 100000 random points.
 */
package uk.co.zentebex.component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.MemoryImageSource;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import uk.co.zentebex.util.Util;

public class ScatterPlotDialog extends JDialog
  {
  public static void main(String[] args)
    {
    short[] x = new short[100000];
    short[] y = new short[100000];
    for (int i = 0; i < x.length; i++)
      {
      x[i] = (short)(Math.random()*300.0);
      y[i] = (short)(Math.random()*300.0);
      }
    ScatterPlotDialog spd = new ScatterPlotDialog(x, y);
    spd.setVisible(true);
    }

  private ScatterPlotDialog(short[] xVar, short[] yVar)
    {
    super((Frame)null, true);
    
    getContentPane().add(mPanel);
    mPanel.setLayout(new BorderLayout());
    mPanel.add(mOKBut, BorderLayout.SOUTH);
    
    mOKBut.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        setVisible(false);
        dispose();
        }
      });
    
    getRootPane().setDefaultButton(mOKBut);

    // This check runs only when the JVM has assertions enabled.
    assert(xVar.length==yVar.length);
    int n = xVar.length;

    // Find the min/max range of the source pixels
    mXminmax = Util.findMinMax(xVar);
    mYminmax = Util.findMinMax(yVar);
    // Util.findMinMax is used as returning the minimum at index 0 and the maximum at index 1. The
    // range is inclusive, so values 0 to 299 give 300.
    int xSourceRange = mXminmax[1] - mXminmax[0] + 1;
    int ySourceRange = mYminmax[1] - mYminmax[0] + 1;

    // Calculate the binning to create a 256 ColorScatter
    mXbinning = xSourceRange / 256 + 1;
    mYbinning = ySourceRange / 256 + 1;

    // Bin it; the size rounds up so the largest offset still has a bin
    mXScatterSize = (xSourceRange - 1) / mXbinning + 1;
    mYScatterSize = (ySourceRange - 1) / mYbinning + 1;
    int[] scatterPixels = new int[mXScatterSize*mYScatterSize];
    for( int i = 0; i < n; ++i )
      {
      int x = (xVar[i]-mXminmax[0]) / mXbinning;
      int y = (yVar[i]-mYminmax[0]) / mYbinning;
      // Row-major index with one row per y bin, matching the scan layout passed to
      // MemoryImageSource, so larger y values appear lower on screen.
      int p = x + y * mXScatterSize;
      ++scatterPixels[p];
      }

    // Color the pixels
    int s = mXScatterSize*mYScatterSize;
    for( int i = 0; i < s; ++i )
      {
      int v = scatterPixels[i];
      // Counts are bucketed as follows: 0 is black, 1 to 4 blue, 5 to 32 green, 33 to 255 red, and
      // over 255 white.
      int p = 0xFF000000; // BLACK for empty =0
      if( v > 255 )
        p = 0xFFFFFFFF; // WHITE for saturated
      else if( v > 32 )
        p = 0xFFFF0000; // RED max
      else if( v > 4 )
        p = 0xFF00FF00; // GREEN average
      else if( v > 0 )
        p = 0xFF0000FF; // BLUE low
      scatterPixels[i] = p;
      }

    // Scan width equals the scatter width with offset 0, so the pixel array is read row by row
    // without padding.
    mScatterImage = mPanel.createImage(new MemoryImageSource(mXScatterSize, mYScatterSize, scatterPixels, 0, mXScatterSize));

    // The dialog has a fixed 300x300 size, and the image is drawn unscaled at no more than 256
    // pixels per side.
    setSize(new Dimension(300,300));
    }

  public static void showScatter(short[] xVar, short[] yVar)
    {
    ScatterPlotDialog p = new ScatterPlotDialog(xVar, yVar);
    p.setVisible(true);
    }

  private JButton mOKBut = new JButton("OK");
  private int[] mXminmax;
  private int[] mYminmax;
  private int mXbinning;
  private int mYbinning;
  private int mXScatterSize;
  private int mYScatterSize;
  private Image mScatterImage;
  private JPanel mPanel = new JPanel()
      {
      public void paint(Graphics g)
        {
        super.paint(g);
        // Draws the histogram over the panel's normal painting, at the panel's origin.
        g.drawImage(mScatterImage, 0, 0, mPanel);
        }
      };
  }
