/*
 * Shows a dialog with an integer slider, a live value label, OK and Default buttons, an optional
 * Cancel button, an optional caller panel and an optional progress bar. The constructor builds the
 * layout and wires each button and the slider to a protected handler. Those handlers record the
 * user's choice in mChoice, which choice() reads back. They call the optional ValueChangeListener
 * when a slider change settles or Default is pressed. Callers read the final value with getValue()
 * once the dialog is dismissed.
 */
package uk.co.zentebex.component;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;

import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.util.Util;

public class IntSliderDialog extends javax.swing.JDialog
  {
  public static final int kChoiceOK = 0;
  public static final int kChoiceCancel = 1;
  public static final int kChoiceDefault = 2;

  /**
   * Receives the dialog itself, so the listener can read getValue() or choice(). Cancel does not
   * call it directly.
   */
  public interface ValueChangeListener
    {
    void valueChanged(IntSliderDialog inSliderDialog);
    }

  /**
   * Returns kChoiceOK, kChoiceDefault or kChoiceCancel. It starts as kChoiceOK, so it reports OK
   * until a handler changes it.
   */
  public int choice()
    {
    return mChoice;
    }

  public int getValue()
    {
    return mThresholdSlider.getValue();
    }

  /**
   * Also updates the label directly, so it is shown even when the value does not change.
   */
  public void setValue(int inValue)
    {
    mThresholdSlider.setValue(inValue);
    mLabelThresholdValue.setText(Integer.toString(inValue));
    }


  /** Creates new IntSliderDialog */
  public IntSliderDialog(java.awt.Frame owner, String title, boolean modal,
      ResourceBundle resBundle,
      int inMin, int inMax, int inInitial, int inDefault,
      ValueChangeListener inValueChangeListener,
      JComponent parameterPanel,
      boolean hasCancel, boolean hasProgressBar)
    {
    // Handle internationalisation strings

    super(owner, (resBundle!=null) ? resBundle.getString(title) : title, modal);

    mValueChangeListener = inValueChangeListener;

    mCancelButton = hasCancel? new JButton() : null;

    mDefaultButton = new javax.swing.JButton();
    mOKButton = new javax.swing.JButton();

    if( hasCancel )
      mCancelButton.setText(STString.getWord("Cancel"));
    
    mDefaultButton.setText(STString.getWord("Default"));
    mOKButton.setText(STString.getWord("OK"));

    // The slider is marked as adjusting from the start, so change events only refresh the label.
    // They do not notify the listener until a user drag ends and Swing clears the flag.
    mThresholdSlider.setValueIsAdjusting(true);
    mThresholdSlider.setPaintTicks(true);
    mThresholdSlider.setMajorTickSpacing(20);
    mDefaultValue = inDefault;
    mInitialValue = inInitial;
    mThresholdSlider.setMinimum(inMin);
    mThresholdSlider.setMaximum(inMax);
    // Set the value once the range is known so it is not clamped to the default range
    setValue(inInitial);

    // Repeats the title lookup made for the super call. With a bundle, title is a resource key,
    // and a missing key makes ResourceBundle.getString throw MissingResourceException.
    setTitle( (resBundle!=null) ? resBundle.getString(title) : title);
    setResizable(false);

    JPanel buttonPanel = new JPanel();
    // The horizontal gap of 18 spaces the buttons apart.
    buttonPanel.setLayout(new BorderLayout(18,2));
    if( hasCancel )
      buttonPanel.add(mCancelButton, java.awt.BorderLayout.WEST);
    buttonPanel.add(mDefaultButton, java.awt.BorderLayout.CENTER);
    buttonPanel.add(mOKButton, java.awt.BorderLayout.EAST);

    mProgressBar = new JProgressBar();

    // When requested, the progress bar sits above the buttons. Callers reach it through getProgressBar().
    if( hasProgressBar )
      buttonPanel.add(mProgressBar, java.awt.BorderLayout.NORTH);
    JPanel thresholdPanel = new JPanel();
    thresholdPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    thresholdPanel.setLayout(new BorderLayout(2,2));
    thresholdPanel.add(mThresholdSlider, java.awt.BorderLayout.CENTER);
    thresholdPanel.add(mLabelThresholdValue, java.awt.BorderLayout.EAST);
    if( parameterPanel != null )
      thresholdPanel.add(parameterPanel, java.awt.BorderLayout.SOUTH);

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout(2,2));
    panel.add(thresholdPanel, java.awt.BorderLayout.CENTER);
    panel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
    panel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

    setContentPane(panel);

    mOKButton.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent e)
        {
        OKButtonActionPerformed(e);
        }
      });
    mDefaultButton.addActionListener(new java.awt.event.ActionListener()
      {
      public void actionPerformed(java.awt.event.ActionEvent e)
        {
        defaultButtonActionPerformed(e);
        }
      });
    if( hasCancel )
      {
      mCancelButton.addActionListener(new java.awt.event.ActionListener()
        {
        public void actionPerformed(java.awt.event.ActionEvent e)
          {
          cancelButtonActionPerformed(e);
          }
        });
      }
    mThresholdSlider.addChangeListener(new javax.swing.event.ChangeListener()
      {
      public void stateChanged(javax.swing.event.ChangeEvent e)
        {
        thresholdSliderStateChanged(e);
        }
      });

    // Pressing Enter triggers OK.
    getRootPane().setDefaultButton(mOKButton);

    pack();

    // The window's close control does nothing, so the dialog can only be dismissed through its
    // buttons.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    Util.centreDialog(this);
    }


  /**
   * Hides and disposes the dialog, then records OK. For a modal dialog, hiding is what lets the
   * caller's setVisible(true) return.
   */
  protected void OKButtonActionPerformed(java.awt.event.ActionEvent e)
    {
    setVisible(false);
    dispose();
    mChoice = kChoiceOK;
    }

  /**
   * Moves the slider to the default without closing the dialog. setValue may fire a slider event
   * that records kChoiceOK, so mChoice is assigned afterwards for Default to win.
   */
  protected void defaultButtonActionPerformed(java.awt.event.ActionEvent e)
    {
    setValue(mDefaultValue);
    mChoice = kChoiceDefault;
    if( mValueChangeListener != null )
      mValueChangeListener.valueChanged(this);
    }

  /**
   * Closes through the OK path first, then restores the initial value and writes mChoice last. The
   * OK handler and any slider event fired by setValue both set kChoiceOK, so this order leaves
   * kChoiceCancel.
   */
  protected void cancelButtonActionPerformed(java.awt.event.ActionEvent e)
    {
    OKButtonActionPerformed(e);

    setValue(mInitialValue);
    mChoice = kChoiceCancel;
    }

  /**
   * The label always follows the slider. Only a settled change, one that is not adjusting, counts
   * as an OK choice and notifies the listener, so a drag does not report every intermediate value.
   */
  protected void thresholdSliderStateChanged(javax.swing.event.ChangeEvent e)
    {
    JSlider source = (JSlider)e.getSource();
    int theValue = source.getValue();

    if( source.getValueIsAdjusting() )
      {
      mLabelThresholdValue.setText(Integer.toString(theValue));
      }
    else
      {
      mLabelThresholdValue.setText(Integer.toString(theValue));
      mChoice = kChoiceOK;
      if( mValueChangeListener != null )
        mValueChangeListener.valueChanged(this);
      }
    }

  /**
   * Lets callers lock the buttons, for example while the progress bar runs. Cancel is skipped when
   * it was not created.
   */
  public void enableButtons(boolean enable)
    {
    if( mCancelButton != null)
      mCancelButton.setEnabled(enable);
    mDefaultButton.setEnabled(enable);
    mOKButton.setEnabled(enable);
    }

  public JProgressBar getProgressBar()
    {
    return mProgressBar;
    }

  // Variables declaration
  private JButton mCancelButton;
  private JButton mDefaultButton;
  private JButton mOKButton;
  private JProgressBar mProgressBar;

  /**
   * Value restored by the Default button.
   */
  private int mDefaultValue;
  /**
   * Value restored on Cancel, undoing any slider moves made while the dialog was open.
   */
  private int mInitialValue;
  private ValueChangeListener mValueChangeListener;
  private int mChoice = kChoiceOK;

  private JSlider mThresholdSlider = new JSlider();
  private JLabel mLabelThresholdValue = new JLabel();
  // End of variables declaration

  }
