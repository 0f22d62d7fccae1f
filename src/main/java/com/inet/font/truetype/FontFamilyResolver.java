package com.inet.font.truetype;

/**
 * Resolves generic font families (SANSSERIF, SERIF or MONOSPACED) from font metrics.
 */
public class FontFamilyResolver {

  /**
   * Determines the generic font family.
   *
   * @param sFamilyClass    the family class, -1 if not available.
   * @param bFamilyType     the family type, -1 if not available.
   * @param panoseOrFSSel   the selection flags, -1 if not available.
   * @param isAlphaFont     first flag required for a monospaced result.
   * @param isFixedPitch    true when the font claims to be fixed pitch; compared with the selection flags if present.
   * @return "SERIF", "SANSSERIF", or "MONOSPACED".
   */
  public static String resolveGenericFamily(int sFamilyClass, int bFamilyType, int panoseOrFSSel, boolean isAlphaFont,
                                            boolean isFixedPitch) {
    // Default when no OS/2 data and no family class decide otherwise; a family type or class of 0
    // or below keeps it.
    String result = "SANSSERIF";
    boolean isMonospaced = false;
    boolean hasOs2 = false;
    // All three values must be present to treat the metrics as OS/2 data; otherwise only the
    // family class is consulted.
    if (sFamilyClass != -1 && bFamilyType != -1 && panoseOrFSSel != -1) {
      if (bFamilyType > 0) {
        if (bFamilyType < 11) { // Familiy kind
          result = "SERIF";
        } else {
          result = "SANSSERIF";
        }
      }
      // both monospace related selection bits must be set
      isMonospaced = (panoseOrFSSel & 9) == 9;
      hasOs2 = true;
    } else {
      // check the "Font Class" field
      if (sFamilyClass != -1) {
        if (sFamilyClass > 0) {
          if (sFamilyClass < 8) { // Serif
            result = "SERIF";
          } else {
            result = "SANSSERIF";
          }
        }
      }
    }
    // With OS/2 data, a fixed pitch claim that disagrees with the selection bits cancels the
    // monospaced result.
    if (isAlphaFont && hasOs2 && isFixedPitch != isMonospaced) {
      isAlphaFont = false;
    }
    // Without OS/2 data a monospaced result needs only isAlphaFont and isFixedPitch.
    if (isAlphaFont) {
      if (isFixedPitch) {
        result = "MONOSPACED";
      }
    }
    return result;
  }
}
