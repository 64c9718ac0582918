/*
 * Builds the Karyotype menu. The no-argument constructor always adds the application-wide options
 * and security-key items, plus quit except on macOS. The editor constructor chains to it and then
 * appends, after a separator, the editor's document actions: close, save, export, print, layout,
 * threshold, options and info. The editor is registered as the menu listener so it can respond
 * when the menu is opened.
 */
package uk.co.zentebex.karyotyper.newui;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import uk.co.zentebex.util.AbstractPlatformUtils;

public class KaryotypeMenu extends JMenu {

    /**
     * Creates the menu with the editor's actions.
     *
     * @param editor the editor associated with this menu
     */
    public KaryotypeMenu(KaryotypeEditor editor) {
        // Runs the no-argument constructor first, so application-level items always appear above
        // the editor-specific ones.
        this();
        if (editor != null) {
            addSeparator();
            add(new JMenuItem(editor.closeAction));
            add(new JMenuItem(editor.saveAction));
            add(new JMenuItem(editor.saveAsAction));
            add(new JMenuItem(editor.exportKaryotypeAction));
            add(new JMenuItem(editor.exportMetaphaseAction));
            add(new JMenuItem(editor.printAction));
            add(new JMenuItem(editor.printTemplateAction));
            add(new JMenuItem(editor.pageFormatAction));
            add(new JMenuItem(editor.layoutFramesAction));
            add(new JMenuItem(editor.thresholdAction));
            add(new JMenuItem(editor.showOptionsAction));
            add(new JMenuItem(editor.showInfoAction));

            addMenuListener(editor);
        }
    }

    public KaryotypeMenu() {
        super(STString.getString("menu.karyotype"));
        add(new JMenuItem(SmartTypeApplication.getInstance().showOptionsAction));
        add(new JMenuItem(SmartTypeApplication.getInstance().installSecurityKeyAction));
        // On macOS quit is skipped here, so it does not appear in this menu.
        if(!AbstractPlatformUtils.isMac()) {
            add(new JMenuItem(SmartTypeApplication.getInstance().quitAction));
        }
    }

    protected KaryotypeMenu(String s) {
        super(s);
    }

    protected KaryotypeMenu(Action a) {
        super(a);
    }

    protected KaryotypeMenu(String s, boolean b) {
        super(s, b);
    }
}
