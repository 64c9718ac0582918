/*
 * Parses the text stored in an image-description tag into an ImageDescription that holds one
 * plane's name, tint, normalisation range, brightness, flags, position, frame and extra named
 * properties. createFromString reads the string in one of two layouts, picked by how many
 * space-separated tokens it has. For the keyword layout it walks a QuotedStringTokenizer and hands
 * each recognised keyword to a ParseKey in kParsers. That parser consumes the keyword's arguments
 * from the same tokenizer and writes them into the object through its setters. Any word that no
 * parser matches is stored as a property.
 */
package uk.co.zentebex.image;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import uk.co.zentebex.util.PrivateProperties;

public class ImageDescription {
  /**
   * Splits a string on one delimiter character but keeps delimiters inside double quotes, so "a
   * \"b c\" d" gives a, "b c" and d. hasMoreTokens reads ahead and caches one token, and nextToken
   * then hands that token back.
   */
  private static class QuotedStringTokenizer {

    private String mSource;
    private char mDelim;
    /**
     * Index where the next scan starts. Only nextToken moves it, so repeated getToken calls from
     * hasMoreTokens rescan the same token.
     */
    private int mStartIndex;
    /**
     * Scan cursor; after getToken it sits on the delimiter, or at the end, just past the token it
     * returned.
     */
    private int mIndex;
    /**
     * Token read ahead by hasMoreTokens, or null when none is cached.
     */
    private String mToken;

    QuotedStringTokenizer(String str, char delim) {
      mSource = str;
      mDelim = delim;
      mIndex = 0;
      mStartIndex = 0;
    }

    /**
     * Returns the next token from mStartIndex without moving mStartIndex, or null when only
     * delimiters or nothing remain. Runs of delimiters count as one, so "a   b" gives two tokens.
     */
    private String getToken() {

      mIndex = mStartIndex;
      if (mIndex >= mSource.length()) {
        return null;
      }

      boolean inQuotes = false;

      // step forward until the token starts
      char ch;
      while (mIndex < mSource.length() && (ch = mSource.charAt(mIndex)) == mDelim) {
        mIndex++;
      }

      if (mIndex >= mSource.length()) {
        return null;
      }

      int tokenStartIndex = mIndex;
      // A delimiter ends the token only while the quote count seen so far is even. An unclosed
      // quote therefore carries the token to the end of the string.
      while (mIndex < mSource.length() && ((ch = mSource.charAt(mIndex)) != mDelim || inQuotes)) {
        if (ch == '"') {
          inQuotes = !inQuotes;   // toggle the inQuotes flag when we see a quote
        }
        mIndex++;
      }
      // Quotes stay in the returned token, and trim strips other whitespace, such as tabs, from
      // its ends.
      return mSource.substring(tokenStartIndex, mIndex).trim();

    }


    /**
     * Caches the token it reads, so a following nextToken returns that same token and does not
     * skip ahead.
     */
    public boolean hasMoreTokens() {
      if (mToken == null) {
        mToken = getToken();
      }
      return mToken != null;
    }

    /**
     * Uses the token cached by hasMoreTokens if there is one, and otherwise reads a fresh one. It
     * then commits the cursor by moving mStartIndex to mIndex. Returns null when the input is used
     * up.
     */
    public String nextToken() {
      String token = mToken != null ? mToken : getToken();
      mToken = null;
      mStartIndex = mIndex;
      return token;
    }
  }

  /**
   * One keyword of the keyword layout. matchKey tests a token, and parseContents then pulls that
   * keyword's arguments from the shared tokenizer into the description.
   */
  private static abstract class ParseKey {
    public abstract boolean matchKey(String token);
    public abstract boolean isFlag();
    public abstract void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException;

