/*
 * Builds the Edit menu from actions owned by a KaryotypeEditor, split by separators into
 * selection, tool-mode, editing, transforming, cross-bar and undo/redo groups. The tool modes are
 * radio-button items sharing one ButtonGroup, so checking one mode unchecks the previous one. The
 * editor is registered as the menu's listener so it is told when the menu opens and closes. With a
 * null editor only the titled, empty menu is created.
 */
package uk.co.zentebex.karyotyper.newui;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class EditMenu extends JMenu {

    /**
     * Shared by the selection and tool-mode items so that at most one of them is shown as selected
     * at a time.
     */
    private final ButtonGroup menuItemGroup = new ButtonGroup();

    public EditMenu(final KaryotypeEditor editor) {
        // Delegates to the no-argument constructor to obtain the localised "menu.edit" title
        // before any items are added.
        this();
        if (editor != null) {

            // Selectors
            JMenuItem menuItem = new JMenuItem(editor.selectAllAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            menuItem = new JMenuItem(editor.toggleSelectionAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            // Selector/editors
            menuItem = new JRadioButtonMenuItem(editor.selectAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            menuItem = new JRadioButtonMenuItem(editor.freeHandCutAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            menuItem = new JRadioButtonMenuItem(editor.polygonCutAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            menuItem = new JRadioButtonMenuItem(editor.overlapAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            menuItem = new JRadioButtonMenuItem(editor.joinAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            menuItem = new JRadioButtonMenuItem(editor.eraseAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            menuItem = new JRadioButtonMenuItem(editor.rotateAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            menuItem = new JRadioButtonMenuItem(editor.shiftAction);
            add(menuItem);
            menuItemGroup.add(menuItem);
            // Editors
            addSeparator();
            add(new JMenuItem(editor.erodeAction));
            add(new JMenuItem(editor.dilateAction));
            add(new JMenuItem(editor.fillAction));
            add(new JMenuItem(editor.splitAction));
            add(new JMenuItem(editor.deleteAction));
            // Transformers
            addSeparator();
            add(new JMenuItem(editor.flipAction));
            add(new JMenuItem(editor.mirrorAction));
            add(new JMenuItem(editor.includeAction));
            add(new JMenuItem(editor.excludeAction));
            add(new JMenuItem(editor.shiftUpAction));
            add(new JMenuItem(editor.shiftDownAction));
            // Cross bar functions
            addSeparator();
            add(new JMenuItem(editor.addCrossAction));
            add(new JMenuItem(editor.removeCrossAction));
            add(new JMenuItem(editor.removeAllCrossesAction));
            // Undo Redo
            addSeparator();
            add(new JMenuItem(editor.undoAction));
            add(new JMenuItem(editor.redoAction));
            addSeparator();

            // Registered last, after all items exist, so the editor can update them in response to
            // menu events.
            addMenuListener(editor);
        }
    }

    public EditMenu() {
        super(STString.getString("menu.edit"));
    }

    protected EditMenu(String s) {
        super(s);
    }

    protected EditMenu(Action a) {
        super(a);
    }

    protected EditMenu(String s, boolean b) {
        super(s, b);
    }

}
