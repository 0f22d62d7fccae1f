package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The filters that can be applied when a cached page is drawn, so that only a part of the page content is painted.
 */
@InternalApi
public class FilteredGraphics {

  /**
   * The known filters
   */
  public enum FILTERTYPES {
    /**
     * Only the text, painted black without backgrounds, shapes and images; for the character recognition that
     * repairs broken text mappings.
     */
    CMAP
  }

  /**
   * Returns a new filter of the given type.
   *
   * @param filterType the type or null
   * @return the filter or null if no type is given
   */
  @Nullable
  public static GraphicsFilter getGraphicsFilterForName( @Nullable FILTERTYPES filterType ) {
    if( filterType == null ) {
      return null;
    }
    switch( filterType ) {
      case CMAP:
        return new OCRGraphicsFilter().blockAnythingButText();
      default:
        throw new IllegalArgumentException( "Unknown filter: " + filterType );
    }
  }

  /**
   * Draws a page into the graphics with only the drawing commands that the filter lets pass, for example only its
   * text for the character recognition. The page is recorded first; within a comparison session it renders in a
   * temporary scope of its document.
   *
   * @param page the page to draw
   * @param first true for a page of the first document, false for the second
   * @param filter the filter or null to draw everything
   * @param graphics the target, in page units
   */
  public static void usageFilter( @Nonnull Page page, boolean first, @Nullable GraphicsFilter filter, @Nonnull Graphics2D graphics ) {
    Rectangle2D bounds = page.getBounds();
    Rectangle rect = new Rectangle( (int)Math.ceil( bounds.getWidth() ), (int)Math.ceil( bounds.getHeight() ) );
    BufferedGraphics2D buffer = new BufferedGraphics2D();
    if( PdfcSession.hasSession() ) {
      try( PdfcSession.TempDocumentScope scope = PdfcSession.getSession().createTempScope( first ) ) {
        page.renderPage( buffer, rect );
      }
    } else {
      page.renderPage( buffer, rect );
    }
    buffer.drawTo( graphics, filter );
  }
}
