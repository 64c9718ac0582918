/*
 * A button that holds several actions: given more than one, it hands them to a MultiActionHelper
 * and lets that helper paint over the normal button. The demo in main fills a frame with a menu
 * and a toolbar, shows the button with three icon actions, and adds a plain beep action for
 * comparison. With one action or none, the button stays a plain JButton.
 */
package dortatia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class MultiActionButton extends JButton
{

	/**
	 * Stays null unless more than one action is given, so every use of it checks for null first.
	 */
	MultiActionHelper helper;

	/**
	 * initialActionIndex is set to 0, buttonName is null, prefs are null.
	 * 
	 * @param actions
	 */
	public MultiActionButton(Action[] actions)
	{
		this(actions, 0, null, null);
	}

	/**
	 * @param actions
	 * @param intialActionIndex
	 * @param buttonName
	 *            May be null
	 * @param prefs
	 *            May be null
	 */
	public MultiActionButton(Action[] actions, int intialActionIndex, String buttonName, Preferences prefs)
	{
		super();
		// With null, an empty array or a single action, no helper is made and the constructor
		// attaches no action to the button, so it paints and behaves as a bare JButton.
		if (actions != null && actions.length > 1)
		{
			helper = new MultiActionHelper(this, actions, intialActionIndex, buttonName, prefs);
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// The helper draws after the standard button painting, so whatever it paints lies on top
		// of the button's own look.
		super.paintComponent(g);
		if (helper != null)
		{
			helper.paintComponent(g);
		}
	}

	/**
	 * Sample to demo MultiActionButton.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		final Preferences prefs = Preferences.userNodeForPackage(MultiActionButton.class);
		final JFrame frame = new JFrame();
		frame.setPreferredSize(new Dimension(600, 400));

		JToolBar toolBar = new JToolBar();
		frame.getContentPane().add(toolBar, BorderLayout.NORTH);

		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		JMenu menu = new JMenu("First Menu");
		menuBar.add(menu);
		Image[] images = new Image[3];
		Image[] largeImages = new Image[3];

		try
		{
			// The leading slash makes each resource path start at the classpath root; the p24 and
			// p48 folders supply the small and large icon for each of the three actions.
			images[0] = ImageIO.read(MultiActionButton.class.getResource("/glassyIcons/p24/heart.png"));
			images[1] = ImageIO.read(MultiActionButton.class.getResource("/glassyIcons/p24/arrow-down.png"));
			images[2] = ImageIO.read(MultiActionButton.class.getResource("/glassyIcons/p24/arrow-right.png"));

			largeImages[0] = ImageIO.read(MultiActionButton.class.getResource("/glassyIcons/p48/heart.png"));
			largeImages[1] = ImageIO.read(MultiActionButton.class.getResource("/glassyIcons/p48/arrow-down.png"));
			largeImages[2] = ImageIO.read(MultiActionButton.class.getResource("/glassyIcons/p48/arrow-right.png"));
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}

		Action[] actions = new Action[3];

		for (int i = 0; i < actions.length; i++)
		{
			final int index = i;

			actions[i] = new AbstractAction("Action " + i)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					System.out.printf("action %s fired\n", index);
				}
			};
			actions[i].putValue(Action.SMALL_ICON, new ImageIcon(images[i]));
			actions[i].putValue(Action.LARGE_ICON_KEY, new ImageIcon(largeImages[i]));
			// VK_0 + i gives the keys 0, 1 and 2 for actions 0 to 2, each combined with the META
			// modifier.
			actions[i].putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0 + i, InputEvent.META_MASK));
			menu.add(actions[i]);
		}

		// Index 0 makes the first action the initial one; the name and the preferences node are
		// passed on to the helper.
		final MultiActionButton mab = new MultiActionButton(actions, 0, "Button1", prefs);
		mab.setVerticalTextPosition(SwingConstants.BOTTOM);
		mab.setHorizontalTextPosition(SwingConstants.CENTER);

		toolBar.add(mab);
		{
			Action beep = new AbstractAction("Beep")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Toolkit.getDefaultToolkit().beep();
					System.out.printf("Beep!\n");
				}
			};
			beep.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
			beep.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.META_MASK));
			beep.putValue(Action.SHORT_DESCRIPTION, "I go beep! B");

			menu.add(beep);
			toolBar.add(beep);
		}

		// Pack and display the window.
		frame.pack();
		// Closing the frame ends the whole program.
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

}
