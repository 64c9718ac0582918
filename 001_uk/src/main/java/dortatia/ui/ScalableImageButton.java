package dortatia.ui;

import dortatia.GeometryUtilities;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Button that paints an image scaled to fit its current size.
 */
public class ScalableImageButton extends JButton
{
	private static final long serialVersionUID = -9221413167775311228L;

	/**
	 * Test run method with a single image button.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(400,400);
				frame.getContentPane().setLayout(new GridBagLayout());
				frame.setLocationRelativeTo(null);
				
				ScalableImageButton scalableImageButton = new ScalableImageButton();
				ImageIcon icon = new ImageIcon(ScalableImageButton.class.getResource("/images/Optical Illusion.png"));
				scalableImageButton.setImage(icon.getImage());
				scalableImageButton.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
				
				frame.getContentPane().add(scalableImageButton);
				
				frame.setVisible(true);
			}
		});
	}

	private static final String CLASS_NAME = "dortatia.ui.ScalableImageButton";

	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Drawn over whatever super.paintComponent painted; null draws nothing extra.
	 */
	Image image = null;

	

	/**
	 * Sets the image to display.
	 * @param image
	 */
	public void setImage(Image image)
	{
		LOGGER.entering(CLASS_NAME, "setImage");
		
		// Does not repaint, so the new image appears on the next paint.
		this.image = image;
	}
		
	/**
	 * Reused on every paint to avoid allocating rectangles each time; this assumes painting only
	 * on the event thread.
	 */
	Rectangle dstRect = new Rectangle();
	Rectangle srcRect = new Rectangle();
	Rectangle targetRect = new Rectangle();
	
	@Override
	protected void paintComponent(Graphics g) 
	{
		LOGGER.entering(CLASS_NAME, "paintComponent");
		
		
		int inset = 8;	// Inset image so it does not touch border of button
		
		super.paintComponent(g);
		
		if(image == null)
		{
			return;	// Nothing to plot
		}
		
		// getWidth and getHeight return -1 while the image is still loading, which gives a
		// negative source size.
		srcRect.setBounds(0, 0, image.getWidth(null), image.getHeight(null));
		dstRect.setBounds(inset, inset, getWidth()-2*inset, getHeight()-2*inset);
		
		// Scale and centre the source rect to the destination rect
		GeometryUtilities.scaleRectToRect(srcRect, dstRect, targetRect);
		
		// Clears the inset area so anything super painted there does not show around the scaled
		// image.
		g.setColor(getBackground());
		g.fillRect(dstRect.x, dstRect.y, dstRect.width, dstRect.height);
		g.drawImage(image, targetRect.x, targetRect.y, targetRect.width, targetRect.height, null);
	}

	
}
