package uk.co.zentebex.component;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Coloured count with a singular or plural name beside it.
 */
public class IndicatorPanel extends JPanel
{
  // the label to go beside the color number
  private JLabel mNameLabel;

  // the number 
  private JLabel mNumLabel;

  // singular name 
  private String mNameSing;

  // plural name
  private String mNamePlur;

  // are we to display the singular or plural name?
  private boolean mIsPlural;


  /***************************************************************************
    public constructor
  */
  public IndicatorPanel(String nameSing, String namePlur, Color colour)
  {
    mNameSing = nameSing;
    mNamePlur = namePlur;

    // Number sits west, the name fills the centre.
    mNumLabel = new JLabel("0",SwingConstants.TRAILING);
    setLayout(new BorderLayout());
    mNameLabel = new JLabel(" "+mNameSing,SwingConstants.LEADING);
    add(mNumLabel,BorderLayout.WEST);
    add(mNameLabel,BorderLayout.CENTER);
    mNameLabel.setForeground(colour);
    mNumLabel.setForeground(colour);
  }


  /***************************************************************************
    set number of objects indicated
  */
  public void setNumber(int number) 
  {
    mNumLabel.setText(""+number);
    // Plural only above 1, so 0 and 1 use the singular name; mIsPlural starts false to match the
    // initial text.
    boolean isPlural = number > 1;
    if (isPlural != mIsPlural)
    {
      // Text changes only when plurality flips.
      mNameLabel.setText(" "+(isPlural ? mNamePlur : mNameSing));
    }
    mIsPlural = isPlural;
  }


} // class IndicatorPanel
