package dortatia.ui;

import dortatia.GeometryUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IndexColorModelSlider extends JPanel implements SwingConstants, MouseListener, MouseMotionListener, ComponentListener
{
	private static final String CLASS_NAME = "dortatia.ui.IndexColorModelSlider";
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
	private static final long serialVersionUID = 7538973737737693131L;
	private boolean useLinearGradientPaint = false;

	/**
	 * Codes selecting the low or the high slider.
	 */
	private final int LOW_SLIDER = 1, HIGH_SLIDER = 2;

	/**
	 * Orientation, HORIZONTAL (the default) or VERTICAL.
	 */
	int orientation = HORIZONTAL;

	/**
	 * The histogram.
	 */
	int[] histogram = null;

	/**
	 * Histogram start and end values.
	 */
	double histogramStart = 0, histogramEnd = 255;

	/**
	 * Minimum and maximum value for the slider plus histogram.
	 */
	double min = 0, max = 255;

	/**
	 * Current low value.
	 */
	double low = 0;

	/**
	 * Current high value.
	 */
	double high = 255;

	/**
	 * Labels the menu item that sets the low colour.
	 */
	String lowColourMenuItemText = "Set low colour...";

	/**
	 * Labels the menu item that sets the high colour.
	 */
	String highColourMenuItemText = "Set high colour...";

	/**
	 * Labels the menu item that swaps the high and low colours.
	 */
	String swapColoursMenuItemText = "Swap colours";

	/**
	 * Colours at the low and high ends.
	 */
	Color lowColour = Color.BLACK, highColour = Color.WHITE;

	public double getHistogramStart()
	{
		return histogramStart;
	}

	public void setHistogramStart(double histogramStart)
	{
		this.histogramStart = histogramStart;
	}

	public double getHistogramEnd()
	{
		return histogramEnd;
	}

	public void setHistogramEnd(double histogramEnd)
	{
		this.histogramEnd = histogramEnd;
	}

	public Color getHighColour()
	{
		return highColour;
	}

	public void setHighColour(Color highColour)
	{
		this.highColour = highColour;
	}

	public Color getLowColour()
	{
		return lowColour;
	}

	public void setLowColour(Color lowColour)
	{
		this.lowColour = lowColour;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
		// The histogram and the handles are drawn anew along the new track.
		componentResized(null);
	}

	/**
	 * The length of the track the handles move along: the width, or the height when VERTICAL.
	 */
	int trackLength()
	{
		return orientation == VERTICAL ? getHeight() : getWidth();
	}

	/**
	 * Where the pointer is along the track: from the left, or from the bottom when VERTICAL, as
	 * paintComponent flips y.
	 */
	int trackPosition(MouseEvent e)
	{
		return orientation == VERTICAL ? getHeight() - e.getY() : e.getX();
	}

	public double getMin()
	{
		return min;
	}

	public void setMin(double min)
	{
		this.min = min;
	}

	public double getMax()
	{
		return max;
	}

	public void setMax(double max)
	{
		this.max = max;
	}

	public String getLowColourMenuItemText()
	{
		return lowColourMenuItemText;
	}

	public void setLowColourMenuItemText(String lowColourMenuItemText)
	{
		this.lowColourMenuItemText = lowColourMenuItemText;
	}

	public String getHighColourMenuItemText()
	{
		return highColourMenuItemText;
	}

	public void setHighColourMenuItemText(String highColourMenuItemText)
	{
		this.highColourMenuItemText = highColourMenuItemText;
	}

	public String getSwapColoursMenuItemText()
	{
		return swapColoursMenuItemText;
	}

	public void setSwapColoursMenuItemText(String swapColoursMenuItemText)
	{
		this.swapColoursMenuItemText = swapColoursMenuItemText;
	}

	public IndexColorModelSlider()
	{
		this(HORIZONTAL, null, 0, 255, 0, 10, 245, 255);
	}

	public IndexColorModelSlider(int orientation, int[] histogram, double histogramStart, double histogramEnd, double min, double low, double high, double max)
	{
		if (orientation == HORIZONTAL || orientation == VERTICAL)
		{
			this.orientation = orientation;
		} else
		{
			throw new IllegalArgumentException("orientation not HORIZONTAL or VERTICAL");
		}
		this.histogram = histogram;
		this.histogramStart = histogramStart;
		this.histogramEnd = histogramEnd;
		this.min = min;
		this.low = low;
		this.high = high;
		this.max = max;
		// LinearGradientPaint is only in Java 6 and later. Only the first three characters are
		// compared, as text, so a version of exactly "1.5" leaves the gradient off and any version
		// that sorts after it turns it on.
		String javaVersion = System.getProperty("java.version");
		String version = javaVersion.substring(0, Math.min(3, javaVersion.length()));
		useLinearGradientPaint = version.compareTo("1.5") > 0;

		setup();
	}

	/**
	 * Transformed histogram for drawing.
	 */
	private GeneralPath histogramPath = null;
	/**
	 * The slider area at the high value, drawn when needed.
	 */
	private Area highSlider = null;
	/**
	 * The slider area at the low value, drawn when needed.
	 */
	private Area lowSlider = null;

	@Override
	public Dimension getMinimumSize()
	{
		return new Dimension(10, 10);
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		// When the component is resized, the cached shapes must be rebuilt for the new size.
		histogramPath = null;
		invertYTransform = null;
		highSlider = null;
		lowSlider = null;
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
	}

	public int[] getHistogram()
	{
		return histogram;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * Used to move the slider.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (!isEnabled())
		{
			return;
		}
		double oldLow = low, oldHigh = high;
		int x = trackPosition(e);

		if (x < 0)
		{
			x = 0;
		}
		// Clamped to the track length, so low and high stay between min and max.
		if (x > trackLength())
		{
			x = trackLength();
		}

		if (dragging == LOW_SLIDER)
		{
			// With min 0, max 255 and width 256, x 128 gives 0 + 128 * 255 / 256 = 127.5.
			low = min + x * (max - min) / trackLength();

			// Dragging one handle past the other pushes the other along, so low never ends above
			// high.
			if (low > high)
			{
				high = low;
			}
		} else if (dragging == HIGH_SLIDER)
		{
			high = min + x * (max - min) / trackLength();

			if (high < low)
			{
				low = high;
			}
		}

		// Listeners hear only real changes, but the repaint always happens.
		if (low != oldLow || high != oldHigh)
		{
			fireStateChanged();
		}

		repaint();
	}

	public double getLow()
	{
		return low;
	}

	public void setLow(double low)
	{
		this.low = low;
	}

	/**
	 * @param value
	 *            between min and max
	 * @return the fraction of histogram counts up to and including value.
	 */
	public double getPercentileForValue(double value)
	{
		if (value < min)
		{
			throw new IllegalArgumentException(value + " is < histogram min " + min);
		}
		if (value > max)
		{
			throw new IllegalArgumentException(value + " is > histogram max " + max);
		}

		// Scale value to histogram index range
		int valueIndex = ((int) (((value - min) / (max - min)) * (histogram.length - 1)));

		assert valueIndex >= 0 && valueIndex < histogram.length;

		int total = 0;
		for (int i : histogram)
		{
			total += i;
		}

		int partial = 0;
		for (int i = 0; i <= valueIndex; i++)
		{
			partial += histogram[i];
		}
		// An all-zero histogram makes this 0.0 / 0, which is NaN.
		return (double) partial / total;
	}

	/**
	 * @param percentile
	 *            between 0 and 1
	 * @return the image value between min and max, corresponding to percentile.
	 */
	public double getValueForPercentile(double percentile)
	{
		if (!(percentile < 0) && !(percentile > 1))
		{
			double result;
			int total = 0;
			for (int i : histogram)
			{
				total += i;
			}

			// Stops at the first bin whose running fraction reaches the target. With bins {1, 1,
			// 2} and 0.5, bin 0 reaches 0.25 and bin 1 reaches 0.5, so index is 1. With min 0 and
			// max 255 that gives 0 + 255 * 1 / 2 = 127.5.
			int index, partial = 0;
			for (index = 0; index < histogram.length; index++)
			{
				partial += histogram[index];
				if (((double) (partial)) / total >= percentile)
				{
					break;
				}
			}
			assert index >= 0 && index < histogram.length;

			// Scale value from histogram index range
			result = min + (max - min) * index / (histogram.length - 1);
			assert result >= min && result <= max;

			return result;

		} else
		{
			throw new IllegalArgumentException(percentile + " is not between 0 and 1");
		}
	}

	public double getHigh()
	{
		return high;
	}

	public void setHigh(double high)
	{
		this.high = high;
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (!isEnabled())
		{
			return;
		}
		// A press with Control held does not start a drag.
		if (e.isControlDown())
		{
			return;
		}
		final int slop = 30;
		int x = trackPosition(e);
		int lowX = (int) ((low - min) / (max - min) * trackLength());
		int highX = (int) ((high - min) / (max - min) * trackLength());
		int dLow = Math.abs(x - lowX);
		int dHigh = Math.abs(x - highX);

		// The low handle wins only if it is strictly closer, so equal distances go to the high
		// handle. A handle that sits off the component edge can be grabbed from any distance.
		if (dLow < dHigh && (dLow < slop || (lowX < 0)))
		{
			dragging = LOW_SLIDER;
		} else if (dHigh < slop || (highX > trackLength()))
		{
			dragging = HIGH_SLIDER;
		} else
		{
			dragging = DRAGGING_NONE;
		}

		// Runs the drag step at once, so a press moves the chosen handle to the pointer.
		mouseDragged(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * Draws the low or high slider handle at the given position.
	 */
	void drawSlider(Graphics2D g2, int pos, int sliderCode)
	{
		final int handleRadius = 7;
		// The shapes are built across a horizontal track. On a VERTICAL one they are mirrored about
		// the diagonal, so they lie across it at the position along it.
		final int across = orientation == VERTICAL ? getWidth() : getHeight();
		final AffineTransform place = orientation == VERTICAL ? new AffineTransform(0, 1, 1, 0, 0, pos) : AffineTransform.getTranslateInstance(pos, 0);

		if (sliderCode == HIGH_SLIDER)
		{
			if (highSlider == null)
			{
				// The shapes are built at x = 0 and moved to pos each time they are drawn. They
				// depend on the size across the track, so a resize clears them. The high handle
				// circle is centred at y = across, which ends up at the top after the flip in
				// paintComponent.
				highSlider = new Area(new Ellipse2D.Double(-handleRadius, across - handleRadius, handleRadius * 2, handleRadius * 2));
				highSlider.add(new Area(new Rectangle2D.Double(-1, 0, 3, across)));
			}
			Area a = highSlider.createTransformedArea(place);
			Color handleColour = isEnabled() ? getHighColour() : Color.GRAY;
			g2.setColor(handleColour);
			g2.fill(a);
			// The outline is white only when all three components are below 16. Any brighter
			// colour gets a black outline.
			Color outlineColour = (handleColour.getRGB() & 0x00f0f0f0) != 0 ? Color.BLACK : Color.WHITE;
			g2.setColor(outlineColour);
			g2.draw(a);
		} else if (sliderCode == LOW_SLIDER)
		{
			if (lowSlider == null)
			{
				lowSlider = new Area(new Ellipse2D.Double(-handleRadius, -handleRadius, handleRadius * 2, handleRadius * 2));
				lowSlider.add(new Area(new Rectangle2D.Double(-1, 0, 3, across)));
			}
			Area a = lowSlider.createTransformedArea(place);
			Color handleColour = isEnabled() ? getLowColour() : Color.GRAY;
			g2.setColor(handleColour);
			g2.fill(a);
			// The low handle uses a coarser test: it gets a white outline only when all three
			// components are below 128.
			Color outlineColour = (handleColour.getRGB() & 0x00808080) != 0 ? Color.BLACK : Color.WHITE;
			g2.setColor(outlineColour);
			g2.draw(a);
		} else
		{
			// This condition is always false, so it only has an effect when assertions are
			// enabled.
			assert "Bad slider code" == null;
		}
	}

	AffineTransform invertYTransform = null;
	GeneralPath minSliderPath = null;
	/**
	 * dragging is compared with LOW_SLIDER and HIGH_SLIDER, so DRAGGING_LOW and DRAGGING_HIGH must
	 * keep the same values, 1 and 2.
	 */
	static final int DRAGGING_NONE = 0, DRAGGING_LOW = 1, DRAGGING_HIGH = 2, DRAGGING_BRIGHTNESS = 3, DRAGGING_CONTRAST = 4;
	int dragging = DRAGGING_NONE;

	@Override
	public void paintComponent(Graphics g)
	{
		// With zero width or height the flip transform and the mapping to the component would have
		// no size to work with.
		if (getWidth() == 0 || getHeight() == 0)
		{
			return;
		}

		Graphics2D g2 = (Graphics2D) g;

		// The y flip must not carry over into later painting that uses the same Graphics. The
		// finally block restores the transform.
		final AffineTransform saveXform = g2.getTransform();

		try
		{
			if (invertYTransform == null)
			{
				// Maps y to height - y, so y = 0 is the bottom edge and the histogram grows
				// upward.
				invertYTransform = AffineTransform.getScaleInstance(1, -1);
				invertYTransform.translate(0, -getHeight());
			}
			g2.transform(invertYTransform);

			// Do fill
			if (isEnabled())
			{
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 1, getWidth() - 1, getHeight() - 1);
			}

			// Setup histogramPath
			if (histogramPath == null && histogram != null)
			{
				histogramPath = new GeneralPath();
				histogramPath.moveTo((float) min, 1);
				histogramPath.lineTo((float) histogramStart, 1);
				for (int i = 0; i < histogram.length; i++)
				{
					float x = (float) histogramStart + i * ((float) histogramEnd - (float) histogramStart) / histogram.length;
					// Heights are ln(count + 1) + 1, so an empty bin sits on the baseline at 1 and
					// a count of 99 rises to about 5.6. Bin i starts at histogramStart + i *
					// (histogramEnd - histogramStart) / length.
					histogramPath.lineTo(x, (float) (Math.log(histogram[i] + 1) + 1));
				}
				histogramPath.lineTo((float) histogramEnd, 1);
				histogramPath.lineTo((float) max, 1);
				histogramPath.closePath();
				if (orientation == VERTICAL)
				{
					histogramPath.transform(AffineTransform.getRotateInstance(Math.PI / 2));
				}

				Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
				AffineTransform at = GeometryUtilities.createMappingTransform(histogramPath.getBounds2D(), r, null);
				histogramPath.transform(at);
			}

			if (isEnabled())
			{
				// This solid colour stays in place whenever the gradient is not set.
				g2.setColor(highColour);
				// Do shading
				if (useLinearGradientPaint)
				{
					try
					{
						final Color[] colors = { lowColour, lowColour, highColour, highColour };
						// The fractions are the positions of low and high along the track. Below
						// low the fill is solid lowColour, above high it is solid highColour, and
						// in between it blends.
						final float[] dist = new float[] { 0, (float) ((low - min) / (max - min)), (float) ((high - min) / (max - min)), 1 };
						LinearGradientPaint lgp;
						// Keep the fractions strictly increasing
						if ((dist[1] <= dist[0]))
						{
							dist[1] = dist[0] + 0.000001f;
						} else if ((dist[1] >= dist[3]))
						{
							dist[1] = dist[3] - 0.000001f;
						}
						if ((dist[2] <= dist[0]))
						{
							dist[2] = dist[0] + 0.000001f;
						} else if ((dist[2] >= dist[3]))
						{
							dist[2] = dist[3] - 0.000001f;
						}
						if (dist[1] >= dist[2])
						{
							dist[1] = dist[2] - .0000005f;
						}
						if (orientation == HORIZONTAL)
						{
							lgp = new LinearGradientPaint(0, 0, getWidth(), 0, dist, colors);
						} else
						{
							lgp = new LinearGradientPaint(0, 0, 0, getHeight(), dist, colors);
						}
						g2.setPaint(lgp);
					} catch (Throwable e)
					{
						// Keep the solid colour if the gradient cannot be used
					}
				}
			} else
			{
				g2.setColor(Color.GRAY);
			}

			if (histogramPath != null)
			{
				g2.fill(histogramPath);
				g2.setColor(Color.BLACK);
				g2.draw(histogramPath);
			}

			// Draw sliders
			int x = (int) ((low - min) / (max - min) * trackLength());
			drawSlider(g2, x, LOW_SLIDER);
			x = (int) ((high - min) / (max - min) * trackLength());
			drawSlider(g2, x, HIGH_SLIDER);

			g2.setColor(Color.BLACK);
			g2.drawRect(0, 1, getWidth() - 1, getHeight() - 1);
			LOGGER.fine("paint() 5");
		} finally
		{
			LOGGER.fine("paint() finally");
			// Restore
			g2.setTransform(saveXform);
		}
		LOGGER.fine("paint() end");
	}

	public void setHistogram(int[] histogram, double start, double end)
	{
		this.histogram = histogram;
		this.histogramStart = start;
		this.histogramEnd = end;
		this.histogramPath = null;
	}

	void setup()
	{
		// The menu item labels are read here, during construction. Setting the label text
		// afterwards does not relabel the existing items.
		setPreferredSize(new Dimension(256, 30));

		addMouseListener(this);
		addMouseMotionListener(this);
		addComponentListener(this);

		final JPopupMenu popupMenu = new JPopupMenu();
		addPopup(this, popupMenu);

		mntmSetLowColour = new JMenuItem(getLowColourMenuItemText());
		mntmSetLowColour.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Color newColour = JColorChooser.showDialog((Component) e.getSource(), "Set low colour", lowColour);
				// Listeners are notified only when a new colour was chosen. A cancelled dialog
				// returns null.
				if (newColour != null && !newColour.equals(lowColour))
				{
					lowColour = newColour;

					repaint();
					fireStateChanged();
				}
			}
		});
		popupMenu.add(mntmSetLowColour);
		JMenuItem mntmSetHighColour = new JMenuItem(getHighColourMenuItemText());
		mntmSetHighColour.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Color newColour = JColorChooser.showDialog((Component) e.getSource(), "Set high colour", highColour);
				if (newColour != null && !newColour.equals(highColour))
				{
					highColour = newColour;

					repaint();
					fireStateChanged();
				}
			}
		});

		popupMenu.add(mntmSetHighColour);

		JMenuItem mntmSwapColours = new JMenuItem(getSwapColoursMenuItemText());
		mntmSwapColours.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Color temp = lowColour;
				lowColour = highColour;
				highColour = temp;

				repaint();
				// A swap always notifies listeners, even when both colours are equal.
				fireStateChanged();
			}
		});
		popupMenu.add(mntmSwapColours);

	}

	/**
	 * Only one ChangeEvent is needed per slider instance since the event's only (read-only) state is the source property. The source of events generated here is always "this". The event is lazily created the first time that an event notification is fired.
	 * 
	 */
	protected transient ChangeEvent changeEvent = null;
	private JMenuItem mntmSetLowColour;

	/**
	 * Adds a {@link ChangeListener} to the slider.
	 * 
	 * @param l
	 *            — the ChangeListener to add
	 */
	public void addChangeListener(ChangeListener l)
	{
		listenerList.add(ChangeListener.class, l);
	}

	/**
	 * Removes a {@link ChangeListener} from the slider.
	 * 
	 * @param l
	 *            — the ChangeListener to remove
	 */
	public void removeChangeListener(ChangeListener l)
	{
		listenerList.remove(ChangeListener.class, l);
	}

	/**
	 * Returns an array of all the ChangeListeners added to this IndexColorModelSlider with addChangeListener().
	 * 
	 * @return all of the ChangeListeners added or an empty array if no listeners have been added
	 */
	public ChangeListener[] getChangeListeners()
	{
		return listenerList.getListeners(ChangeListener.class);
	}

	/**
	 * Runs each {@link ChangeListener}'s <code>stateChanged</code> method.
	 */
	protected void fireStateChanged()
	{
		Object[] listeners = listenerList.getListenerList();
		// The list holds class and listener in pairs, and it is walked from the end. Listeners are
		// called in reverse order of adding, and all of them share one event.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ChangeListener.class)
			{
				if (changeEvent == null)
				{
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	// Popup menu
	private static void addPopup(Component component, final JPopupMenu popup)
	{
		component.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Which of press or release counts as the popup trigger differs between platforms,
				// so both are checked.
				if (e.isPopupTrigger())
				{
					showMenu(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e)
			{
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	public JMenuItem getMntmSetLowColour()
	{
		return mntmSetLowColour;
	}
}
