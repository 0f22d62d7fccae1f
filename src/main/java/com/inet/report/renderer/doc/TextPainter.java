/*
 * Single-method callback that draws a string with a style and a baseline offset.
 */
package com.inet.report.renderer.doc;

import com.inet.font.layout.TextStyle;

public interface TextPainter {

  void drawText( String text, TextStyle font, int baselineOffset );
  
}
