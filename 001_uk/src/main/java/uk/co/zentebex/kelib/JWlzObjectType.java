package uk.co.zentebex.kelib;

/* Enumeration of object types */
public class JWlzObjectType {
  /**
   * Object type codes in hex, with gaps between groups. Several later groups reuse the same
   * numbers with a different meaning, so a code can only be read alongside the field it came from.
   */
  public static final int WLZ_NULL = 0x0; /* Null object */

  public static final int WLZ_2D_DOMAINOBJ = 0x1; /* 2D domain object */

  public static final int WLZ_3D_DOMAINOBJ = 0x2; /* 3D domain object */

  public static final int WLZ_TRANS_OBJ = 0x3; /* transform object */

  public static final int WLZ_3D_WARP_TRANS = 0x4; /* 3D warp transform */

  /**
   * 0xa to 0xe have the same values as WLZ_PLANEDOMAIN_POLYGON through WLZ_PLANEDOMAIN_HISTOGRAM
   * below.
   */
  public static final int WLZ_2D_POLYGON = 0xa; /* polygon domain values */

  public static final int WLZ_BOUNDLIST = 0xb; /* boundary list */

  public static final int WLZ_CONV_HULL = 0xc; /* convex hull */

  public static final int WLZ_HISTOGRAM = 0xd; /* histogram */

  public static final int WLZ_3D_POLYGON = 0xe; /* 3D polygon */

  public static final int WLZ_CONTOUR = 0xf; /* Contour object */

  public static final int WLZ_RECTANGLE = 0x14; /* grey value rectangle */

  public static final int WLZ_CONVOLVE_INT = 0x32; /* integer values convolution object */

  public static final int WLZ_CONVOLVE_FLOAT = 0x33; /* float values convolution object */

  public static final int WLZ_AFFINE_TRANS = 0x3f; /* 2D affine transform */

  public static final int WLZ_WARP_TRANS = 0x40; /* 2D warp transform */

  public static final int WLZ_FMATCHOBJ = 0x41; /* Object for load and save of feature match information */

  public static final int WLZ_TEXT = 0x46; /* Text object */

  public static final int WLZ_COMPOUND_ARR_1 = 0x50; /* compound array of objects containing one object type */

  public static final int WLZ_COMPOUND_ARR_2 = 0x51; /* compound array of objects containing two object types */

  public static final int WLZ_COMPOUND_LIST_1 = 0x52; /* compound list of objects containing one object type */

  public static final int WLZ_COMPOUND_LIST_2 = 0x53; /* compound list of objects containing two object types */

  public static final int WLZ_PROPERTY_OBJ = 0x6e; /* Property object */

  public static final int WLZ_EMPTY_OBJ = 0x7f; /* Empty object */

  /**
   * The three empty codes sit together at 0x7f to 0x81, past all other object types.
   */
  public static final int WLZ_EMPTY_DOMAIN = 0x80; /* Empty domain */

  public static final int WLZ_EMPTY_VALUES = 0x81; /* Empty values */

  /* Enumeration of interval domain types */
  public static final int WLZ_INTERVALDOMAIN_INTVL = 1; /* Interval domain. */

  public static final int WLZ_INTERVALDOMAIN_RECT = 2; /* Rectangular domain. */

  /* Enumeration of plane domain types */
  public static final int WLZ_PLANEDOMAIN_DOMAIN = 0x1; /* 2D domain. */

  public static final int WLZ_PLANEDOMAIN_POLYGON = 0xa; /* Polygon domain. */

  public static final int WLZ_PLANEDOMAIN_BOUNDLIST = 0xb; /* Boundary list domain. */

  public static final int WLZ_PLANEDOMAIN_CONV_HULL = 0xc; /* Convex hull domain. */

  public static final int WLZ_PLANEDOMAIN_HISTOGRAM = 0xd; /* Histogram domain. */

  /**
   * Same values as WLZ_AFFINE_TRANS and WLZ_WARP_TRANS above.
   */
  public static final int WLZ_PLANEDOMAIN_AFFINE = 0x3f; /* affine transform */

  public static final int WLZ_PLANEDOMAIN_WARP = 0x40; /* warp transform */

  /* Enumeration of grey value types */
  public static final int WLZ_GREY_TAB_RAGR = 0; /* Raster addressed value table. */

  public static final int WLZ_GREY_TAB_RECT = 1; /* Rectangular array value table. */

  public static final int WLZ_GREY_TAB_INTL = 2; /* 1D array value table. */

  public static final int WLZ_FEAT_TAB_RAGR = 5; /* Sparse table, raster addressable */

  public static final int WLZ_FEAT_TAB_RECT = 6; /* Sparse table, rectangular, not addressable. */

  /* Enumeration of value table types */
  public static final int WLZ_VALUETABLE_RAGR_INT = 1; /* Raster addressed 'int' */

