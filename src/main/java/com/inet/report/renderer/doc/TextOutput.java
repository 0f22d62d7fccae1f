package com.inet.report.renderer.doc;

import com.inet.report.layout.TextAttributes;

/**
 * This interface should paint a text on a render target.
 *
 */
public interface TextOutput {

  /**
   * Writes a text to this object.
   *
   * @param text the text
   * @param textAttributes the text attributes
   * @param fontSize the text size
   */
  public void writeText( String text, TextAttributes textAttributes, int fontSize );
}
