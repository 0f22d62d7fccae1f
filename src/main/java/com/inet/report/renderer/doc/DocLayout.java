/*
 * Contract for a layout back end that encodes an image element into bytes, supplies a Graphics2D
 * sized for an element with decoration and link data, and reports an exception against a graphics.
 */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public interface DocLayout {
  
  byte[] renderImage(Image objImage, byte[] objImageData, String sMimeType, Rectangle orginalBounds, Rectangle renderBounds, Adornment objDecoration, String sURL, String sAnchor, String sLabel) throws ReportException;
  
  Graphics2D createGraphics(int iWidth, int iHeight, int iMode, int iScaleMode, Adornment objDecoration, String sURL, String sAnchor) throws ReportException;
  
  void reportError(Graphics2D g, Exception e);

}
