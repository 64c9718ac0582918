package uk.co.zentebex.kelib;

/**
 * Plain int codes rather than an enum, so any int is accepted where these are expected. These same
 * numbers form the last digit of the value table codes in JWlzObjectType.
 */
public class JWlzGreyType {
  /* Enumeration of possible grey value table types */
  public static final int WLZ_GREY_LONG = 0; /* Grey values are longs */

  public static final int WLZ_GREY_INT = 1; /* Grey values are integers */

  public static final int WLZ_GREY_SHORT = 2; /* Grey values are shorts */

  public static final int WLZ_GREY_UBYTE = 3; /* Grey values are unsigned bytes */

  public static final int WLZ_GREY_FLOAT = 4; /* Grey values are floats */

  public static final int WLZ_GREY_DOUBLE = 5; /* Grey values are doubles */

  public static final int WLZ_GREY_BIT = 6; /* Grey values are bits */

  public static final int WLZ_GREY_RGBA = 7; /* Grey values are packed RGBA */

  public static final int WLZ_GREY_ERROR = 8; /* Error condition */
}
