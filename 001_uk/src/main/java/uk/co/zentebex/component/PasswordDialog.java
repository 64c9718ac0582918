/*
 * Asks for a password in a small modal dialog and returns it as a String through the static
 * getPassword(). The OK handler hides the dialog and sets a flag that getPassword() polls.
 */
package uk.co.zentebex.component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog
  {
  public static String getPassword()
    {
    PasswordDialog p = new PasswordDialog();
    p.setVisible(true);
    // Waits at most 60000 ms for OK. If the dialog is closed another way, the flag stays false and
    // the loop spins until the deadline, then returns whatever the field holds, possibly an empty
    // string.
    long endT = System.currentTimeMillis() + 60000;
    while( !p.isFinished() && System.currentTimeMillis() < endT )
      Thread.yield();
    return p.getVal();
    }

  private PasswordDialog()
    {
    // The dialog is modal and has no owner frame.
    super((Frame)null, true);

    JPanel panel = new JPanel();
    getContentPane().add(panel);
    panel.setLayout(new BorderLayout());
    panel.add(mPF, BorderLayout.CENTER);
    panel.add(mOKBut, BorderLayout.SOUTH);
    
    mOKBut.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        setVisible(false);
        dispose();
        mFinished = true;
        }
      });

    setSize(new Dimension(150,70));
    }

  private boolean isFinished()
    {
    return mFinished;
    }

  private String getVal()
    {
    // Copies the field's character array into a new String.
    return new String(mPF.getPassword());
    }

  private JPasswordField mPF = new JPasswordField();
  private JButton mOKBut = new JButton("OK");
  private boolean mFinished = false;
  }
