package dortatia.ui;

import dortatia.GeometryUtilities;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Component that paints an image scaled to fit inside its insets, keeping the aspect ratio and
 * centred (as ScalableImageButton does).
 */
public class PictureHolder extends JComponent
{
	private static final long serialVersionUID = 1L;

	private static final String CLASS_NAME = "dortatia.ui.PictureHolder";

	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

	/**
	 * The image painted; null paints only the background.
	 */
	private Image image = null;

	private final Rectangle dstRect = new Rectangle();
	private final Rectangle srcRect = new Rectangle();
	private final Rectangle targetRect = new Rectangle();

	public PictureHolder()
	{
		this(null);
	}

	public PictureHolder(Image image)
	{
		this.image = image;
	}

	/**
	 * Sets the image to display and repaints.
	 * @param image the image, or null for none
	 */
	public void setImage(Image image)
	{
		LOGGER.entering(CLASS_NAME, "setImage");

		this.image = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if (isOpaque())
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		// The size is -1 while the image is still loading; the observer repaints once it is known.
		if (image == null || image.getWidth(this) <= 0 || image.getHeight(this) <= 0)
		{
			return;
		}

		Insets insets = getInsets();
		srcRect.setBounds(0, 0, image.getWidth(this), image.getHeight(this));
		dstRect.setBounds(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
		if (dstRect.width <= 0 || dstRect.height <= 0)
		{
			return;
		}

		// Scale and centre the source rect to the destination rect
		GeometryUtilities.scaleRectToRect(srcRect, dstRect, targetRect);

		g.drawImage(image, targetRect.x, targetRect.y, targetRect.width, targetRect.height, this);
	}
}