    /**
     * Reads integers separated by spaces or commas, so "255,0, 0" gives {255, 0, 0}. The result is
     * exactly as long as the count of numbers read, and an empty string gives an empty array. A
     * word that is not a number raises TiffParseException.
     */
    protected int[] parseIntArray(String intArray) throws TiffParseException {

      int[] nums = new int[8];

      StringTokenizer numberTokenizer = new StringTokenizer(intArray, " ,");
      int tokIndex = 0;
      // At most eight numbers are read, and any after the eighth are ignored without error.
      while (numberTokenizer.hasMoreTokens() && tokIndex <= (nums.length - 1)) {
        String numberToken = numberTokenizer.nextToken();
        try {

          nums[tokIndex] = Integer.parseInt(numberToken);
          tokIndex++;
        } catch (NumberFormatException ex) {
          throw new TiffParseException("Parsing Image Description: Parsing Image Description: error reading number <" + numberToken + "> in <" + intArray + ">");
        }
      }

      int[] result = new int[tokIndex];
      for (int i = 0; i < tokIndex; i++) {
        result[i] = nums[i];

      }

      return result;
    }

    /**
     * Same splitting and eight-number limit as parseIntArray, with float parsing, so "1.5,2,-3"
     * gives {1.5, 2.0, -3.0}.
     */
    protected float[] parseFloatArray(String floatArray) throws TiffParseException {

      float[] nums = new float[8];

      StringTokenizer numberTokenizer = new StringTokenizer(floatArray, " ,");
      int tokIndex = 0;
      while (numberTokenizer.hasMoreTokens() && tokIndex <= (nums.length - 1)) {
        String numberToken = numberTokenizer.nextToken();
        try {

          nums[tokIndex] = Float.valueOf(numberToken).floatValue();
          tokIndex++;
        } catch (NumberFormatException ex) {
          throw new TiffParseException("Parsing Image Description: error reading number <" + numberToken + "> in <" + floatArray + ">");
        }
      }

      float[] result = new float[tokIndex];
      for (int i = 0; i < tokIndex; i++) {
        result[i] = nums[i];

      }

      return result;

    }
  }

  /**
   * Base for keywords that take no argument: seeing the word alone sets the flag.
   */
  private static abstract class ParseFlag extends ParseKey {

    public boolean isFlag() {
      return true;
    }
  }

  private static class ParseEnabledFlag extends ParseFlag {

    private static final String kToken = "enabled";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    /**
     * Consumes no tokens, since the keyword is the whole setting.
     */
    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {
      desc.setEnabled(true);
    }
  }

  private static class ParseCounterstainFlag extends ParseFlag {

    private static final String kToken = "counterstain";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {
      desc.setCounterstain(true);
    }
  }

  private static class ParseAutobrightFlag extends ParseFlag {

    private static final String kToken = "autobright";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {
      desc.setAutobright(true);
    }
  }

  private static class ParseHiddenFlag extends ParseFlag {

    private static final String kToken = "hidden";

    public ParseHiddenFlag() {
    }

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {
      desc.setHidden(true);
    }
  }

  /**
   * Handles "tint (r,g,b)". The bracketed group must be a single token, so it may hold no unquoted
   * spaces: "(255,0,0)" works, but "(255, 0, 0)" splits into "(255," and later tokens and is
   * rejected.
   */
  private static class ParseTint extends ParseKey {
    private static final String kToken = "tint";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public boolean isFlag() {
      return false;
    }

    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {

      // find the open bracket
      String token = tokenizer.nextToken();
      // Skips tokens such as "=" until one starting with "(". If the input runs out, nextToken
      // returns null and the parse fails, which createFromString turns into a null result.
      while (!token.startsWith("(") && tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken();
      }

      // the numbers must be enclosed in brackets
      if (token.startsWith("(") && token.endsWith(")")) {

        // parse number string
        String intArrayString = token.substring(1, token.length() - 1);
        int[] intArray = parseIntArray(intArrayString);

        // Both too few numbers and a group cut short by the eight-number cap end here; "(1,2,3,4)"
        // gives length 4 and throws.
        if (intArray.length != 3) {
          throw new TiffParseException("Parsing Image Description: expected exactly 3 numbers in brackets after <tint>");
        }

        desc.setTint(intArray[0], intArray[1], intArray[2]);

      } else {
        throw new TiffParseException("Parsing Image Description: expected numbers in brackets after <tint>");
      }

    }
  }

