package uk.co.zentebex.karyotyper.newui;

import java.awt.event.ActionListener;

/**
 * An action of one case window. It is built in the view's field initialisers, so it keeps the view
 * but reads nothing from it.
 */
public class CaseFolderAction extends SmartTypeApplicationAction {

    final CaseView view;

    CaseFolderAction(String command, CaseView view, ActionListener actionListener) {
        super(command, actionListener);
        this.view = view;
    }
}
