package uk.co.zentebex.component;

import java.awt.Component;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/*****************************************************************************
  Like the jdk dialog, but always returns an integer array
*/
public class IntDialog
{


  /***************************************************************************
    Like the jdk dialog, but always returns an integer array
  */
  public static int[] getInputValues(Component frame, String message, String title)
    throws NumberFormatException
  {
    // Null on cancel or empty input.
    String s = (String) JOptionPane.showInputDialog(
      frame, message, title, JOptionPane.QUESTION_MESSAGE, null, null, null
    );
    if ((s != null) && (s.length() > 0)) {
      // Splits on commas and spaces, skipping empty tokens: "1, 2,3" gives {1,2,3}; separators
      // alone give an empty array; a non-integer throws.
      StringTokenizer toker = new StringTokenizer(s, ", ", false);
      int rval[] = new int[toker.countTokens()];
      int i = 0;
      while (toker.hasMoreTokens()) {
        String tok = toker.nextToken();
        rval[i] = Integer.parseInt(tok);
        i++;
      }
      return rval;
    }
    return null;
  }


} // class IntDialog
