/*
 * Draws a histogram on a logarithmic vertical scale, with optional axis scales, a grey ramp strip
 * and draggable marker bars that the user moves with the mouse. Bar values are pixel values
 * between the histogram's minimum and maximum bucket. getBarPos and setBarPos convert between
 * those values and x positions inside the graph frame that CalcGraphFrame lays out. A mouse press
 * picks the nearest bar, and dragging or releasing moves it through setBarPos, which stores the
 * value, notifies the BarChangeEvent listener and raises the norm-changed flag. paintToGraphics
 * does all drawing, either straight to the screen or into a cached image that is redrawn only when
 * mDoRepaint, the histogram, the size or the enabled state has changed.
 */
package uk.co.zentebex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JPanel;

import uk.co.zentebex.image.Histogram;
import uk.co.zentebex.util.PrivateProperties;

public class HistogramView extends JPanel
{

  // Constants.
  private static final int  kXMargin = 4;
  private static final int  kYMargin = 4;
  private static final int  kLabelGap = 2;
  private static final int  kBarInset = 1;
  private static final int  kFlankBarInset = 2;
  /**
   * Half the width and height of each bar's diamond, in pixels; drawBar also shortens both
   * vertical bar segments by this amount.
   */
  private static final int  kDiamondSize = 6;
  /**
   * Height of the grey ramp strip; CalcGraphFrame subtracts it from the plot height, and the strip
   * is drawn just below y_base.
   */
  private static final int  kGreyBarHeight = 8; // pixels
  private static final Color kBarColour = Color.blue;
  private static final Color kFlankBarColour = Color.yellow;
  /**
   * The x-scale loop draws kNumDivisions+1 ticks spaced kNumDivisions buckets apart; every fourth
   * tick (i % 4 == 0) is a big one.
   */
  private static final int  kNumDivisions = 16;
  private static final int  kBigDivisionSize = 6; // pixels
  private static final int  kLittleDivisionSize = 3; // pixels
  /**
   * Drawn at the left margin at y_centre when the x scale is on; its width also counts towards the
   * left margin reserved for the y scale.
   */
  private static final String  kXLabel = "N";
  private static final Dimension kPreferredSize = new Dimension(276,50);

  /**
   * Histogram being drawn; paintToGraphics skips the chart when it is null or has 10 or fewer
   * buckets.
   */
  private Histogram mHist;
  /**
   * Raised only by setBarPos, so only user moves of a bar set it; setHistogram and
   * clearNormChangedFlag lower it.
   */
  private boolean mIsNormChanged;
  private BarChangeEvent mBarChangeListener;
  /**
   * Null until setNumBars is called; indexes 0 and 1 are the lower and upper normalise bars named
   * in BarChangeEvent.
   */
  private Bar[] mBars = null;
  private boolean mUsePercent;
  private boolean mShowGreyBar;
  private boolean mDisplayResidues;
  private boolean mUseXScale;
  private boolean mUseYScale;
  /**
   * Index of the bar picked on mouse press, or -1 while no drag is in progress; the release
   * handler resets it.
   */
  private int mDraggingBar = -1;
  /**
   * 256 greys indexed by level (0 black, 255 white); it exists only while the grey bar is shown.
   */
  private ArrayList<Color> mGreys;
  /**
   * Upper limit on the graph frame's width, applied in CalcGraphFrame however wide the panel is.
   */
  private int mMaxWidth;
  private boolean mUseBackgroundBuffer;
  /**
   * Recomputed on every paint; elsewhere only when null or when the width differs from mLastWidth.
   */
  private Rectangle mGraphFrame;
  /**
   * Panel width at the time mGraphFrame was last computed; the no-argument getGraphFrame compares
   * against it.
   */
  private int mLastWidth;
  /**
   * Back-buffer state: the cached image, plus the size, histogram and enabled state it was drawn
   * with, so paintComponent can tell when the cache is stale.
   */
  private Image mImageCache;
  private Dimension mLastSize;
  private Histogram mLastHist;
  private boolean mLastEnableState;
  /**
   * Set by every setter that changes the drawing, forcing the cached image to be redrawn on the
   * next paint.
   */
  private boolean mDoRepaint;


