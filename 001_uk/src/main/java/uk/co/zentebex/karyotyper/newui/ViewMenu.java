/*
 * Builds the View menu. Given an editor, it adds a check-box item for each of that editor's
 * display toggles and a plain item for its view-swap action. It also registers the editor to hear
 * when the menu is selected.
 */
package uk.co.zentebex.karyotyper.newui;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ViewMenu extends JMenu {

	public ViewMenu(KaryotypeEditor editor) {
		this();
		// With a null editor the menu stays empty and keeps only the "menu.view" title set by the
		// no-argument constructor.
		if (editor != null) {
			add(new JCheckBoxMenuItem(editor.imagePaletteAction));
			add(new JCheckBoxMenuItem(editor.showOutlinesAction));
			add(new JCheckBoxMenuItem(editor.showMFISHAction));
			add(new JCheckBoxMenuItem(editor.showMFISHBandingAction));
			add(new JCheckBoxMenuItem(editor.showCentromeresAction));
			add(new JCheckBoxMenuItem(editor.showClassLabelsAction));
			add(new JCheckBoxMenuItem(editor.showIdeogramsAction));
			add(new JCheckBoxMenuItem(editor.showTintsAction));
			add(new JCheckBoxMenuItem(editor.showCrossesAction));
			add(new JMenuItem(editor.swapViewAction));
			addMenuListener(editor);
		}

	}

	public ViewMenu() {
		super(STString.getString("menu.view"));
	}

	protected ViewMenu(String text) {
		super(text);
	}

	protected ViewMenu(Action action) {
		super(action);
	}

	protected ViewMenu(String text, boolean textIsPressedLabel) {
		super(text, textIsPressedLabel);
	}

}
