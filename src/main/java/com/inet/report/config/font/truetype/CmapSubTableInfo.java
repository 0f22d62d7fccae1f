package com.inet.report.config.font.truetype;

/**
 * Describes one subtable of the cmap table of a TrueType font.
 */
public class CmapSubTableInfo {

  /**
   * Indicates the specific character encoding is not defined
   */
  public final static int ANY_ID = -1;

  /**
   * Only the platform, encoding and offset from the cmap directory are kept; the subtable itself
   * is read later from this offset.
   */
  private int                   platformID;
  private int                   specificID;
  private int                   offset;

  /**
   * Creates new instance of CmapSubTableInfo class.
   *
   * @param  platformID  This field specifies the platform for which the subtable is intended.
   * @param  specificID  This field specifies the specific encoding for the chosen platform.
   * @param  offset      the subtable offset.
   */
  CmapSubTableInfo( int platformID, int specificID, int offset ) {
    this.platformID = platformID;
    this.specificID = specificID;
    this.offset = offset;
  }

  /**
   * Returns the platform id
   *
   * @return the platform id
   */
  int getPlatformID() {
    return platformID;
  }

  /**
   * Returns the specific character encoding
   *
   * @return the specific character encoding
   */
  int getSpecificID() {
    return specificID;
  }

  /**
   * Returns the subtable offset.
   *
   * @return the subtable offset.
   */
  int getOffset() {
    // Offset of the subtable as given in the cmap directory entry, passed through unchanged.
    return offset;
  }
}
