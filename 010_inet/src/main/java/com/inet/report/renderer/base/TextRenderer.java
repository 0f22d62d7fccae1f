package com.inet.report.renderer.base;

import com.inet.report.Text;

/**
 * Render authority for a specific text instance.
 */
public class TextRenderer extends RenderItem<Text> {

  /**
   * @param owner the cell that contains the text
   * @param text the text element
   */
  public TextRenderer( RenderCell owner, Text text ) {
    super( owner, text );
  }

}