  private static class ParseNorm extends ParseKey {

    private static final String kToken = "norm";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public boolean isFlag() {
      return false;
    }

    /**
     * Handles "norm (min,max)" the same way as tint. It needs exactly two integers, so "(10,240)"
     * sets min 10 and max 240.
     */
    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {

      // find the open bracket
      String token = tokenizer.nextToken();
      while (!token.startsWith("(") && tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken();
      }

      // the numbers must be enclosed in brackets
      if (token.startsWith("(") && token.endsWith(")")) {

        // parse number string
        String intArrayString = token.substring(1, token.length() - 1);
        int[] intArray = parseIntArray(intArrayString);

        if (intArray.length != 2) {
          throw new TiffParseException("Parsing Image Description: expected exactly 2 numbers in brackets after <norm>");
        }

        desc.setNorm(intArray[0], intArray[1]);

      } else {
        throw new TiffParseException("Parsing Image Description: expected numbers in brackets after <norm>");
      }

    }
  }

  private static class ParseBrightness extends ParseKey {

    private static final String kToken = "brightness";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public boolean isFlag() {
      return false;
    }

    /**
     * Handles "brightness (n)", where n is a whole percentage. The bracket content must be a plain
     * integer, so "(1,2)" fails.
     */
    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {

      // find the open bracket
      String token = tokenizer.nextToken();
      while (!token.startsWith("(") && tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken();
      }

      // the number must be enclosed in brackets
      if (token.startsWith("(") && token.endsWith(")")) {

        // parse number string
        String numbersString = token.substring(1, token.length() - 1);

        try {

          // parse percentage
          desc.setBrightness(((float) Integer.parseInt(numbersString)) / 100.0f);
        } catch (NumberFormatException ex) {
          throw new TiffParseException("Parsing Image Description: error reading number <" + numbersString + "> after <brightness>");
        }

      } else {
        throw new TiffParseException("Parsing Image Description: expected number in brackets after <brightness>");
      }

    }
  }

  private static class ParseProbeWeight extends ParseKey {

    private static final String kToken = "probeweight";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public boolean isFlag() {
      return false;
    }

    /**
     * Handles "probeweight (n)", storing the integer n as is.
     */
    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {

      // find the open bracket
      String token = tokenizer.nextToken();
      while (!token.startsWith("(") && tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken();
      }

      // the number must be enclosed in brackets
      if (token.startsWith("(") && token.endsWith(")")) {

        // parse number string
        String numbersString = token.substring(1, token.length() - 1);

        try {

          desc.setProbeWeight(Integer.parseInt(numbersString));
        } catch (NumberFormatException ex) {
          throw new TiffParseException("Parsing Image Description: error reading number <" + numbersString + "> after <probeweight>");
        }

      } else {
        throw new TiffParseException("Parsing Image Description: expected number in brackets after <probeweight>");
      }

    }
  }

  private static class ParsePosition extends ParseKey {

    private static final String kToken = "position";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public boolean isFlag() {
      return false;
    }

    /**
     * Handles "position (x,y,z)" as floats, for example "(1.5,0,-2)".
     */
    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {

      // find the open bracket
      String token = tokenizer.nextToken();
      while (!token.startsWith("(") && tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken();
      }

      // the numbers must be enclosed in brackets
      if (token.startsWith("(") && token.endsWith(")")) {

        // parse number string
        String floatArrayString = token.substring(1, token.length() - 1);
        float[] floatArray = parseFloatArray(floatArrayString);

        // Only the first three numbers are stored; the array must hold at least three, or indexing
        // fails and the whole parse yields null.
        desc.setPos(floatArray[0], floatArray[1], floatArray[2]);

      } else {
        throw new TiffParseException("Parsing Image Description: expected number in brackets after <position>");
      }

    }
  }

  private static class ParseImageSense extends ParseKey {

    private static final String kToken = "sense";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public boolean isFlag() {
      return false;
    }

