/*
 * Builds a test window that stacks two grid layers and a drawing view in one layered area, with
 * toolbars on the east, north and south sides. The layer number passed to add decides paint order,
 * higher on top, and OverlayLayout makes the layers share the same space instead of being placed
 * side by side. The east toolbar holds a two-column panel of labelled buttons and is then switched
 * to floating through its BasicToolBarUI when the current look and feel supplies one. The main
 * method builds and shows the frame on the event dispatch thread.
 */
package dortatia.ui.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.geom.AffineTransform;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicToolBarUI;

public class DrawingPaletteFrame extends JFrame {

	private JComponent contentPane;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Swing components must be created and shown on the event dispatch thread, so construction
		// is queued there rather than run on the main thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					DrawingPaletteFrame frame = new DrawingPaletteFrame();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public DrawingPaletteFrame() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		// A JLayeredPane paints children by layer number, so the Integer constraints 1, 2 and 3
		// below put the fine grid at the bottom and the drawing view on top.
		contentPane = new JLayeredPane();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new OverlayLayout(contentPane));
		JPanel framePanel = new JPanel(new BorderLayout());
		framePanel.add(contentPane, BorderLayout.CENTER);
		setContentPane(framePanel);
		
		GridComponent grid;
		grid = new GridComponent( new Color( 0xFFC8C8 ), 10, 10 );
		contentPane.add(grid, Integer.valueOf(1));
		
		// The second grid has a 100-pixel pitch, is drawn in black and is given a rotation of pi/4
		// (45 degrees) as its affine transform.
		grid = new GridComponent( Color.BLACK, 100, 100);
		contentPane.add(grid, Integer.valueOf(2));
		grid.setAffineTransform( AffineTransform.getRotateInstance(Math.PI/4.0) );

		DrawingView drawingView = new DrawingView();
		contentPane.add(drawingView, Integer.valueOf(3));
		drawingView.setScale(0.5);
		
		JToolBar toolBar = new JToolBar("Annotaion", SwingConstants.VERTICAL);
		toolBar.setRollover(true);
		framePanel.add(toolBar, BorderLayout.EAST);
		
		JPanel panel = new JPanel();
		toolBar.add(panel);
		// Zero rows with two columns lets the grid add rows as needed: the 2 + 22 + 4 + 18 = 46
		// buttons fill 23 rows of two.
		panel.setLayout(new GridLayout(0, 2, 0, 0));
		
		JButton button = new JButton("+");
		panel.add(button);
		
		button = new JButton("-");
		panel.add(button);
		
		for( int i = 1; i <= 22; i++ ) {
			button = new JButton(""+i);
			panel.add(button);
		}
		
		button = new JButton("X");
		panel.add(button);
		
		button = new JButton("Y");
		panel.add(button);
		
		button = new JButton("W");
		panel.add(button);
		
		button = new JButton("Z");
		panel.add(button);
		
		for( int i = 23; i <= 40; i++ ) {
			button = new JButton(""+i);
			panel.add(button);
		}
		
		toolBar.add(new JButton("New button"));
		
		toolBar.addSeparator();
		
		button = new JButton("Extra");
		toolBar.add(button);
		
		JToolBar topToolBar = new JToolBar();
		framePanel.add(topToolBar, BorderLayout.NORTH);
		
		topToolBar.add(new JButton("New button"));
		
		topToolBar.add(new JButton("New button"));
		
		JToolBar bottomToolBar = new JToolBar();
		framePanel.add(bottomToolBar, BorderLayout.SOUTH);
		
		bottomToolBar.add(new JButton("New button"));
		
		bottomToolBar.add(new JButton("New button"));
		
		bottomToolBar.add(new JToggleButton("New toggle button"));
		
		bottomToolBar.add(new JToggleButton("New toggle button"));
		
		// setFloating exists only on BasicToolBarUI, so the delegate is checked before the cast;
		// other look-and-feel delegates leave the toolbar docked.
		ToolBarUI ui = toolBar.getUI();
		if (ui instanceof BasicToolBarUI) {
			System.out.printf("There is hope\n");
	        BasicToolBarUI basicToolBarUI = (BasicToolBarUI)toolBar.getUI();
	        basicToolBarUI.setFloating(true, new Point(500, 500));
	    }
		else {
			System.out.printf("There is no hope\n");
		}
	}

}
