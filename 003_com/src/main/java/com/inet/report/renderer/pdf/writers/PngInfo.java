/*
 * Collects what PngReader learns from a PNG's chunks for PngWriter: the IHDR fields, the palette,
 * tRNS transparency and the joined IDAT data. Width and height come from the caller and are not
 * updated from IHDR.
 */
package com.inet.report.renderer.pdf.writers;

public class PngInfo {

  /**
   * -1 marks the color type as not yet read from IHDR. The same holds for bitDepth.
   */
  private int colorType = -1;

  private int bitDepth = -1;

  /**
   * Raw PLTE bytes, stored as red, green, blue triples.
   */
  private byte[] palette;

  /**
   * One alpha value per palette byte, set to 255 wherever tRNS gives no value.
   */
  private int[] transparencyMask;
  
  private int[] transparentColor;
  
  /**
   * -1 means no tRNS gray value was read. isSupported and PngWriter both test against -1.
   */
  private int transparentGray = -1;

  /**
   * Joined IDAT data. It stays null until readData calls setBytes, because the constructor keeps
   * only width and height.
   */
  private byte[] bytes;

  private int width;

  private int height;
  
  /**
   * 0 means no interlace and 1 means Adam7, as in the PNG spec. isSupported accepts only 0.
   */
  private int interlace;

  PngInfo( byte[] bytes, int width, int height ) {
    super();
    this.width = width;
    this.height = height;
  }

  void setColorType( int colorType ) {
    this.colorType = colorType;
  }

  int getColorType() {
    return colorType;
  }

  void setPalette( byte[] palette ) {
    this.palette = palette;
  }

  byte[] getPalette() {
    return palette;
  }

  void setBytes( byte[] bytes ) {
    this.bytes = bytes;
  }

  void setTransparencyMask( int[] transparencyMask ) {
    this.transparencyMask = transparencyMask;
  }

  int[] getTransparencyMask() {
    return transparencyMask;
  }

  void setTransparentColor( int red, int green, int blue ) {
    transparentColor = new int[] {red, green, blue};
  }

  int[] getTransparentColor() {
    return transparentColor;
  }

  void setTransparentGray( int transparentGray ) {
    this.transparentGray = transparentGray;
  }

  int getTransparentGray() {
    return transparentGray;
  }

  void setBitDepth( int bitDepth ) {
    this.bitDepth = bitDepth;
  }

  int getBitDepth() {
    return bitDepth;
  }

  byte[] getBytes() {
    return bytes;
  }

  int getHeight() { 
    return height;
  }

  int getWidth() {
    return width;
  }

  /**
   * Sets the interlace value
   */
  void setInterlace( int interlace ) {
    this.interlace = interlace;
  }
  
  /**
   * Returns the interlace value
   */
  int getInterlace() {
    return interlace;
  }

}