    /**
     * Handles "sense", with or without a following "=". The value may be quoted, and case is
     * ignored.
     */
    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {


      String token = tokenizer.nextToken();

      if (token.equals("=")) {
        if (tokenizer.hasMoreTokens()) {
          token = tokenizer.nextToken();
        }
      }

      // Values that start with neither a quote nor a letter, such as "2", are passed over and
      // leave the sense unchanged.
      char ch0 = token.charAt(0);

      if (ch0 == '"' || Character.isLetter(ch0)) {
        if (token.startsWith("\"") || token.endsWith("\"")) {
          // Every quote becomes a space before trimming, so "\"BrightField\"" becomes BrightField.
          token = token.replace('"', ' ').trim();  // remove quotes
        }

        if (token.equalsIgnoreCase("Fluorescence")) {
          desc.setImageSense(ImageDescription.kFluorescence);
        } else if (token.equalsIgnoreCase("BrightField")) {
          desc.setImageSense(ImageDescription.kBrightField);
        } else {
          throw new TiffParseException("Parsing Image Description: invalid image sense: <" + token + ">. Expected 'BrightField' or 'Fluorescence'");
        }

      }

    }
  }

  private static class ParseLocation extends ParseKey {

    private static final String kToken = "location";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public boolean isFlag() {
      return false;
    }

    /**
     * Handles "location", with an optional "=". A quoted value keeps its spaces, so "location =
     * \"slide 4\"" stores slide 4. A trailing "=" with nothing after it leaves the location unset.
     */
    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {


      String token = tokenizer.nextToken();

      if (token.equals("=")) {
        if (tokenizer.hasMoreTokens() == false) {
          return;
        }
        token = tokenizer.nextToken();
      }

      desc.setSourceLocation(token.replace('"', ' ').trim());

    }
  }

  private static class ParseFrame extends ParseKey {

    private static final String kToken = "frame";

    public boolean matchKey(String token) {
      return token.equalsIgnoreCase(kToken);
    }

    public boolean isFlag() {
      return false;
    }

    /**
     * Handles "frame = n/total", for example "frame = 2/5", which sets frame 2 of 5. The value
     * must be one token, with no spaces around the slash.
     */
    public void parseContents(QuotedStringTokenizer tokenizer, ImageDescription desc) throws TiffParseException {


      String token = tokenizer.nextToken();

      if (token.equals("=")) {
        if (tokenizer.hasMoreTokens() == false) {
          return;
        }
        token = tokenizer.nextToken();
      }

      // parse token on the '/' which should be in the form frameNum/numFrames

      int delimPos = token.indexOf("/");
      // Zero catches a leading slash as well as a missing one, so "/5" is rejected.
      if (delimPos <= 0) {
        throw new TiffParseException("Parsing Image Description: no \'/\' character found in frame string");
      }

      String str = token.substring(0, delimPos);
      if (str == null || str.length() == 0) {
        throw new TiffParseException("Parsing Image Description: unable to read frame string");
      }
      // A part that is not a number throws NumberFormatException, not TiffParseException;
      // createFromString still turns it into a null result.
      int frameNum = Integer.parseInt(str);

      str = token.substring(delimPos + 1).trim();
      if (str == null || str.length() == 0) {
        throw new TiffParseException("Parsing Image Description: unable to read frame string");
      }

      int numFrames = Integer.parseInt(str);

      // Allowed ranges are 0 to 100 frames and a frame number from 0 up to and including the
      // total.
      if (numFrames < 0 || numFrames > 100) {
        throw new TiffParseException("Parsing Image Description: numFrames out of range");
      }

      if (frameNum < 0 || frameNum > numFrames) {
        throw new TiffParseException("Parsing Image Description: frameNum out of range");
      }

      desc.setFrame(frameNum, numFrames);

    }
  }
  private static final Color[] kDefaultTints = {
    new Color(128, 128, 128),
    new Color(255, 0, 0),
    new Color(0, 255, 0),
    new Color(0, 0, 255),
    new Color(128, 128, 0),
    new Color(0, 128, 128),
    new Color(128, 0, 128),
    new Color(0, 128, 255)};
  /**
   * Values for mImageSense; parsing can set only kBrightField or kFluorescence.
   */
  public static final int kUnknownImageSense = 0;
  public static final int kBrightField = 1;
  public static final int kFluorescence = 2;
  /**
   * Keyword parsers tried in turn. Each matches one distinct word, ignoring case, so at most one
   * applies to a token.
   */
  private static final ParseKey[] kParsers = {new ParseTint(),
    new ParseNorm(),
    new ParseBrightness(),
    new ParseProbeWeight(),
    new ParsePosition(),
    new ParseEnabledFlag(),
    new ParseCounterstainFlag(),
    new ParseAutobrightFlag(),
    new ParseHiddenFlag(),
    new ParseImageSense(),
    new ParseLocation(),
    new ParseFrame()};
  public String mName;
  public int mRed;
  public int mGreen;
  public int mBlue;
  public int mNormMin;
  public int mNormMax;
  public boolean mIsCounterstain;
  public boolean mIsEnabled;
  public boolean mIsAutoBright;
  public float mBrightness;
  public int mProbeWeight;
  public boolean mIsHidden;
  public Properties mProperties;
  public int mImageSense;   // one of kUnknownImageSense, kBrightField, or kFluorescence
  public float mPosX;
  public float mPosY;
  public float mPosZ;
  public String mSourceLocation;
  public int mFrameNum;
  public int mNumFrames;

