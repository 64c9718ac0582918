package uk.co.zentebex.karyotyper.newui;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 *
 * Easy pop-up questions. <P>
 * The method {@link #ask(Component, String, Object...)} or {@link #ask(Component, int, String, Object...) }
 * can be called very easily by supplying the key of the message to be displayed, which should take
 * the form XXX.YYY, where XXX is one of info, warning, error or question to indicate the semantics,
 * and YYY contains other tokens to indicate the set of buttons.   YYY can contain
 * ync, meaning Yes No Cancel; yn, meaning Yes No; noop, meaning just an OK; anything else gives OK and Cancel:
 * <ul>
 * <li>  <code> Ask.ask(this, "info.noop.someOfTheJobsFailed") </code>pops up a informative message with an OK
 * button.
 * <li>  <code> Ask.ask(this, "warning.ync.wouldYouLikeToSave") </code>pops up a warning which
 * asks for Yes, No, etc.
 * </ul>
 */
public class Ask {
    /**
     * The standard button names, from STString
     */
    static String yesStr = STString.getString("Yes");
    /**
     * These lookups run once, when the class is initialised, so every dialog uses the button texts
     * resolved at that moment.
     */
    static String noStr = STString.getString("No");
    static String okStr = STString.getString("OK");
    static String cancelStr = STString.getString("Cancel");

    /**
     * The pre-built Object list for the button arrays, or set of buttons
     * to be supplied to the dialog showing methods
     */
    static Object[] yncButtons = {yesStr, noStr, cancelStr};
    /**
     * These arrays are shared by every call. A change to an element changes the buttons of all
     * later dialogs.
     */
    static Object[] ynButtons = {yesStr, noStr};
    static Object[] okcButtons = {okStr, cancelStr};
    static Object[] okButton = {okStr};

    private static final String root = "/images/toolIcons/";
    /**
     * getResource gives null for a missing image, and ImageIcon then throws, so a missing icon
     * file makes the whole class fail to initialise.
     */
    private static final Icon warningIcon = new ImageIcon(Ask.class.getResource(root + "warning.png"));
    private static final Icon errorIcon = new ImageIcon(Ask.class.getResource(root + "error.png"));
    private static final Icon infoIcon = new ImageIcon(Ask.class.getResource(root + "info.png"));
    private static final Icon questionIcon = new ImageIcon(Ask.class.getResource(root + "question.png"));

    /**
     * Shows a dialog to ask a question, with the first button as the default.
     *
     * @param parent  A component parent which tells the ask command which screen it should be shown on
     *
     * @param message The message key, which identifies the entry in the bundle properties resource.
     *        The message text may contain {0}-style fields, as used by the
     *        MessageFormat java class.
     *
     *        The key should start with one of the tokens:
     *        <ul>
     *        <li> <code>info.</code> for an informative message
     *        <li> <code>question.</code> for any other type of general question
     *        <li> <code>warning.</code> for a warning
     *        <li> <code>error.</code> for an error
     *        </ul>
     *
     * @param args Optional extra list of arguments, which are formatted into the message using
     *        MessageFormat syntax.
     *
     * @return The index of the selected option, indexed from 0, or the value JOptionPane returns
     *         if the dialog was closed.
     */

    public static int ask(Component parent, String message, Object... args) {
        // YES_OPTION is 0, so the first button of whichever set is chosen becomes the default.
        return ask(parent, JOptionPane.YES_OPTION, message, args);
    }


    /**
     * Shows a dialog to ask a question.
     *
     * @param parent  A component parent which tells the ask command which screen it should be shown on
     *
     * @param defaultButton Index of the button which is initially selected.
     *
     * @param message The message key, which identifies the entry in the bundle properties resource.
     *        The message text may contain {0}-style fields, as used by the
     *        MessageFormat java class.
     *
     *        The key should start with one of the tokens:
     *        <ul>
     *        <li> <code>info.</code> for an informative message
     *        <li> <code>question.</code> for any other type of general question
     *        <li> <code>warning.</code> for a warning
     *        <li> <code>error.</code> for an error
     *        </ul>
     *
     * @param args Optional extra list of arguments, which are formatted into the message using
     *        MessageFormat syntax.
     *
     * @return The index of the selected option, indexed from 0, or the value JOptionPane returns
     *         if the dialog was closed.
     */


    public static int ask(Component parent, int defaultButton, String message, Object... args) {

        int messageType;
        String title;
        Icon icon;

        // Only the first dot-separated token sets the type. Question keys share the info title. A
        // key with none of these prefixes gets PLAIN_MESSAGE but still the info icon.
        if (message.startsWith("question.")) {
            messageType = JOptionPane.QUESTION_MESSAGE;
            title =  "title.info";
            icon = questionIcon;
        } else if (message.startsWith("warning.")) {
            messageType = JOptionPane.WARNING_MESSAGE;
            title =  "title.warning";
            icon = warningIcon;
        } else if (message.startsWith("error.")) {
            messageType = JOptionPane.ERROR_MESSAGE;
            title = "title.error";
            icon = errorIcon;
        } else if (message.startsWith("info.")) {
            messageType = JOptionPane.INFORMATION_MESSAGE;
            title =  "title.info";
            icon = infoIcon;
        } else {
            messageType = JOptionPane.PLAIN_MESSAGE;
            title =  "title.info";
            icon = infoIcon;
        }

        // A per-message title wins over the type title. For example
        // "warning.ync.wouldYouLikeToSave" first looks for "title.warning.ync.wouldYouLikeToSave".
        if (STString.containsKey("title." + message))
            title = STString.getString("title." + message);
        else
            title = STString.getString(title);

        Object[] buttons = null;
        int optionType ;
        // Tokens match only with a dot on both sides, so "warning.yn" with nothing after "yn"
        // falls through to OK and Cancel.
        if (message.contains(".ync.")) {
            optionType = JOptionPane.YES_NO_CANCEL_OPTION;
            buttons = yncButtons;
        } else if (message.contains(".yn.")) {
            optionType = JOptionPane.YES_NO_OPTION;
            buttons = ynButtons;
        } else if (message.contains(".noop.")) {
            // The option type is only a label here. The dialog shows the supplied buttons, so a
            // single OK appears; the type is kept to one the assertion below accepts.
            optionType = JOptionPane.YES_NO_CANCEL_OPTION;
            buttons = okButton;
        } else {
            optionType = JOptionPane.OK_CANCEL_OPTION;
            buttons = okcButtons;
        }

        // This replaces the key with its text, so every key-based decision has to come before it.
        message = STString.getString(message);
        // A varargs call with no arguments passes an empty array, not null, so formatting always
        // runs. A single quote in the text must therefore be doubled, or "It's" shows as "Its".
        if (args != null)
            message = MessageFormat.format(message, args);

        assert(optionType == JOptionPane.YES_NO_CANCEL_OPTION || optionType == JOptionPane.YES_NO_OPTION || optionType == JOptionPane.OK_CANCEL_OPTION);

        // defaultButton must be a valid index into the chosen set. For example, 2 with the Yes/No
        // set throws ArrayIndexOutOfBoundsException. Closing the window returns CLOSED_OPTION
        // (-1).
        int choice = JOptionPane.showOptionDialog(parent, message, title,
                optionType, messageType, icon, buttons, buttons[defaultButton]);

        return choice;
    }


}
