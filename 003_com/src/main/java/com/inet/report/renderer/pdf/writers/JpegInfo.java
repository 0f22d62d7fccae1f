/*
 * Holds what JpegReader learns about a JPEG for JpegWriter: the pixel size, seeded by the caller
 * and replaced from the frame header on a mismatch, the component count and bit depth, plus the
 * encoded bytes, which are embedded unchanged.
 */
package com.inet.report.renderer.pdf.writers;

public class JpegInfo {

  private int components;

  private int width;

  private int height;

  private int bitDepth;

  private byte[] bytes;

  JpegInfo(byte[] bytes) {
    super();
    this.bytes = bytes;
  }

  int getComponents() {
    return components;
  }

  void setComponents(int components) {
    this.components = components;
  }

  void setWidth(int width) {
    this.width = width;
  }

  int getWidth() {
    return width;
  }

  void setHeight(int height) {
    this.height = height;
  }

  int getHeight() {
    return height;
  }

  void setBitDepth(int bitDepth) {
    this.bitDepth = bitDepth;
  }

  int getBitDepth() {
    return bitDepth;
  }

  byte[] getBytes() {
    return bytes;
  }

}
