package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.logging.LogManager;

/**
 * Font that copies ascent, descent and leading from another font.
 *
 * The {@link #equals(Object)} override adds a variant check
 * so fonts with the same name, style and size but a different variant
 * are not treated as equal.
 */
public abstract class CachedMetricsFont extends LayoutFont {

  private int cachedAscent, cachedDescent, cachedLeading;

  /**
   * The variant of the font. 0 is treated as 1.
   */
  private long variant;

  /**
   * @param font Other font from which this font should be derived
   */
  CachedMetricsFont( LayoutFont font ) {
    // The metrics are copied once, so later changes in the source font do not reach this font.
    super( font.getName(), font.getStyle(), font.getSize() );
    this.cachedAscent = font.getAscent();
    this.cachedDescent = font.getDescent();
    this.cachedLeading = font.getLeading();
  }

  @Override
  public int getAscent() {
    return cachedAscent;
  }

  @Override
  public int getDescent() {
    return cachedDescent;
  }

  @Override
  public int getLeading() {
    return cachedLeading;
  }

  @Override
  public boolean equals( Object obj ) {
    // The variant is compared only when both sides are CachedMetricsFont; a plain LayoutFont with
    // the same name, style and size still compares equal, so equality is not symmetric across
    // subclasses. hashCode ignores the variant, which stays consistent because equal fonts still
    // share name, style and size.
    boolean res = super.equals( obj );
    if( res && obj instanceof CachedMetricsFont ) {
      res = getEffectiveVariant() == ((CachedMetricsFont)obj).getEffectiveVariant();
    }
    return res;
  }

  /**
   * Complex text is not measured by this font.
   *
   * @param str The string to measure
   * @return always 0
   */
  @Override
  public int complexStringWidth( String str ) {
    return 0;
  }

  /**
   * Sets the variant of this font.
   *
   * @param variant The new variant
   */
  public void setVariant( long variant ) {
    this.variant = variant;
  }

  public long getEffectiveVariant() {
    // 0 and 1 are treated as the same variant, so an unset variant equals an explicit 1.
    return variant != 0 ? variant : 1L;
  }

  /**
   * Converts unicode characters to the cp1252 encoding. Characters that lie outside the first 256 code points are mapped
   * back to their single-byte code.
   * Please note: The chars 0x2002 and 0x2003 are mapped to 0x20.
   *
   * @param c character to translate
   * @return character encoded with cp1252, or 0 if the character is not in the table
   */
  public static char toCp1252( char c ) {
    int code;
    switch( c ) {
    case 0x0152:
      code = 0x8C;
      break;
    case 0x0153:
      code = 0x9C;
      break;
    case 0x0160:
      code = 0x8A;
      break;
    case 0x0161:
      code = 0x9A;
      break;
    case 0x0192:
      code = 0x66;
      break;
    case 0x02c6:
      code = 0x5e;
      break;
    case 0x02dc:
      code = 0x98;
      break;
    case 0x2003:
    case 0x2002:
      code = 0x20;
      break;
    case 0x201a:
      code = 0x82;
      break;
    case 0x201e:
      code = 0x84;
      break;
    case 0x2013:
      code = 0x96;
      break;
    case 0x2014:
      code = 0x97;
      break;
    case 0x2022:
      code = 0x95;
      break;
    case 0x2026:
      code = 0x85;
      break;
    case 0x2018:
      code = 0x91;
      break;
    case 0x2019:
      code = 0x92;
      break;
    case 0x201c:
      code = 0x93;
      break;
    case 0x201d:
      code = 0x94;
      break;
    case 0x2039:
      code = 0x8b;
      break;
    case 0x203a:
      code = 0x9b;
      break;
    case 0x2021:
      code = 0x87;
      break;
    case 0x2030:
      code = 0x89;
      break;
    case 0x20ac:
      code = 0x80;
      break;
    case 0x2122:
      code = 0x99;
      break;
    default:
      // The isDebug check avoids building the message string when debug logging is off.
      if( LogManager.getApplicationLogger().isDebug() ) {
        LogManager.getApplicationLogger().debug( "char " + c + " not found in table" );
      }
      // Characters not in the table, including all ASCII and Latin-1 ones, return 0, so callers
      // must handle plain characters themselves.
      code = 0;
      break;
    }
    return (char)code;
  }

  /**
   * Gets a number that represents the generic family of a font: 0 serif, 1 sans serif, 2 monospaced, 3 symbol.
   *
   * @param name Name of the font
   * @param variant The variant of the font
   * @return A number that represents the family of the font.
   */
  public static int familyClass( String name, long variant ) {
    // Variant 2 forces the symbol class regardless of the font name.
    if( name.equalsIgnoreCase( "Symbol" ) || variant == 2 ) {
      return 3;
    } else {
      int familyClass;
      String fam = FontUtils.toGenericFamily( name );
      if( fam.equalsIgnoreCase( "SERIF" ) ) {
        familyClass = 0;
      } else if( fam.equalsIgnoreCase( "SANSSERIF" ) ) {
        familyClass = 1;
      } else if( fam.equalsIgnoreCase( "MONOSPACED" ) ) {
        familyClass = 2;
      } else {
        // serif
        familyClass = 0;
      }
      return familyClass;
    }
  }
}
