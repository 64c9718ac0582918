package dortatia.ui;

import java.awt.Graphics;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * Multi-Action buttons are JButtons or JToggleButtons which have multiple possible actions.
 * 
 * Each button displays a little triangle in the lower right hand corner.
 * When the button is pressed on the little triangle, a menu pops up showing each available action.
 * When the user selects one of the menu items, that action is performed
 * and it becomes the default action that will be performed if the button itself is pressed.
 * 
 *
 */
public class MultiActionToggleButton extends JToggleButton {

    // Kept so the little triangle in the lower-right hand corner can be painted.
    // Null when fewer than two actions were given.
    MultiActionHelper helper;


    /**
     * Constructor
     * 
     * @param actions
     */
    public MultiActionToggleButton(Action[] actions) {
        // Selects the first action and persists nothing.
        this(actions, 0, null, null);
    }


    /**
     * Constructor
     * 
     * @param actions
     * @param buttonName - The button name must be unique for this particular button
     * @param prefs - The application (or module?) preferences to read to determine the user's preferred default action
     */
    public MultiActionToggleButton(Action[] actions, int intialActionIndex, String buttonName, Preferences prefs) {
        // With no actions or only one, no helper is made. There is then no triangle and no popup,
        // and no action is set on the button.
        if (actions == null || actions.length <= 1)
            return;

        // buttonName is the Preferences key, so two buttons sharing it overwrite each other's
        // choice. The helper also sets the initial action on this button.
        helper = new MultiActionHelper(this, actions, intialActionIndex, buttonName, prefs);
    }

    
    @Override
    protected void paintComponent(Graphics g) {
        // First paint the button
        super.paintComponent(g);
        
        // Allow rendering of the little triangle
        if (helper != null)
            helper.paintComponent(g);
    }
}
