package com.inet.report;

import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutContainer;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.TextElement;

import java.util.ArrayList;

/**
 * Handles events during the layout process and places the text chunks of each laid out line.
 */
public class BlockLayoutHandler extends TextLayoutWriter {

  @Override
  void init(Element textElement, ReportContext engine) {
    placer = engine;
  }

  @Override
  public boolean layoutLine(LayoutContainer container) throws LayoutException {
    // Only TextElement chunks are drawn; other chunks are skipped. The line is always reported as
    // handled.
    ArrayList list = container.getChunks();
    for( int i = 0, length = list.size(); i < length; i++ ) {
      LayoutChunk chunk = (LayoutChunk)list.get(i);
      if( chunk instanceof TextElement ) {
        placer.drawText( chunk, -1, -1, 0 );
      }
    }
    return true;
  }

}
