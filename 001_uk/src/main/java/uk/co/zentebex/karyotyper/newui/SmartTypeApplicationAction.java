/*
 * Provides a Swing action whose properties all come from a command string: the accelerator from
 * private properties, the name and tooltip from the string bundle, and the icon from an image
 * resource. Performing the action logs the command and forwards the event to the listener given at
 * construction.
 */
package uk.co.zentebex.karyotyper.newui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import uk.co.zentebex.util.PrivateProperties;
import uk.co.zentebex.util.Util;

public class SmartTypeApplicationAction extends AbstractAction
{
   private static final String CLASS_NAME = SmartTypeApplicationAction.class.getName();

   private static final Logger logger = Logger.getLogger(CLASS_NAME);

   ActionListener actionListener = null;

   public SmartTypeApplicationAction(String command, ActionListener actionListener)
   {
      // The null check only runs when assertions are enabled; otherwise a null listener fails
      // later in actionPerformed.
      assert actionListener != null;

      this.actionListener = actionListener;

      setCommand(command);
   }

   public void actionPerformed(ActionEvent e)
   {
      assert e != null;
      assert e.getActionCommand() != null;

      logger.info("actionPerformed: " + getCommand());

      actionListener.actionPerformed(e);
   }

   public String getCommand()
   {
      return (String) getValue(ACTION_COMMAND_KEY);
   }

   public String getName()
   {
      return (String) getValue(Action.NAME);
   }

   void setCommand(String command)
   {
      putValue(ACTION_COMMAND_KEY, command);

      // For command "quit" the property "shortcut.action.quit" is read; a value "meta Q" becomes
      // "control Q" off the Mac before KeyStroke parses it, and an unparseable value gives a null
      // accelerator.
      String shortCutString = PrivateProperties.getProperty("shortcut.action." + command);

      if (shortCutString != null)
      {
         if (Util.isAppleMac() == false)
         {
            shortCutString = shortCutString.replaceFirst("meta", "control"); // NON-NLS
         }
         putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortCutString));
      }

      String s = "action." + command + ".name";

      try
      {
         // getString returns the key itself when no entry exists, so a missing name shows as
         // "action.<command>.name"; the catch only logs failures thrown by the lookup.
         putValue(Action.NAME, STString.getString(s));
      }
      catch (Throwable t)
      {
         logger.info("missing string: " + s);
      }

      s = "action." + command + ".desc";

      try
      {
         String toolTipString = STString.getString(s);
         if (shortCutString != null)
         {
            // The tooltip shows the shortcut after any meta-to-control rewrite, for example "Quit
            // (control Q)".
            toolTipString = toolTipString + " (" + shortCutString + ")";
         }
         putValue(Action.SHORT_DESCRIPTION, toolTipString);
      }
      catch (Throwable t)
      {
         logger.info("missing string: " + s);
      }

      s = "/images/toolIcons/" + command + ".png"; // NON-NLS

      try
      {
         // getResource returns null for a missing PNG, and the ImageIcon constructor then throws,
         // which moves on to the GIF attempt.
         putValue(Action.LARGE_ICON_KEY, new ImageIcon(KaryotypeEditor.class.getResource(s)));
      }
      catch (Throwable t)
      {
         try
         {
            s = "/images/toolIcons/" + command + ".gif"; // NON-NLS
            putValue(Action.LARGE_ICON_KEY, new ImageIcon(KaryotypeEditor.class.getResource(s)));
         }
         catch (Throwable t1)
         {
            // The logged path is the GIF path, since s was overwritten before the second attempt.
            logger.info("missing icon: " + s);
         }
      }
   }
}
