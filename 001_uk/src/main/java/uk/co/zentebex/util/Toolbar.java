package uk.co.zentebex.util;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Creates and displays a toolbar. It holds a JToolBar and the button IDs.
 * Contructor is not public.
 */
public class Toolbar {

    /**
     * <i>true</i> if the toolbar key shortcuts are not to be installed.
     */
    private static final boolean kDeactivateToolbarKeyShortcuts = false;
    /**
     * Hashtable of buttons with keys being the command string
     */
    private Hashtable<String, AbstractButton> mTable;

    /**
     * Keep track of the buttons and their Action Listeners
     */
    private ArrayList<ListenerButton> mListenerButtons;

    /**
     * The swing toolbar
     */
    private JToolBar mSwingToolbar;

    /**
     * Class Initialiser.
     *
     *
     */
    public static class Initialiser {

        private String mID, mFilename, mTooltip;

        private EControlType mControlType;

        private boolean mIsInRadioGroup;

        private int mAccelerator;

        /**
         * @param id
         * @param filename
         * @param tooltip
         * @param controlType
         * @param isInRadioGroup
         * @param accelerator
         */
        public Initialiser(
                final String id,
                final String filename,
                final String tooltip,
                final EControlType controlType,
                final boolean isInRadioGroup,
                final int accelerator) {
            mID = id;
            mFilename = filename;
            mTooltip = tooltip;
            mControlType = controlType;
            mIsInRadioGroup = isInRadioGroup;
            mAccelerator = accelerator;
        }

        /**
         * @return ID
         */
        public String getID() {
            return mID;
        }

        /**
         * @return Filename
         */
        public String getFilename() {
            return mFilename;
        }

        /**
         * @return Tooltip
         */
        public String getTooltip() {
            return mTooltip;
        }

        /**
         * @return Control type
         */
        public EControlType getControlType() {
            return mControlType;
        }

        /**
         * @return Is in radio group
         */
        public boolean isInRadioGroup() {
            return mIsInRadioGroup;
        }

        /**
         * @return Accelerator
         */
        public int getAccelerator() {
            return mAccelerator;
        }
    }

    private static class ListenerButton {

        private AbstractButton mBut;
        private ActionListener mAL;

        ListenerButton(final AbstractButton but, final ActionListener AL) {
            mBut = but;
            mAL = AL;
        }

        AbstractButton button() {
            return mBut;
        }

        ActionListener AL() {
            return mAL;
        }
    }

