package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ImageInliner;
import com.inet.report.BaseUtils;
import com.inet.report.FieldElement;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderState;
import com.inet.report.layout.richhtml.RichHtmlBuilder;
import com.inet.report.renderer.ElementTextStyles;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.doc.FontMetricsProvider;

import java.io.StringWriter;

import javax.annotation.Nonnull;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Splits HTML of one element into multiple chunks.
 */
public class HtmlChunker {

  private final RenderContext context;

  private final String html;

  private final StyledFontKey layout;

  /**
   * Full laid-out height of the HTML; chunking is finished when offset reaches it.
   */
  private final int totalHeight;

  /**
   * Height reserved by the last reserveHeight call; nextChunk advances offset by it.
   */
  private int currentHeight;

  /**
   * Vertical position where the next chunk starts, from 0 up to totalHeight.
   */
  private int offset;

  /**
   * @param reportContext Render context for the report
   * @param html The html to render
   * @param fontMetricsProvider The font metrics provider
   * @param context The render context for the current element
   * @param height The height provided by the container
   * @throws ReportException On error
   */
  private HtmlChunker( ReportContext<?> reportContext, String html, FontMetricsProvider fontMetricsProvider,
          RenderContext context, int height ) throws ReportException {
    // The element of this context is the one whose HTML is chunked and whose render state is
    // updated.
    this.context = context;
    FieldElement fieldElement = context.getElement();
    // layout the html to get the height of the element
    RichHtmlBuilder richHtmlBuilder = new RichHtmlBuilder();
    // Layout uses the container height so the total height matches what is rendered later.
    richHtmlBuilder.build( fieldElement, html, height, reportContext );
    // Total height is taken after the layout, before the body is extracted.
    this.totalHeight = richHtmlBuilder.getHeight();

    // store the html body part for rendering
    this.html = extractBody( richHtmlBuilder.getDocument(), html );

    // font of the element for content rendering
    String fontName = ElementTextStyles.getFontName( fieldElement );
    // The same style value goes into the font lookup and the StyledFontKey, keeping both
    // consistent.
    int fontStyle = ElementTextStyles.getFontStyle( fieldElement );
    LayoutFont layoutFont = fontMetricsProvider.getFont( fontName, fontStyle, ElementTextStyles.getFontSize( fieldElement ),
        "" ); //$NON-NLS-1$
    // Font, color and style of the element become the layout key for every chunk.
    this.layout = new StyledFontKey( layoutFont, ElementTextStyles.getFontColor( fieldElement ), fontStyle );
  }

  /**
   * One chunker is kept per render context so successive chunks continue from the stored offset.
   */
  @Nonnull
  static HtmlChunker getOrCreate( ReportContext<?> reportContext, String html,
          FontMetricsProvider fontMetricsProvider, RenderContext context, int height ) throws ReportException {
    HtmlChunker result = context.getHtmlChunker();
    // A finished chunker is replaced so the element can be rendered again from offset 0.
    if( result == null || result.isComplete() ) {
      result = new HtmlChunker( reportContext, html, fontMetricsProvider, context, height );
      context.setHtmlChunker( result );
    }
    return result;
  }

  private boolean isComplete() {
    // Exact equality holds because reserveHeight never lets offset pass totalHeight.
    return offset == totalHeight;
  }

  /**
   * Set the height that should be used for the next {@link #nextChunk()}.
   *
   * @param maxHeight the maximum height that is available for the chunk step
   * @return the used height
   */
  public int reserveHeight( int maxHeight ) {
    // Clamped to the remaining height; e.g. total 1000, offset 800, max 500 gives 200.
    currentHeight = Math.min( totalHeight - offset, maxHeight );
    // Returns 0 once everything has been consumed.
    return currentHeight;
  }

  @Nonnull
  ColumnHeaderElement nextChunk() {
    // Every chunk holds the whole HTML plus its start offset; the offset tells which slice to
    // show.
    ColumnHeaderElement chunk = new ColumnHeaderElement( html, layout, offset );
    // Without a reserveHeight call first, currentHeight is stale and offset advances by the old
    // value.
    offset += currentHeight;
    // Marks the element as fully rendered only after the last chunk.
    ReportRenderState.setRenderComplete( context.getElement(), isComplete() );
    return chunk;
  }

  /**
   * Get the body from html document
   *
   * @param document HTMLDocument
   * @param html String
   * @return the html of the body, or the given html if no body was found or writing failed
   */
  private static String extractBody( InetHtmlDocument document, String html ) {
    // Searches only the direct children of the first root element for the body.
    Element root = document.getRootElements()[0];
    Element body = null;
    for( int i = 0; i < root.getElementCount(); i++ ) {
      Element el = root.getElement( i );
      if( el.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
        // found body
        body = el;
        break;
      }
    }

    // if for some strange reason we cannot find the body, return the original string
    if( body == null ) {
      // Falls back to the full input, which may still contain head and html tags.
      return html;
    }
    
    // Images are inlined before writing so the body output needs no external references.
    new ImageInliner().inlineImages( document );

    // Zero indentation together with an empty line separator gives the body on a single line.
    document.putProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE, 0 );
    try {
      StringWriter stringWriter = new StringWriter();
      // Static setting, so it also affects other writers.
      InetHtmlWriter.setSorted( true );
      InetHtmlWriter writer = new InetHtmlWriter( stringWriter, body );
      writer.setInlineMode( true );
      writer.setLineSeparator( "" ); //$NON-NLS-1$
      writer.write();
      return stringWriter.toString();
    } catch( Exception e ) {
      BaseUtils.printStackTrace( e );
      // On any writing failure the original HTML is used, so rendering goes on.
      return html;
    }
  }
}