  /**
   * Defaults: white tint, norm range 0–255, brightness 1.0, one frame, every flag off and unknown
   * sense. The location stays null here.
   */
  public ImageDescription(String name) {
    if (name != null) {
      // Removes every double quote, not only those at the ends, so "\"Cy 5\"" becomes Cy 5.
      name = name.replaceAll("\"", "").trim();
    }
    mName = name;
    mRed = 0xff;
    mGreen = 0xff;
    mBlue = 0xff;
    mNormMin = 0x00;
    mNormMax = 0xff;
    mIsCounterstain = false;
    mIsEnabled = false;
    mIsAutoBright = false;
    mBrightness = 1.0f;
    mProbeWeight = 0;
    mIsHidden = false;
    mProperties = null;
    mImageSense = kUnknownImageSense;

    mPosX = 0.0f;
    mPosY = 0.0f;
    mPosZ = 0.0f;

    mNumFrames = 1;

  }

  /**
   * Sets every field from the arguments, plus an empty location, frame 0 and one frame. The
   * Properties object passed in is stored as the table itself.
   */
  public ImageDescription(String name,
          int r, int g, int b,
          int normMin, int normMax,
          boolean isCounterstain,
          boolean isEnabled,
          boolean isAutoBright,
          float brightness,
          int probeWeight,
          boolean isHidden,
          Properties properties,
          int imageSense,
          float posx, float posy, float posz) {
    if (name != null) {
      name = name.replaceAll("\"", "").trim();
    }
    mName = name;
    mRed = r;
    mGreen = g;
    mBlue = b;
    mNormMin = normMin;
    mNormMax = normMax;
    mIsCounterstain = isCounterstain;
    mIsEnabled = isEnabled;
    mIsAutoBright = isAutoBright;
    mBrightness = brightness;
    mProbeWeight = probeWeight;
    mIsHidden = isHidden;
    mProperties = properties;
    mImageSense = imageSense;

    mPosX = posx;
    mPosY = posy;
    mPosZ = posz;

    mSourceLocation = "";
    mFrameNum = 0;
    mNumFrames = 1;

  }

  public String getName() {
    return mName;
  }

  public void setTint(int r, int g, int b) {
    mRed = r;
    mGreen = g;
    mBlue = b;
  }

  /**
   * Builds a new Color on each call; Color rejects any component outside 0–255, and setTint does
   * no range check.
   */
  public Color getTint() {
    return new Color(mRed, mGreen, mBlue);
  }