    /**
     * Build a toolbar from the passed initialisers. The hash table maps the
     * IDs to the buttons. Buttons flagged as radio group members are
     * assembled in a ButtonGroup. The first toggle button is selected by
     * default.
     *
     * @param theToolbarInitialisers Toolbar initialisers
     * @param bundle resources bundle
     * @param locale locale
     * @param isFloatable true if the toolbar can be dragged out
     * @return the new toolbar
     */
    public static Toolbar create(final Initialiser[] theToolbarInitialisers, final ResourceBundle bundle,
            final Locale locale, final boolean isFloatable) {
        final ButtonGroup group = new ButtonGroup();
        final JToolBar swingToolbar = new JToolBar();

        swingToolbar.setFloatable(isFloatable);
        final Hashtable<String, AbstractButton> htable = new Hashtable<>();

        /**
         * Insets to modify the default spacing around buttons.
         */
        Insets insets = new Insets(1, 1, 1, 1);
        boolean firstToggle = true;

        /* For each button make the button and add to hashtable etc. */
        for (int i = 0; i < theToolbarInitialisers.length; i++) {
            final String id = theToolbarInitialisers[i].getID();

            // A suppressed entry adds no separator and no table entry. Later lookups of its ID
            // find nothing, so the setters do nothing.
            if (id != null && id.length() > 0
                    && PrivateProperties.getBooleanProperty(theToolbarInitialisers[i].getID() + "_suppress", false)) {
                // if the suppress property is true then skip this button
                continue;
            }

            /**
             * Add a spacer to the toolbar
             */
            if (theToolbarInitialisers[i].getControlType() == EControlType.spacer) {
                // Spacers ignore filename, tooltip and accelerator and are not stored in the
                // table.
                swingToolbar.addSeparator();
            } else {
                /**
                 * Load the icon.
                 */
                final URL resource = Thread.currentThread().getContextClassLoader().getResource(theToolbarInitialisers[i].getFilename());
                // One missing icon aborts building the whole toolbar.
                if (resource == null) {
                    throw new RuntimeException("Resource " + theToolbarInitialisers[i].getFilename() + " not found");
                }

                Icon icon = new ImageIcon(resource);
                final AbstractButton button;
                if (theToolbarInitialisers[i].getControlType() == EControlType.button) {
                    button = new JButton(icon);

                } else {
                    // Every entry that is not a spacer or button becomes a toggle button. The
                    // assert is checked only when assertions are enabled.
                    assert theToolbarInitialisers[i].getControlType() == EControlType.checkBox;

                    /**
                     * Make the first toggle button pressed by default
                     * otherwise leave as default states
                     */
                    button = new JToggleButton(icon, firstToggle);
                    firstToggle = false;
                }
                // The ID doubles as the action command, so one listener can tell buttons apart by
                // getActionCommand.
                button.setActionCommand(theToolbarInitialisers[i].getID());
                button.setMargin(insets);

                if (theToolbarInitialisers[i].getTooltip() != null) {
                    // The tooltip is a key into the bundle, and getString throws
                    // MissingResourceException when it is absent.
                    button.setToolTipText(bundle.getString(theToolbarInitialisers[i].getTooltip()));
                }

                if (theToolbarInitialisers[i].isInRadioGroup()) {
                    group.add(button);
                }

                /**
                 * User-selectable accelerators
                 */
                KeyStroke shortcut = Util.getShortcut("shortcut.toolbar", theToolbarInitialisers[i].getID());

                /**
                 * Default accelerators and shortcuts.
                 */
                if (shortcut == null && theToolbarInitialisers[i].getAccelerator() != 0) {
                    // install the shortcut via the correct event-mask for the OS
                    final int mask = Util.isAppleMac() ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK;
                    // The accelerator is a key code, and 0 means no default shortcut. It is
                    // combined with Command on a Mac and Ctrl elsewhere.
                    shortcut = KeyStroke.getKeyStroke(theToolbarInitialisers[i].getAccelerator(), mask);
                }

                if (!kDeactivateToolbarKeyShortcuts && shortcut != null) {

                    /**
                     * Get the InputMap for the toolbar
                     */
                    final String ID = theToolbarInitialisers[i].getID();
                    // WHEN_IN_FOCUSED_WINDOW fires the shortcut wherever focus is in the window.
                    // Two entries with the same keystroke leave only the later one.
                    swingToolbar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                            .put(shortcut, ID);

                    /**
                     * Now install the top level shortcut
                     */
                    swingToolbar.getActionMap()
                            .put(ID, new AbstractAction() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // doClick runs the listeners and toggles state as a mouse
                                    // press would, so shortcut and click behave the same.
                                    button.doClick();
                                }
                            });

                    /**
                     * Add the shortcut description to the tool tip if present.
                     * 'meta aaa' key sequences are shown as 'Meta+aaa'.
                     */
                    final String shortCutString = PrivateProperties.getProperty("shortcut.toolbar", theToolbarInitialisers[i].getID());
                    // The raw property text is shown, not the parsed KeyStroke, so "meta S"
                    // appears as "Meta+S".
                    if (shortCutString != null) {
                        int index = shortCutString.toLowerCase().indexOf("meta ");
                        String str = shortCutString;
                        if (index >= 0) {
                            str = str.substring(0, index) + "Meta+" + str.substring(index + "meta ".length());
                        }
                        final String tip = button.getToolTipText();
                        button.setToolTipText((tip == null ? "" : tip + " ") + "[" + str + "]");
                    }
                }

                /**
                 *
                 * ...add it to the finished toolbar
                 */
                swingToolbar.add(button);

                // A repeated ID replaces the earlier button in the table, though both stay on the
                // toolbar.
                htable.put(theToolbarInitialisers[i].getID(), button);
            }
        }
        return new Toolbar(htable, swingToolbar);
    }

// Constructor
    private Toolbar(Hashtable<String, AbstractButton> htable, JToolBar swingToolbar) {
        mTable = htable;
        mListenerButtons = new ArrayList<>();
        mSwingToolbar = swingToolbar;
    }

    /**
     * Select a previously defined button. Requires the button ID, not the
     * command string. Nothing is done if ID is not found.
     *
     * @param buttonID
     */
    public void setSelected(String buttonID) {
        Object o = mTable.get(buttonID);
        if (o != null) {
            AbstractButton but = (AbstractButton) o;
            // For a grouped toggle, the ButtonGroup deselects the others.
            but.setSelected(true);
        }
    }

    /**
     * Enable a previously defined button. Requires the button ID, not the command
     * string. Nothing is done if ID is not found.
     *
     * @param buttonID
     * @param show
     */
    public void setEnabled(String buttonID, boolean show) {
        Object o = mTable.get(buttonID);
        if (o != null) {
            AbstractButton but = (AbstractButton) o;
            but.setEnabled(show);
        }
    }

    /**
     * Add a listener to a predefined button. Requires the button ID, not the
     * command string. Nothing is done if ID is not found.
     *
     * @param buttonID
     * @param AL
     */
    public void addActionListener(String buttonID, ActionListener AL) {
        Object o = mTable.get(buttonID);
        if (o != null) {
            AbstractButton but = (AbstractButton) o;
            but.addActionListener(AL);
            // Each pair is recorded so removeAllActionListeners can undo it. Listeners added to
            // the button directly are not tracked.
            mListenerButtons.add(new ListenerButton(but, AL));
        }
    }

    /**
     * Remove all added action listeners.
     *
     */
    public void removeAllActionListeners() {
        for (ListenerButton lb : mListenerButtons) {
            lb.button().removeActionListener(lb.AL());
        }
        mListenerButtons.clear();
    }

    /**
     * Return the button
     *
     * @param buttonID
     * @return the button, or null if the ID is not found
     */
    public AbstractButton getButton(String buttonID) {
        return mTable.get(buttonID);
    }

    /**
     * Return swing toolbar
     *
     * @return swing toolbar
     */
    public JToolBar getSwingToolbar() {
        return mSwingToolbar;
    }
}
