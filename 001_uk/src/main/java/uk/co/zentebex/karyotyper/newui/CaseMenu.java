package uk.co.zentebex.karyotyper.newui;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The Case menu. It always lists the application's case entries first, followed by the case
 * window's actions when a view is given.
 */
public class CaseMenu extends JMenu {

    /**
     * Creates the menu with the case window's actions.
     *
     * @param view the case window associated with this menu
     */
    public CaseMenu(CaseView view) {
        this();
        if (view != null) {
            addSeparator();
            add(new JMenuItem(view.actionOpenSelected));
            add(new JMenuItem(view.actionImportMetaphase));
            add(new JMenuItem(view.actionRenameKaryotype));
            add(new JMenuItem(view.actionSepciesChangeSelected));
            add(new JMenuItem(view.actionDeleteSelected));
            addSeparator();
            add(new JMenuItem(view.actionShowCaseInfo));
            add(new JMenuItem(view.actionCloseCase));
            add(new JMenuItem(view.actionDeleteCase));
        }
    }

    public CaseMenu() {
        super(STString.getString("menu.case"));
        add(new JMenuItem(CaseView.newCaseAction));
        add(new JMenuItem(CaseView.openCaseAction));
        add(new JMenuItem(SmartTypeApplication.getInstance().openAction));
        addSeparator();
        add(new JMenuItem(CaseView.chooseCaseRootAction));
        add(new JMenuItem(CaseView.downlaodExampleCasesAction));
    }
}
