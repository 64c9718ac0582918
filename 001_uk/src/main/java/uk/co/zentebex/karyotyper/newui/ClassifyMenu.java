/*
 * Builds a Classify menu from a karyotype editor's classification actions, with the two M-FISH
 * actions after a separator, and registers the editor to hear when the menu is selected,
 * deselected or cancelled.
 */
package uk.co.zentebex.karyotyper.newui;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The Classify menu of a karyotype editor.
 */
public class ClassifyMenu extends JMenu {

    public ClassifyMenu(KaryotypeEditor editor) {
        super(STString.getString("menu.classify"));
        add(new JMenuItem(editor.autoClassifyAction));
        add(new JMenuItem(editor.unclassifyAllAction));
        add(new JMenuItem(editor.classifyBySizeAction));
        // M-FISH
        addSeparator();
        add(new JMenuItem(editor.computeMFISHAction));
        add(new JMenuItem(editor.classifyByMFISHAction));

        addMenuListener(editor);
    }
}
