package uk.co.zentebex.kelib;

/**
 * The label of a karyotype class, as the engine gives it.
 */
public class LabelInfo {

  public LabelInfo(String text) {
    mText = text;
  }

  public String getText() {
    return mText;
  }

  /*****
   * mText: label text
   */
  private final String mText;
}
