package dortatia.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Common code to support the MultiActionToggleButton and the MultiActionButton
 * 
 *
 */
class MultiActionHelper implements ActionListener {


    /**
     * The JButton or JToggleButton that this instance is a helper for.
     */
    AbstractButton button;


    /**
     * A polygon in the shape of a triangle used to render the infornation
     * that a button contains a PopupMenu
     */
    Polygon popupMenuTriangle = null;


    /**
     * The PopupMenu that contains the multiple actions
     */
    private JPopupMenu popup;


    /**
     * Keyed by Action.NAME, which is also the menu item text, so names must be unique. A later
     * action with the same name replaces the earlier one here, though both still get menu items.
     */
    HashMap<String, Action> actionmap = new HashMap<String, Action>();


    // Preferences key under which the name of the selected action is stored.
    String name;


    /**
     * May be null. The selected action is then neither restored nor stored.
     */
    Preferences prefs;


    /**
     * Constructor
     * 
     * @param button
     * @param actions
     * @param intialActionIndex
     * @param buttonName
     * @param prefs
     */
    MultiActionHelper(final AbstractButton button, Action[] actions, int intialActionIndex, String buttonName,
                    Preferences prefs) {
        this.button = button;
        this.name = buttonName;
        this.prefs = prefs;

        for (Action action : actions)
            actionmap.put((String) action.getValue(Action.NAME), action);

        popupMenuTriangle = new Polygon();
        popupMenuTriangle.addPoint(8, 0);
        popupMenuTriangle.addPoint(8, 8);
        popupMenuTriangle.addPoint(0, 8);

        popup = new JPopupMenu();

        for (Action action : actions) {
            String actionName = (String) action.getValue(Action.NAME);
            Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
            if (icon == null)
                icon = (Icon) action.getValue(Action.LARGE_ICON_KEY);
            JMenuItem menuItem = new JMenuItem(actionName, icon);
            menuItem.addActionListener(this);
            popup.add(menuItem);
        }

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The 10x10 pixel zone in the lower-right corner matches where paintComponent
                // draws the triangle. A press there opens the menu even when it is not the
                // platform's popup trigger.
                if (e.isPopupTrigger() || e.getX() >= button.getWidth() - 10 && e.getY() >= button.getHeight() - 10) {
                    // Use a trick to ensure the button does not stay 'pushed in' or 'selected' when the popup is visible.
                    Component c = e.getComponent();
                    c.setEnabled(false);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                    c.setEnabled(true);
                }
            }
        });


        // intialActionIndex must be a valid index into actions. A stored preference overrides it.
        String initialActionName = (String) actions[intialActionIndex].getValue(Action.NAME);
        if (prefs != null)
            initialActionName = prefs.get(buttonName, initialActionName);
        selectActionByName(initialActionName);
    }


    public void selectActionByName(String actionName) {
        if (prefs != null)
            prefs.put(name, actionName);
        // A name not in actionmap, such as a stored name for an action no longer passed in, sets a
        // null action.
        button.setAction(actionmap.get(actionName));
    }


    /**
     * Render a triangle on the button to show that a multiple actions are available on the button.
     * 
     * @param g
     */
    void paintComponent(Graphics g) {
        if (popup == null)
            return;

        // Draw the triangle
        Graphics2D g2 = (Graphics2D) g;
        // Puts the 8x8 triangle 2 pixels in from the right and bottom edges, inside the click zone
        // used by mousePressed.
        // The same Graphics paints the border next, so the translation is undone.
        g2.translate(button.getWidth() - 10, button.getHeight() - 10);
        g2.fill(popupMenuTriangle);
        g2.translate(-(button.getWidth() - 10), -(button.getHeight() - 10));
    }


    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            String menuItemName = ((JMenuItem) ae.getSource()).getText();
            selectActionByName(menuItemName);
            // Choosing a menu item both makes that action the default and runs it right away with
            // the menu's event.
            button.getAction().actionPerformed(ae);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