  /***************************************************************************
    public constructor
  */
  public HistogramView(int maxWidth)
  {
    mMaxWidth = maxWidth;
    mUsePercent = false;
    mUseXScale = false;
    mUseYScale = false;
    mShowGreyBar = false;
    mDisplayResidues = false;
    mGreys = null;
    mDoRepaint = true;
    // Read once here, so the choice of back-buffer painting stays fixed for the life of the view.
    mUseBackgroundBuffer = PrivateProperties.getBooleanProperty(
      "histogramview.usebackbuffer",false);
    setPreferredSize(kPreferredSize);
    setForeground(Color.gray);
    setBackground(SystemColor.info);
    setFont(new Font("Dialog", Font.ITALIC, 10));
    // Drag and button events are forwarded to the private handlers near the end of the class.
    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) {
        this_mouseDragged(e);
      }
    });
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        this_mouseClicked(e);
      }
      public void mousePressed(MouseEvent e) {
        this_mousePressed(e);
      }
      public void mouseReleased(MouseEvent e) {
        this_mouseReleased(e);
      }
    });
    mIsNormChanged = false;
  }


  /***************************************************************************
    set bar change event listener
  */
  public void setBarChangeListener(BarChangeEvent barChangeListener)
  {
    mBarChangeListener = barChangeListener;
  }


  /***************************************************************************
    Listener told when the user moves a bar
  */
  public interface BarChangeEvent
  {
    static final int kLowerNormaliseBar = 0;
    static final int kUpperNormaliseBar = 1;
    /**
     * Called from setBarPos after the bar's new value is stored; value is in pixel units within
     * the bucket range, not a percentage.
     */
    public void updateBar(int barIndex, int value, HistogramView thisPanel);
  }


  public boolean isNormChanged()
  {
    return mIsNormChanged;
  }


  public void clearNormChangedFlag()
  {
    mIsNormChanged = false;
  }


  public void usePercent(boolean usePercent)
  {
    mUsePercent = usePercent;
    mDoRepaint = true;
  }


  public void displayResidues(boolean display)
  {
    mDisplayResidues = display;
    mDoRepaint = true;
  }


  public void useXScale(boolean useXScale)
  {
    mUseXScale = useXScale;
    mDoRepaint = true;
  }


  public void useYScale(boolean useYScale)
  {
    mUseYScale = useYScale;
    mDoRepaint = true;
  }


  public void setGreyBar(boolean showGreyBar)
  {
    mShowGreyBar = showGreyBar;
    // The grey table is built only when the strip is first turned on; turning the strip off drops
    // it, so it is rebuilt the next time.
    if (showGreyBar && (mGreys == null))
    {
      mGreys = new ArrayList<Color>();
      for (int greyval=0; greyval<256; ++greyval)
      {
        Color grey = new Color(greyval,greyval,greyval);
        mGreys.add(grey);
      }
    }
    if (!showGreyBar)
    {
      mGreys = null;
    }
    mDoRepaint = true;
  }


  public boolean getGreyBar()
  {
    return mShowGreyBar;
  }


  public void setHistogram(Histogram histo)
  {
    // Identity comparison, so passing the same object again leaves the bars where the user put
    // them.
    if (histo != mHist)
    {
      mHist = histo;
      if (getNumBars() > 0)
      {
        // Bars 0 and 1 are reset to the histogram's minimum and maximum pixel, and then the flag
        // is cleared because these positions did not come from the user.
        setBarValue(0,mHist.getMinPixel(true));
      }
      if (getNumBars() > 1)
      {
        setBarValue(1,mHist.getMaxPixel(true));
      }
      clearNormChangedFlag();
      repaint();
    }
  }


  /***************************************************************************
    A draggable marker bar holding a pixel value
  */
  private class Bar
  {
    private int mValue;

    public Bar()
    {
      mValue = 0;
    }
    /**
     * Writes the enclosing view's mDoRepaint as well, so any value change invalidates the cached
     * image.
     */
    public void SetValue(int val)
    {
      mValue = val;
      mDoRepaint = true;
    }
    public int GetValue()
    {
      return mValue;
    }
  }


  /**
   * Replaces every bar with a new one at value 0, so earlier bar values are lost.
   */
  public void setNumBars(int numBars)
  {
    mBars = new Bar[numBars];
    for (int bindex=0; bindex<numBars; ++bindex)
    {
      mBars[bindex] = new Bar();
    }
    mDoRepaint = true;
  }


  public int getNumBars()
  {
    return (mBars != null) ? mBars.length : 0;
  }


  /**
   * Unlike setBarPos, this neither calls the listener nor raises the norm-changed flag.
   */
  public void setBarValue(int barIndex, int val)
  {
    assert((mBars != null) && (barIndex < mBars.length));
    if (mBars != null)
    {
      Bar bar = mBars[barIndex];
      bar.SetValue(val);
      repaint();
    }
  }


  public int getBarValue(int barIndex)
  {
    assert((mBars != null) && (barIndex < mBars.length));
    return (mBars != null) ? mBars[barIndex].GetValue() : 0;
  }


  /**
   * Maps 0..100 onto the bucket range with rounding: with min 0, max 255 and val 50, the value is
   * (int)(0.5+127.5) = 128.
   */
  public void setBarValuePercent(int barIndex, float val)
  {
    assert((mBars != null) && (barIndex < mBars.length));
    if (mBars != null)
    {
      Bar bar = mBars[barIndex];
      bar.SetValue(mHist.GetMinBucket()+
        (int)(0.5+val*(mHist.GetMaxBucket()-mHist.GetMinBucket())/100.0f));
      repaint();
    }
  }


  /**
   * Inverse of setBarValuePercent without rounding: value 128 over the range 0..255 gives
   * 100*128/255, about 50.2.
   */
  public float getBarValuePercent(int barIndex)
  {
    assert((mBars != null) && (barIndex < mBars.length));
    return
      (float)(100.0f*(mBars[barIndex].GetValue()-mHist.GetMinBucket())
        /(mHist.GetMaxBucket()-mHist.GetMinBucket()));
  }


  public boolean isDraggingBar()
  {
    return (mDraggingBar >= 0);
  }


  /**
   * An x left of the frame maps to the minimum bucket and an x right of it to the maximum. With
   * frame x 10, width 256 and buckets 0..255, barPos 138 gives (138-10)/256 = 0.5, and
   * round(127.5) = 128.
   */
  private void setBarPos(int barIndex, int barPos)
  {
    assert((mBars != null) && (barIndex < mBars.length));
    Rectangle graphFrame = getGraphFrame();
    if (graphFrame != null)
    {
      int range = mHist.GetMaxBucket()-mHist.GetMinBucket();
      double histo_pos = (barPos <= graphFrame.x)
        ? 0.0
        : (barPos > (graphFrame.x+graphFrame.width))
          ? 1.0
          : (double)(barPos-graphFrame.x)/(double)graphFrame.width;
      int value = mHist.GetMinBucket()+(int)Math.round((double)range*histo_pos);
      setBarValue(barIndex,value);
      if (mBarChangeListener != null)
      {
        mBarChangeListener.updateBar(barIndex,value,this);
      }
      mIsNormChanged = true;
    }
  }


  /**
   * Converts a bar value to an x position. Value 128 in 0..255 over width 256 gives round(128.5) =
   * 129, so x is 139; converting x to a value and back can shift the bar by a pixel.
   */
  private int getBarPos(int barIndex)
  {
    assert((mBars != null) && (barIndex < mBars.length));
    Rectangle graphFrame = getGraphFrame();
    if (graphFrame != null)
    {
      double range = (double)(mHist.GetMaxBucket()-mHist.GetMinBucket());
      double histo_pos =
        ((double)getBarValue(barIndex)-(double)mHist.GetMinBucket())/range;
      return graphFrame.x+
        (int)Math.round(histo_pos* (double)graphFrame.width);
    }
    else
    {
      return 0;
    }
  }


  /**
   * Linear scan by pixel distance; a strict comparison means ties go to the lower index, and the
   * result is 0 when there are no bars.
   */
  private int getNearestBar(int x)
  {
    assert(mBars != null);
    int closestBar = 0;
    if (getNumBars() > 0)
    {
      int closest = Math.abs(getBarPos(closestBar)-x);
      for (int barIndex=1; barIndex<getNumBars(); ++barIndex)
      {
        int dist = Math.abs(getBarPos(barIndex)-x);
        if (dist < closest)
        {
          closestBar = barIndex;
          closest = dist;
        }
      }
    }
    return closestBar;
  }


  /**
   * Pixels per bucket: width 256 with 256 buckets gives 1.0, which sends paintToGraphics down the
   * polygon path.
   */
  private double LineWidth(Rectangle graphFrame)
  {
    if (graphFrame != null)
    {
      return (double)graphFrame.width/mHist.getNumBuckets();
    }
    else
    {
      return 0;
    }
  }


  /**
   * Needs a Graphics only for font metrics. The left margin grows by the width of "N" plus the
   * peak count's digits when the y scale is on; the height shrinks for x-scale ticks and text and
   * for the grey strip.
   */
  private Rectangle CalcGraphFrame(Graphics g)
  {
    if (g != null)
    {
      FontMetrics fm = g.getFontMetrics();
      Rectangle r = new Rectangle();
      r.x = kXMargin;
      if (mUseYScale)
      {
        int yLabelWidth = fm.stringWidth(kXLabel)+
          fm.stringWidth(Integer.toString(mHist.GetPeakValue()));
        r.x += yLabelWidth+kXMargin+kBigDivisionSize;
      }
      r.width  = getWidth()-r.x-kXMargin;
      r.y      = kYMargin;
      r.height = getHeight()-kYMargin;
      if (mUseXScale)
      {
        r.height -= kBigDivisionSize+fm.getHeight();
      }
      if (mShowGreyBar)
      {
        r.height -= kGreyBarHeight;
      }
      if (r.width > mMaxWidth)
      {
        r.width = mMaxWidth;
      }
      return r;
    }
    else
    {
      return null;
    }
  }


  /**
   * Painting always recomputes the frame and records the width, so that mouse handling between
   * paints can reuse the result.
   */
  private Rectangle getGraphFrame(Graphics g)
  {
    mGraphFrame = CalcGraphFrame(g);
    mLastWidth = getWidth();
    return mGraphFrame;
  }


  /**
   * Used outside painting, for example by the mouse handlers through getBarPos and setBarPos. It
   * borrows the component's Graphics for font metrics and recomputes only when there is no frame
   * yet or the width has changed.
   */
  private Rectangle getGraphFrame()
  {
    if ((mGraphFrame == null) || (getWidth() != mLastWidth))
    {
      Graphics g = getGraphics();
      try
      {
        mGraphFrame = CalcGraphFrame(g);
        mLastWidth = getWidth();
      }
      finally
      {
        g.dispose();
      }
    }
    return mGraphFrame;
  }


  /***************************************************************************
    square a value
  */
  private static int sqr(int v)
  {
    return v*v;
  }


  /***************************************************************************
    difference between the illumination intensities of two colours
  */
  private int colorDiff(Color c1, Color c2)
  {
    // Sum of squared channels: lightGray (192 each) gives 110592 and darkGray (64 each) gives
    // 12288.
    int c1Intens = sqr(c1.getRed())+sqr(c1.getGreen())+sqr(c1.getBlue());
    int c2Intens = sqr(c2.getRed())+sqr(c2.getGreen())+sqr(c2.getBlue());
    return c1Intens-c2Intens;
  }


  /***************************************************************************
    Draw the scroll column
  */
  private void drawBar(Graphics g, int xpos,
    int y_centre, Rectangle frame, Color diamondColor)
  {
    // The diamond sits at y_centre with a 3-pixel-wide bar segment above and below it; nothing at
    // all is drawn when diamondColor is null.
    int barheight = frame.height/2-1-kDiamondSize;
    if (diamondColor != null)
    {
      g.setColor(diamondColor);
      int[] xpoints = new int[5];
      int[] ypoints = new int[5];
      // Polygon points run bottom, right, top, left and back to bottom; the outline is white on a
      // black diamond and black otherwise.
      xpoints[0] = xpoints[2] = xpoints[4] = xpos;
      ypoints[0] = ypoints[4] = y_centre+kDiamondSize;
      ypoints[1] = ypoints[3] = y_centre;
      xpoints[1] = xpos+kDiamondSize;
      ypoints[2] = y_centre-kDiamondSize;
      xpoints[3] = xpos-kDiamondSize;
      g.fillPolygon(xpoints,ypoints,5);
      g.setColor((diamondColor==Color.black) ? Color.white : Color.black);
      g.drawPolygon(xpoints,ypoints,5);
      g.setColor(kBarColour);
      g.fillRect(xpos-1,y_centre-kDiamondSize-barheight,3,barheight);
      g.fillRect(xpos-1,y_centre+kDiamondSize+1,3,barheight);
    }
  }


  /***************************************************************************
    paint, optionally through a cached back buffer
  */
  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (mUseBackgroundBuffer)
    {
      Dimension curSize = getSize();
      // False on the first paint because mLastSize is still null; the cache is created then anyway
      // because mImageCache is null.
      boolean isSizeChanged = ((mLastSize != null) && !mLastSize.equals(curSize));

      if ((mImageCache == null) || isSizeChanged)
      {
        // createImage returns null while the component is not displayable, in which case the code
        // below paints straight to g.
        mImageCache = createImage(curSize.width,curSize.height);
        mDoRepaint = true;
      }

      if ( (mImageCache != null) &&
        (mDoRepaint || (mHist != mLastHist) || isSizeChanged
          || (mLastEnableState!=isEnabled())) )
      {
        Graphics cacheGraphics = mImageCache.getGraphics();
        try
        {
          paintToGraphics(cacheGraphics);
        }
        finally
        {
          cacheGraphics.dispose();
        }
      }

      if (mImageCache != null)
      {
        g.drawImage(mImageCache,0,0,this);
      }
      else
      {
        paintToGraphics(g);
      }

      // Records what the cache now shows, so that later paints with nothing changed just copy the
      // image.
      mLastHist = mHist;
      mLastSize = curSize;
      mLastEnableState = isEnabled();
      mDoRepaint = false;
    }
    else
    {
      paintToGraphics(g);
    }
  }


  /***************************************************************************
    draw the scales, histogram, bars and grey bar
  */
  private void paintToGraphics(Graphics g)
  {
    int i;
    Color fore = getForeground();
    int distToLtGray = Math.abs(colorDiff(fore,Color.lightGray));
    int distToDkGray = Math.abs(colorDiff(fore,Color.darkGray));

    // The background is whichever grey contrasts more with the foreground: for gray (128,
    // intensity 49152) the differences are 61440 to light and 36864 to dark, so it picks
    // lightGray.
    Color back = (distToLtGray<distToDkGray) ? Color.darkGray : Color.lightGray;
    g.setColor(back);

    // Only the clip area is cleared, which covers the whole cache image when painting into the
    // back buffer.
    Rectangle clip = g.getClipBounds();
    if (clip != null)
    {
      g.fillRect(clip.x,clip.y,clip.width,clip.height);
    }
    else
    {
      g.fillRect(0,0,getWidth(),getHeight());
    }

    if ((mHist != null) && (mHist.getNumBuckets() > 10))
    {
      FontMetrics fm = g.getFontMetrics();
      Rectangle graphFrame = getGraphFrame(g);
      // y_base is the bottom of the plot area; y_axis drops below the grey strip when it is shown,
      // so the axis sits under the strip.
      int y_base = graphFrame.y+graphFrame.height;
      int y_axis = y_base;
      if (mShowGreyBar)
      {
        y_axis += kGreyBarHeight;
      }
      int y_centre = (int)Math.round(
        ((double)graphFrame.y+(double)graphFrame.height)/2.0);

      // Heights are the natural log of each count, scaled so the peak fills the frame: with height
      // 40 and peak 1000 the multiplier is about 5.79, so a count of 100 gives 26 px and a count
      // of 1 gives 0.
      double logMax = Math.log(mHist.GetPeakValue());
      double lineWidth;
      lineWidth = LineWidth(graphFrame);
      double heightMult = (double)graphFrame.height/logMax;

      // draw scale
      g.setColor(isEnabled() ? Color.black : Color.darkGray);
      int x, y;
      String label;
      if (mUseXScale)
      {
        g.drawLine(graphFrame.x,y_axis,graphFrame.x+graphFrame.width,y_axis);
        for (i=0; i<=kNumDivisions; ++i)
        {
          x = graphFrame.x+
            (int)(0.5+(double)i*lineWidth*(double)kNumDivisions);
          g.drawLine(x,y_axis,x,y_axis+((i%(kNumDivisions/4)==0)
            ? kBigDivisionSize : kLittleDivisionSize));
        }
      }
      if (mUseYScale)
      {
        g.drawLine(graphFrame.x,y_axis,graphFrame.x,graphFrame.y);
        // Major ticks and labels at 1, 10, 100 and so on below the peak, each with minor ticks at
        // 2, 4, 6 and 8 times the decade; labels are right-aligned left of the axis.
        for (i=1; i<mHist.GetPeakValue(); i*=10)
        {
          x = graphFrame.x;
          y = y_base-(int)(0.5+Math.log(i)*heightMult);
          g.drawLine(x-kBigDivisionSize,y,x,y);
          label = Integer.toString(i);
          g.drawString(label,x-kBigDivisionSize-kLabelGap-
            fm.stringWidth(label),y+fm.getAscent()/2);
          for (int j=2; j<10; j+=2)
          {
            y = y_base-(int)(0.5+Math.log(i*j)*heightMult);
            g.drawLine(x-kLittleDivisionSize,y,x,y);
          }
        }
      }
      if (mUseXScale)
      {
        g.drawString(kXLabel,kXMargin,y_centre);
        // The end labels of the x scale sit 4 px above the panel's bottom edge, at the frame's
        // left and right ends.
        int textYpos = getHeight()-4;
        if (mUsePercent)
          label = "0%";
        else
          label = Integer.toString(mHist.GetMinBucket());
        int strwidth = fm.charsWidth(label.toCharArray(),0,label.length());
        g.drawString(label,graphFrame.x,textYpos);

        if (mUsePercent)
          label = "100%";
        else
          label = Integer.toString(mHist.GetMaxBucket());
        strwidth = fm.charsWidth(label.toCharArray(),0,label.length());
        g.drawString(label,
          graphFrame.x+graphFrame.width-strwidth,textYpos);
      }

      // draw histogram polygon
      g.setColor(isEnabled() ? getForeground() : Color.gray);
      // Below 2 px per bucket, one filled polygon is drawn: it starts at the bottom-right and
      // bottom-left corners, runs through the buckets left to right, and drops to the baseline for
      // empty buckets.
      if (lineWidth < 2.0)
      {
        Polygon histogramPoly = new Polygon();
        // just draw a polygon
        histogramPoly.addPoint(graphFrame.x+graphFrame.width,y_base);
        histogramPoly.addPoint(graphFrame.x,y_base);
        for (i=0; i<mHist.getNumBuckets(); ++i)
        {
          x = graphFrame.x+(int)Math.round((double)i*lineWidth);
          if (mHist.GetValue(i) > 0)
          {
            histogramPoly.addPoint(x,y_base-
              (int)(Math.log((double)mHist.GetValue(i))*heightMult));
          }
          else
          {
            histogramPoly.addPoint(x,y_base);
          }
        }
        g.fillPolygon(histogramPoly);
      }
      else
      {
        // Each rectangle is two pixels wider than a bucket step so neighbours touch, for example
        // lineWidth 3.0 gives width 5.
        int slotWidth = (int)Math.round(2.0+lineWidth);
        int barheight;
        for (i=0; i<mHist.getNumBuckets(); ++i)
        {
          if (mHist.GetValue(i) > 0)
          {
            x = graphFrame.x+(int)Math.round((double)i*lineWidth);
            barheight = (int)(Math.log((double)mHist.GetValue(i))*heightMult);
            g.fillRect(x,y_base-barheight,slotWidth,barheight);
          }
        }
      }

      // draw scroll bars
      if (getNumBars() > 0)
      {
        for (int barIndex=0; barIndex<getNumBars(); ++barIndex)
        {
          if (isEnabled())
          {
            // Bar 0 gets a black diamond, bar 1 white, bar 2 gray; any further bar gets no diamond
            // and draws nothing.
            Color diamondColor =
              (barIndex==0) ?  Color.black :
                (barIndex==1) ? Color.white :
                  (barIndex==2) ? Color.gray : null;

            int xpos = getBarPos(barIndex);
            drawBar(g,xpos,y_centre,graphFrame,diamondColor);
            g.setColor(Color.black);
            if (mDisplayResidues)
            {
              // Reads bars 0 and 1, so residues need at least two bars. The bar with the smaller
              // value shows the fraction below it at top-left, and the other shows the fraction
              // above at top-right.
              boolean inverted = getBarValue(0) > getBarValue(1);
              boolean lhs = (barIndex == 0) && !inverted || (barIndex == 1) && inverted;
              int barvalue = getBarValue(barIndex);
              double fraction = (lhs)
                  ? mHist.GetFractionBelow(mHist.GetBucketIndexForPixelValue(barvalue))
                  : mHist.GetFractionAbove(mHist.GetBucketIndexForPixelValue(barvalue));

              // Percent formatting in the default locale, so 0.125 shows as 12.5%, with at most
              // two fraction digits.
              NumberFormat nf = NumberFormat.getPercentInstance();
              nf.setMaximumFractionDigits(2);
              String str = nf.format(fraction);
              if (lhs)
                g.drawString(str, graphFrame.x, graphFrame.y+fm.getHeight());
              else
                g.drawString(str, graphFrame.x+graphFrame.width-fm.stringWidth(str), graphFrame.y+fm.getHeight());
            }
          }
        }

        // draw grey bar
        if (mShowGreyBar)
        {
          // Ramp runs from black at bar 0 to white at bar 1; when bar 0 lies right of bar 1 it
          // runs the other way. Black 100, white 50, offset 75 gives 255*(-25)/(-50)+0.5, so 128.
          assert((mGreys != null) && (mGreys.size() == 256));
          int grey;
          int greytop = y_base;
          int greybottom = y_base+kGreyBarHeight;
          int lastgrey = 0;
          // Positions are taken relative to the frame's left edge, so they match px below; range
          // is negative when bar 0 lies right of bar 1.
          int blackpos = getBarPos(0)-graphFrame.x;
          int whitepos = getBarPos(1)-graphFrame.x;
          double range = (double)whitepos-(double)blackpos;
          // One column per bucket at x rounded from i*lineWidth, each filled from greytop to
          // greybottom in its grey.
          for (i=0; i<mHist.getNumBuckets(); ++i)
          {
            int px = (int)(0.5+(double)i*lineWidth);
            if (whitepos >= blackpos)
            {
              grey = (px<=blackpos) ? 0 :
                (px >= whitepos) ? 255 :
                  (int)(0.5+(double)255*(double)(px-blackpos)/range);
            }
            else
            {
              grey = (px>=blackpos) ? 0 :
                (px <= whitepos) ? 255 :
                  (int)(0.5+(double)255*(double)(px-blackpos)/range);
            }
            assert((grey >= 0) && (grey <= 255));
            // The colour is only switched when the level changes, which avoids creating setColor
            // calls for runs of equal grey.
            if (grey != lastgrey)
            {
              Color c = mGreys.get(grey);
              assert(c != null);
              g.setColor(c);
              lastgrey = grey;
            }
            x = graphFrame.x+px;
            g.drawLine(x,greybottom,x,greytop);
          }
        }

      } // if (getNumBars() > 0)
    }
  }


  /**
   * A click moves the nearest bar straight to the clicked x, notifying the listener through
   * setBarPos.
   */
  private void this_mouseClicked(MouseEvent e)
  {
    if ((getNumBars() > 0) && isEnabled())
    {
      int bar = getNearestBar(e.getX());
      setBarPos(bar,e.getX());
      repaint();
    }
  }


  /**
   * A press only chooses which bar to drag; the bar moves on drag and release.
   */
  private void this_mousePressed(MouseEvent e)
  {
    if ((getNumBars() > 0) && isEnabled())
    {
      mDraggingBar = getNearestBar(e.getX());
      repaint();
    }
  }


  private void this_mouseReleased(MouseEvent e)
  {
    if (isEnabled())
    {
      // The drag index is cleared before the final move, so isDraggingBar is already false when
      // the listener hears of it.
      int bar = mDraggingBar;
      mDraggingBar = -1;
      if (bar >= 0)
      {
        setBarPos(bar,e.getX());
        repaint();
      }
    }
  }


  /**
   * Each drag event moves the chosen bar and notifies the listener, so listeners see every
   * intermediate value.
   */
  private void this_mouseDragged(MouseEvent e)
  {
    if ((mDraggingBar >= 0) && isEnabled())
    {
      setBarPos(mDraggingBar,e.getX());
      repaint();
    }
  }


  /***************************************************************************
    housekeeping
  */
  public void dispose()
  {
    // Drops references held by the view; after this, paintToGraphics draws only the background
    // because mHist is null.
    mHist = null;
    mBarChangeListener = null;
    mBars = null;
    if (mGreys != null)
    {
      mGreys.clear();
    }
    mGreys = null;
    mGraphFrame = null;
  }


} // class HistogramView
