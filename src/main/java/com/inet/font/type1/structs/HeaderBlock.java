package com.inet.font.type1.structs;

/**
 * The header of the CFF data.
 */
public class HeaderBlock extends DataBlock {

  /** The major version. */
  private int major;

  /** The minor version. */
  private int minor;

  /**
   * The size of Offsets (offSize) in bytes (1-4).<br>
   * This defines the overall size of font, size of CharStrings and other useful information.
   */
  private int offSize;

  /**
   * Instantiates a new header block.
   *
   * @param offset
   *          the offset
   * @param hdrSize
   *          the full size of header
   * @param offSize
   *          the off size
   * @param major
   *          the major version
   * @param minor
   *          the minor version
   */
  HeaderBlock(int offset, int hdrSize, int offSize, int major, int minor) {
    super(offset, hdrSize, null);
    this.offSize = offSize;
    this.major = major;
    this.minor = minor;
  }

}