  public void setNorm(int lower, int upper) {
    mNormMin = lower;
    mNormMax = upper;
  }

  public int getNormMin() {
    return mNormMin;
  }

  public int getNormMax() {
    return mNormMax;
  }

  void setCounterstain(boolean cs) {
    mIsCounterstain = cs;
  }

  public boolean isCounterstain() {
    return mIsCounterstain;
  }

  void setEnabled(boolean enb) {
    mIsEnabled = enb;
  }

  public boolean isEnabled() {
    return mIsEnabled;
  }

  void setAutobright(boolean ab) {
    mIsAutoBright = ab;
  }

  public boolean isAutoBright() {
    return mIsAutoBright;
  }

  private void setBrightness(float bright) {
    mBrightness = bright;
  }

  public float getBrightness() {
    return mBrightness;
  }

  private void setProbeWeight(int pw) {
    mProbeWeight = pw;
  }

  public int getProbeWeight() {
    return mProbeWeight;
  }

  void setHidden(boolean h) {
    mIsHidden = h;
  }

  public boolean isHidden() {
    return mIsHidden;
  }

  private void setImageSense(int s) {
    mImageSense = s;
  }

  public int getImageSense() {
    return mImageSense;
  }

  private void setPos(float x, float y, float z) {
    mPosX = x;
    mPosY = y;
    mPosZ = z;
  }

  private void setSourceLocation(String sourceLocation) {
    mSourceLocation = sourceLocation;
  }

  public String getSourceLocation() {
    return mSourceLocation;
  }

  private void setFrame(int frameNum, int numFrames) {
    mFrameNum = frameNum;
    mNumFrames = numFrames;

  }

  public int getFrameNum() {
    return mFrameNum;
  }

  public int getNumFrames() {
    return mNumFrames;
  }

  public float getPosX() {
    return mPosX;
  }

  public float getPosY() {
    return mPosY;
  }

  public float getPosZ() {
    return mPosZ;
  }

  /**
   * Creates the table on first use. A name that is set again replaces the earlier value.
   */
  private void setProperty(String propName, String propValue) {
    if (mProperties == null) {
      mProperties = new Properties();
    }

    mProperties.put(propName, propValue);

  }

  /**
   * Returns null both when no properties exist and when this name is absent.
   */
  public String getProperty(String propName) {
    if (mProperties == null) {
      return null;
    }

    Object o = mProperties.get(propName);
    if (o != null) {
      return (String) o;
    }
    return null;
  }

  /**
   * Returns null rather than an empty enumeration when no property was ever set.
   */
  public Enumeration getPropertyNames() {
    if (mProperties == null) {
      return null;
    }
    return mProperties.keys();
  }

  public Properties getPropertyTable() {
    return mProperties;
  }