  public static final int WLZ_VALUETABLE_RAGR_SHORT = 2; /* Raster addressed 'short' */

  public static final int WLZ_VALUETABLE_RAGR_UBYTE = 3; /* Raster addressed 'unsigned char' */

  public static final int WLZ_VALUETABLE_RAGR_FLOAT = 4; /* Raster addressed 'float' */

  public static final int WLZ_VALUETABLE_RAGR_DOUBLE = 5; /* Raster addressed 'double' */

  public static final int WLZ_VALUETABLE_RAGR_BIT = 6; /* Raster addressed 'binary' */

  public static final int WLZ_VALUETABLE_RAGR_RGBA = 7; /* Raster addressed 'rgb' colour */

  public static final int WLZ_VALUETABLE_RECT_INT = 11; /* Rectangle array table 'int' */

  public static final int WLZ_VALUETABLE_RECT_SHORT = 12; /* Rectangle array table 'short' */

  public static final int WLZ_VALUETABLE_RECT_UBYTE = 13; /* Rectangle array table 'unsigned char' */

  public static final int WLZ_VALUETABLE_RECT_FLOAT = 14; /* Rectangle array table 'float' */

  public static final int WLZ_VALUETABLE_RECT_DOUBLE = 15; /* Rectangle array table 'double' */

  public static final int WLZ_VALUETABLE_RECT_BIT = 16; /* Rectangle array table 'binary' */

  public static final int WLZ_VALUETABLE_RECT_RGBA = 17; /* Rectangle array table 'rgb colour' */

  public static final int WLZ_VALUETABLE_INTL_INT = 21; /* 1D addressing value table 'int' */

  public static final int WLZ_VALUETABLE_INTL_SHORT = 22; /* 1D addressing value table 'short' */

  public static final int WLZ_VALUETABLE_INTL_UBYTE = 23; /* 1D addressing value table 'unsigned char' */

  public static final int WLZ_VALUETABLE_INTL_FLOAT = 24; /* 1D addressing value table 'float' */

  public static final int WLZ_VALUETABLE_INTL_DOUBLE = 25; /* 1D addressing value table 'double' */

  public static final int WLZ_VALUETABLE_INTL_BIT = 26; /* 1D addressing value table 'binary' */

  public static final int WLZ_VALUETABLE_INTL_RGBA = 27; /* 1D addressing value table 'rgb colour' */

  /**
   * Follows the same tens rule: 10 * WLZ_FEAT_TAB_RAGR(5) = 50, and 10 * WLZ_FEAT_TAB_RECT(6) = 60
   * below.
   */
  public static final int WLZ_FEATVALUETABLE_RAGR = 50; /* Raster addressed feature table. */

  public static final int WLZ_FEATVALUETABLE_RECT = 60; /* Rectangular feature table. */

  /* Enumeration of voxel value table types */
  public static final int WLZ_VOXELVALUETABLE_GREY = 0x1; /* Voxel grey values. */

  public static final int WLZ_VOXELVALUETABLE_CONV_HULL = 0x2; /* Voxel convex hull values. */

  /**
   * Enumeration of polygon types.
   */
  public static final int WLZ_POLYGON_INT = 1;

  public static final int WLZ_POLYGON_FLOAT = 2;

  public static final int WLZ_POLYGON_DOUBLE = 3;

  /* Enumeration of boundary list types */
  public static final int WLZ_BOUNDLIST_PIECE = 0; /* island */

  public static final int WLZ_BOUNDLIST_HOLE = 1; /* hole */

  /* Enumeration of convex hull types */
  public static final int WLZ_CONVHULL_VALUES = 1;

  /* Enumeration of histogram domain types */
  public static final int WLZ_HISTOGRAMDOMAIN_OLD_INT = 1; /* Integer domain */

  public static final int WLZ_HISTOGRAMDOMAIN_OLD_FLOAT = 2; /* Float domain */

  public static final int WLZ_HISTOGRAMDOMAIN_INT = 3; /* Integer domain */

  public static final int WLZ_HISTOGRAMDOMAIN_FLOAT = 4; /* Float domain */

  /* Enumeration of rectangular domain types */
  public static final int WLZ_RECTANGLE_DOMAIN_INT = 1; /* Integer coordinates */

  public static final int WLZ_RECTANGLE_DOMAIN_FLOAT = 2; /* Floating point coordinates */

  /* Enumeration of property object types */
  public static final int WLZ_PROPERTY_SIMPLE = 0x1; /* Simple property object */

  /**
   * Listed with the property types but numbered 0xa0, apart from WLZ_PROPERTY_SIMPLE.
   */
  public static final int WLZ_3D_VIEW_STRUCT = 0xa0; /* 3D view parameters */

}
