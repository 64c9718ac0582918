package uk.co.zentebex.kelib;

import java.awt.Color;
import java.awt.Point;

/**
 * Contains information on how data in a particular cell type should be represented
 * in an ideogram
 */
public class IdeogramInfo {

  /**
   * Change the default colour to use if not specified for an instance
   */
  public static void setDefaultColour(Color c) {
    // Only instances built after this call pick up the new colour; existing instances keep the
    // colour they captured.
    sDefaultColour = c;
  }

  /**
   * Constructor
   * 
   */
  public IdeogramInfo(int xPos, int yPos, int xSiz, int ySiz) {
    mPos = new Point(xPos, yPos);
    mSiz = new Point(xSiz, ySiz);
    // Copies the current shared default now, so a later setDefaultColour does not change this
    // instance.
    mColour = sDefaultColour;
  }

  /**
   * Constructor
   * 
   * @param color
   */
  public IdeogramInfo(int xPos, int yPos, int xSiz, int ySiz, Color color) {
    mPos = new Point(xPos, yPos);
    mSiz = new Point(xSiz, ySiz);
    // The given colour is stored as is, including null; the shared default is not consulted.
    mColour = color;
  }

  /**
   * mPos get
   * 
   * @return the mPos
   */
  public Point getPos() {
    // Returns the stored Point itself, so a caller that changes it moves this instance.
    return mPos;
  }

  /**
   * mSiz get
   * 
   * @return the mSiz
   */
  public Point getSiz() {
    return mSiz;
  }

  /**
   * mColour get
   * 
   * @return the mColour
   */
  public Color getColour() {
    return mColour;
  }

  /**
   * colorDefault
   */
  private static final Color kDefaultColour = Color.white;

  private static Color sDefaultColour = kDefaultColour;

  /*****
   * mPos: pattern position
   */
  private Point mPos;

  /*****
   * mSiz: pattern size
   */
  private Point mSiz;

  /*****
   * mColour: colour
   */
  private Color mColour;
}