  /**
   * Returns the parsed description, or null on any failure, because every Throwable is caught
   * below. Old layout, counted by plain space splitting as six tokens or fewer: "name r g b
   * counterstain", for example "DAPI 0 0 255 1" gives a blue-tinted counterstain plane. Anything
   * longer is read as the keyword layout.
   */
  public static ImageDescription createFromString(String imageDescString) throws TiffParseException {
    System.currentTimeMillis();

    StringTokenizer toker = new StringTokenizer(imageDescString, " ");
    String planeName = null;
    ImageDescription imageDesc = null;

    try {
      // The count splits on spaces with no regard for quotes, so a quoted name with spaces adds to
      // it.
      if (toker.countTokens() <= 6) {
        // read old format


        int tokIndex = 0;

        int red = 255;
        int green = 255;
        int blue = 255;

        while (toker.hasMoreTokens()) {

          String token = toker.nextToken();

          switch (tokIndex) {
            case 0:
              // plane name
              planeName = new String(token);
              imageDesc = new ImageDescription(planeName);
              // Planes read in the old layout always start enabled; in the keyword layout only the
              // "enabled" keyword sets this.
              imageDesc.setEnabled(true);
              break;
            case 1:
              // red tint component
              red = Integer.parseInt(token);
              break;
            case 2:
              // green tint component
              green = Integer.parseInt(token);
              break;
            case 3:
              // blue tint component
              blue = Integer.parseInt(token);
              break;
            case 4:
              // is counterstain flag
              imageDesc.setCounterstain(token.equals("1"));
              break;
            default:
              break;
          }

          tokIndex++;
        }

        // A short string such as "Name 10" leaves the missing components at 255, giving tint
        // (10,255,255).
        imageDesc.setTint(red, green, blue);
      } else {

        // read new format

        QuotedStringTokenizer tokenizer = new QuotedStringTokenizer(imageDescString, ' ');

        ParseKey parser = null;
        boolean isStart = true;
        while (tokenizer.hasMoreTokens()) {
          String token = tokenizer.nextToken();

          // The first token is the plane name and may be quoted to include spaces; the constructor
          // then strips the quotes.
          if (isStart) {
            // name of plane
            planeName = new String(token);
            imageDesc = new ImageDescription(planeName);
            isStart = false;
            continue;
          }

          assert (imageDesc != null);

          // search known keys

          boolean found = false;

          for (int i = 0; i < kParsers.length; i++) {
            found = kParsers[i].matchKey(token);
            if (found) {
              parser = kParsers[i];

              // The parser reads its arguments from the same tokenizer, so the outer loop resumes
              // after them.
              parser.parseContents(tokenizer, imageDesc);


              break;
            }
          }

          // Key and value must be separated by spaces. "gain = 3" and "gain 3" both store gain as
          // 3, whereas "gain=3" becomes a key named "gain=3" that takes the following token as its
          // value.
          if (!found) {
            // unknown key: load it as a property

            String propName = token;
            String propValue = "";
            boolean isQuoted = false;

            // A stand-alone "=" is skipped. An unquoted token is the whole value, and a value that
            // starts with a quote keeps taking tokens until one ends with a quote.
            while (tokenizer.hasMoreTokens()) {
              token = tokenizer.nextToken();
              if (token.equals("=")) {
                continue;
              }

              if (propValue == null) {
                propValue = token;
              } else {
                propValue += (" " + token);
              }

              if (isQuoted == false && token.startsWith("\"")) {
                isQuoted = true;
              }

              if (isQuoted == false || (isQuoted == true && token.endsWith("\""))) {
                break;
              }
            }


            // Turns quotes into spaces and trims, which also drops the space added before the
            // first token: " \"two words\"" becomes two words.
            propValue = propValue.replace('"', ' ').trim();  // remove quotes

            // When the "tifftag" table gives a name for this key, it replaces the key read from
            // the string.
            String prop = PrivateProperties.getProperty("tifftag", propName);
            if (prop != null) {
              propName = prop.trim();
            }
            imageDesc.setProperty(propName, propValue);
          }
        }
      }
    } catch (Throwable t) {
      // Any error, whether a bad number, a missing argument or a TiffParseException, makes the
      // whole result null, so callers never see a partly filled description.
      imageDesc = null;
    }

    return imageDesc;
  }

  /**
   * Returns one entry per input string, in the same order. An entry is null where that string
   * failed to parse, so callers must check each element.
   */
  public static ImageDescription[] GetImageDescriptionsFromTIFFStrings(String[] imageDescStrings) throws TiffParseException {

    ImageDescription[] imageDescs = new ImageDescription[imageDescStrings.length];

    for (int i = 0; i < imageDescStrings.length; i++) {

      imageDescs[i] = createFromString(imageDescStrings[i].trim());
    }

    return imageDescs;
  }
  
  /**
   * Color's own toString supplies the tint text, so the output reads like
   * "(java.awt.Color[r=255,g=0,b=0])".
   */
  public String toString() {
    return "ImageDescription name: " + getName() +
            " color: " + "(" + new Color(mRed, mGreen, mBlue) + ")" +
            "  norm: " + "(" + mNormMin + "," + mNormMax + ")" +
            "  bright: " + mBrightness +
            " enabled: " + mIsEnabled;
  }
}
