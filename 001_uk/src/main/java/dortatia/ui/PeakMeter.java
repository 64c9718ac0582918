package dortatia.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.util.Random;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * The peak meter displays both the rolling current value and the peak value.
 * 
 * <ul>
 * <li>Only one peak value is displayed.  If you want to see peaks calculated
 *     over different time frames, display multiple PeakMeters.</li>
 * <li>The rolling average may smooth out the peaks.</li>
 * <li>The PeakMeter does not update itself on calls to setMin/Max.  Make your
 *     own calls to repaint() or revalidate if necessary.</li>
 * <li>The PeakMeter is not thread-safe.</li>
 * </ul>
 * 
 */
 



public class PeakMeter extends JPanel
{
  
  private static final long serialVersionUID = 3811907828583355303L;


private static final String CLASS_NAME = "dortatia.ui.PeakMeter";
  


private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);



/**
   * The direction in which the PeakMeter bar is rendered.
   */



public static enum Orientation {
  
  Horizontal,
  
  Vertical
}



/**
   * A single measured value and the time it was set.
   */
  
  class Sample {
    
    
    
    /**
     * Storage for the last measured value
     */
    
    public int value = 0;
    
    
    
    /**
     * Storage for the time that the value was measured
     */
    
    public long time = 0;
  }
  


    /**
     * Minimum to display
     */
    
    int min = 0;
    


    /**
     * Maximum to display
     */
    
    int max = 100;
    


    /**
     * The current value to display
     */
    
    int value = 30;
  


  /**
   * The current peak to display
   */

  
  int peakValue = 0;


  /**
   * The caller can accumulate a measured value over time
   * and the peak meter will produce an average.
   */


  int historyIndex = 0;
  /**
   * A ring buffer. historyIndex is the next slot to write, which also holds the oldest sample.
   */
  Sample[] history;


  /**
   * The running total of the values in the history,
   * with one exception - the entry at the active index
   * is skipped as it is assumed to have been 
   * expired at the most recent call to setValue().
   */


  double rollingTotal = 0.0;


  /**
   * The time in milliseconds that the a peak value should hold before rendering
   * the value set by the current rolling average calculation.
   */
  
  int holdDuration = 2 * 1000;
  

  /**
   * Reused transform for rendering in vertical orientation.
   */


  transient AffineTransform verticalTransform = new AffineTransform();


  /**
   * Whether the bar is rendered horizontally or vertically.
   */


  Orientation orientation = Orientation.Horizontal;


  /**
   * The last time the peak value was set.
   */


  long peakLastSet = 0;


  /**
   * Constructor
   */
  
  public PeakMeter()
  {
    setForeground(
      UIManager.getColor(
        "CheckBoxMenuItem.selectionBackground"
      )
    );


    setBorder(
      new BevelBorder(
            BevelBorder.LOWERED,
            null,
            null,
            null,
            null
          )
      );


    setHistorySize(5);
  }
    


  /**
   * Accessor
   */


  public Orientation getOrientation() {
    return orientation;
  }



  /**
   * Accessor
   */


  public void setOrientation(Orientation orientation) {
    this.orientation = orientation;
  }



  /**
   * Accessor
   */


  public int getMin()
  {
    return this.min;
  }



  /**
   * Accessor
   * 
   * @param min
   */


  public void setMin(int min)
  {
    this.min = min;
  }



  /**
   * Accessor
   */
  
  public int getMax()
  {
    return this.max;
  }
    


  /**
   * Accessor
   * 
   * @param value
   */
  
  public void setMax(int value)
  {
    this.max = value;
  }
    


  /**
   * Accessor
   */
  
  public int getValue()
  {
    // The newest sample sits one slot before historyIndex. Adding length keeps the modulo
    // non-negative when historyIndex is 0, and history must be non-empty.
    return history[ (historyIndex + history.length - 1) % history.length].value;
  }
    


  /**
   * Accessor
   * 
   * @param value
   */
  
  public void setValue(int value)
  {
    LOGGER.entering(CLASS_NAME, "setValue", value);
    long now = System.currentTimeMillis();
    
    // Add the new value to the rolling total and drop the oldest one.
    rollingTotal = rollingTotal + value;
    history[historyIndex].value = value;
    history[historyIndex].time  = now;
    historyIndex = (historyIndex + 1)  %  history.length;
    // The order matters. After writing the new value and advancing, the slot now at historyIndex
    // is the oldest one, and it is subtracted. rollingTotal therefore covers the length - 1 newest
    // values, which is why the average divides by length - 1. With size 5, the total of 10, 20, 30
    // and 40 is 100, giving an average of 25.
    rollingTotal = rollingTotal - history[historyIndex].value;

    // Adjust the peak.  As soon as the hold duration has expired,
    // the value is adjusted upwards or downwards, whether it's
    // higher or lower than the previous value.
    int average  = (int) (rollingTotal / (history.length - 1));
    
    // The peak rises at once but falls only after holdDuration ms. With the default 2000 and a
    // peak set at t=1000, lower averages are ignored until after t=3000.
    if (average > peakValue || peakLastSet + holdDuration <  now) {
      peakValue  = average;
      peakLastSet = now;
    }

    // Increase the maximum value if necessary.
    if (value > (int) (0.80 * max))  max = (int) (1.2 * max);
    // The preceding line grows max by 20% once a value exceeds 80% of it. A value of 81 turns 100
    // into 120. Only clearHistory brings max back to 100.
    repaint();
  }
    


  /**
   * Accessor
   */
    
  public int getPeakValue()
  {
    return(this.peakValue);
  }
    


  /**
   * Accessor
   */
  
  public int getHoldDuration()
  {
    return(this.holdDuration);
  }



  /**
   * Accessor.
   * 
   * @param holdDuration - time in milliseconds
   */
    
  public void setHoldDuration(int holdDuration)
  {
    this.holdDuration = holdDuration;
  }



  /**
   * Accessor
   */
  
  public int getHistorySize() {
    return history.length;
  }



  /**
   * Accessor.  Clears the current history.
   * 
   * @param historySize - number of entries to keep
   */
  
  public void setHistorySize(int historySize) {
    // Sizes below 2 are raised to 2: setValue averages all slots but the oldest, so it needs two.
    if (historySize < 2)  historySize = 2;

    // An unchanged size keeps the current history. Any other size discards it and also resets peak
    // and max via clearHistory.
    if (history == null  ||  historySize != history.length) {
      history = new Sample[historySize];
      
      for (int i=0; i < history.length; ++i) {
        history[i] = new Sample();
      }
      
      clearHistory();
    }
  }
  


  /**
   * Clears the current rolling history and resets all values
   * to zero.
   */
  
  public void clearHistory() {
    for (int i=0; i<history.length; ++i) {
      history[i].value = 0;
      history[i].time  = 0;
    }
    
    historyIndex = 0;
    
    peakValue = 0;
    peakLastSet = 0;
    rollingTotal  = 0;

    // Resets max to 100 even if setMax set another value.
    max = 100;
  }
  


  /**
   * Render the PeakMeter.
   * 
   * @param g - graphics context provided for rendering
   * 
   * @delegates JPanel.paintComponent()
   */
    
  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    // Nothing to draw in a zero-sized component.
    if (getWidth() == 0 ||  getHeight() == 0) return;


    // Use a try-finally block to restore the transform of the graphics context
    // once it is rendered.
    Graphics2D g2 = (Graphics2D) g;
    AffineTransform saveXform = g2.getTransform();

    try {

      // Paint the back ground and a holder the boundary for the PeakMeter.
      // Respect the user's preferred insets while rendering.
      Insets insets = getInsets();

      int width =  getWidth () - insets.left - insets.right;
      int height = getHeight() - insets.top  - insets.bottom;
      g2.translate(insets.left, insets.top);


      // If the PeakMeter is oriented vertically, rotate the
      // Graphics2D context so the bar is painted upwards.
      
      if (orientation == Orientation.Vertical) {
        verticalTransform.setToIdentity();
        verticalTransform.quadrantRotate(-1);
        // Together with the rotation, this maps a point (x, y) to (y, height - x). x = 0 lands at
        // the bottom, so a bar drawn along x grows upward.
        verticalTransform.translate(-height, 0.0);
        g2.transform(verticalTransform);

        // Swap height and with because the graphics2D context was rotated and translated.
        int temp = width;
        width = height;
        height = temp;
      }

      g2.setColor(isEnabled() ? getBackground() : Color.GRAY);
      g2.fillRect(0, 0, width, height);


      if (isEnabled()) {
        // Paint the current value bar using the foreground color
        g2.setColor(getForeground());
        int average = (int) (rollingTotal / (history.length - 1));
        // Integer arithmetic, multiplying before dividing. With min 0, max 100, width 300 and
        // average 25, pos is 75. max must differ from min.
        int pos = (average - min) * width / (max - min);
        g2.fillRect(0, 0, pos, height);

        // Finally update the red peak value.
        g2.setColor(Color.RED);
        pos = (peakValue - min) * width / (max - min);
        // A 3-pixel-wide line centred on the peak position.
        g2.fillRect(pos - 1, 0, 3, height);
      }

    }


    finally {
      // Restores the transform changed for the insets and the vertical orientation, so painting
      // after this method is neither shifted nor rotated.
      g2.setTransform(saveXform);
    }
  };
  


  /**
   * Demo showing a horizontal and a vertical peak meter fed with random values.
   * 
   * @param args
   */
  
  public static void main(String[] args)
  {
    final JFrame frame = new JFrame();
    final PeakMeter pmHorizontal = new PeakMeter();
    pmHorizontal.setOrientation(Orientation.Horizontal);

    final PeakMeter pmVertical = new PeakMeter();
    pmVertical.setOrientation(Orientation.Vertical);

    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setBounds(100, 100, 376, 401);
    JPanel contentPane = new JPanel();
    contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
    frame.setContentPane(contentPane);
    contentPane.setLayout(null);


    pmHorizontal.setBounds(23, 12, 310, 25);
    contentPane.add(pmHorizontal);

    pmVertical.setBounds(21, 49, 30, 314);
    contentPane.add(pmVertical);

    JLabel lblPeakMeter = new JLabel("Peak Meter");
    lblPeakMeter.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    lblPeakMeter.setHorizontalAlignment(SwingConstants.CENTER);
    lblPeakMeter.setBounds(90, 102, 192, 37);
    contentPane.add(lblPeakMeter);


    frame.setVisible(true);


    Random random = new Random();
    
    // Values stay below 80, which is 80% of the initial max of 100, so the scale never grows in
    // the demo.
    for (int i=0; i < 100; ++i) {
      int r = random.nextInt(80);
      pmHorizontal.setValue(r);
      pmVertical.setValue(r);
      
      try {
        Thread.sleep( 300 );
      }
      
      catch (InterruptedException e) {
      }
    }
  }
}
