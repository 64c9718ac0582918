/*
 * Provides the Window menu, which is rebuilt each time it opens. It lists the open karyotype
 * editors and case views, then the arrangement actions, the about action and the composite-view
 * toggle. The arrangement actions all call handleArrangeWindows. It staggers or tiles every open
 * editor across the screen, and leaves the left side for the composite view when that view is
 * open.
 */
package uk.co.zentebex.karyotyper.newui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import uk.co.zentebex.karyotyper.newui.view.CompositeView;
import uk.co.zentebex.util.AbstractPlatformUtils;

public class WindowsMenu extends JMenu {
	SmartTypeApplicationAction staggerWindowsAction = new SmartTypeApplicationAction("staggerWindows",
			e -> handleArrangeWindows(true, 1));
	SmartTypeApplicationAction zoomWindowsAction = new SmartTypeApplicationAction("zoomWindows",
			e -> handleArrangeWindows(false, 1));
	SmartTypeApplicationAction twoUpWindowsAction = new SmartTypeApplicationAction("twoUpWindows",
			e -> handleArrangeWindows(true, 2));
	private static final String CLASS_NAME = WindowsMenu.class.getName();
	final static Logger logger = Logger.getLogger(CLASS_NAME);

	public WindowsMenu() {
		super(STString.getString("menu.window"));
		addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent e) {
			}

			public void menuDeselected(MenuEvent e) {
			}

			// Items are rebuilt on each selection, after removeAll, so the list matches the
			// windows open now; each window group gets a separator only when it is non-empty.
			public void menuSelected(MenuEvent e) {
				WindowsMenu.this.removeAll();
				List<KaryotypeEditor> editors = KaryotypeEditor.getOpenKaryotypeEditors();
				if (editors.size() > 0) {
					for (KaryotypeEditor document : editors) {
						WindowsMenu.this.add(new JMenuItem(new STWindowAction(document)));
					}
					WindowsMenu.this.addSeparator();
				}

				List<CaseView> caseViews = CaseView.getOpenCaseFolderViews();
				if (caseViews.size() > 0) {
					for (CaseView document : caseViews) {
						WindowsMenu.this.add(new JMenuItem(new STWindowAction(document)));
					}
					WindowsMenu.this.addSeparator();
				}

				WindowsMenu.this.add(new JMenuItem(staggerWindowsAction));
				WindowsMenu.this.add(new JMenuItem(zoomWindowsAction));
				WindowsMenu.this.add(new JMenuItem(twoUpWindowsAction));
				WindowsMenu.this.add(new JMenuItem(SmartTypeApplication.getInstance().aboutAction));
				WindowsMenu.this.addSeparator();
				JCheckBoxMenuItem cb = new JCheckBoxMenuItem(CompositeView.showCompositeViewAction);
				// The composite-view toggle is disabled while no editor is open.
				cb.setEnabled(editors.size() > 0);
				WindowsMenu.this.add(cb);
			}
		});
	}

	public static void handleArrangeWindows(boolean stagger, int nUp) {
		List<KaryotypeEditor> editors = KaryotypeEditor.getOpenKaryotypeEditors();
		int numberOfWindows = editors.size();

		Rectangle layoutArea = AbstractPlatformUtils.getScreenBounds(null);

		Rectangle cvBounds = null;

		// An open composite view is moved to the top-left, and the layout area then starts at its
		// right edge and shrinks by its width.
		if (CompositeView.isCompositeViewOpen()) {
			CompositeView cv = CompositeView.getInstance();
			cv.setLocation(0, 0);
			cvBounds = cv.getBounds(cvBounds);
			layoutArea.width = layoutArea.width - cvBounds.width;
			layoutArea.x = cvBounds.width;
		}

		int xSTAGGER = stagger ? 15 : 0; // number of pixels to skip
		int ySTAGGER = stagger ? 25 : 0; // number of pixels to skip
		// Staggering takes 15 pixels across and 25 down for each window after the first, e.g. 4
		// staggered windows on a 1600-wide area leave 1600 - 3*15 = 1555 pixels, which is split
		// into nUp columns.
		int availableWidth = layoutArea.width - ((numberOfWindows - 1) * xSTAGGER);
		int availableHeight = layoutArea.height - ((numberOfWindows - 1) * ySTAGGER);

		int columnWidth = availableWidth / nUp;

		int column = 0;
		int row = 0;
		for (KaryotypeEditor editor : editors) {

			Dimension preferredSize = editor.getPreferredSize();
			// Each window is capped at its preferred size, so it may be narrower than its column.
			int windowWidth = columnWidth < preferredSize.width ? columnWidth : preferredSize.width;
			int windowheight = availableHeight < preferredSize.height ? availableHeight : preferredSize.height;
			// Example with nUp 2 and stagger on: the third editor has column 0 and row 1, so x =
			// layoutArea.x + 0 + (0 + 1*2)*15 = layoutArea.x + 30, and y = layoutArea.y + 25.
			int windowPositionX = layoutArea.x + (column * windowWidth) + ((column + (row * nUp)) * xSTAGGER);
			int windowPositionY = layoutArea.y + (row * ySTAGGER);
			editor.setBounds(windowPositionX, windowPositionY, windowWidth, windowheight);

			editor.toFront();
			editor.setVisible(true);

			// After nUp windows the column wraps to 0 and a new row starts lower by one stagger
			// step.
			if (++column >= nUp) {
				column = 0;
				row++;
			}
		}
	}

	@SuppressWarnings("serial")
	class STWindowAction extends AbstractAction {
		JFrame document;

		STWindowAction(JFrame document) {
			super(document.getTitle());
			this.document = document;
		}

		/**
		 * Choosing a window entry brings that window to the front and shows it.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (document != null) {
				document.toFront();
				document.setVisible(true);
			}
		}
	}
}
