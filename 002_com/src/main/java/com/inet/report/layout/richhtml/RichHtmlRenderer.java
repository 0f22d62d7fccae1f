/*
 * Lays out and paints the HTML text of a report field element, possibly as several slices across
 * sections. computeHeight must run before paint. On a first pass it parses the text, builds the
 * view tree with its own painter and font factories, and measures the full height. On a continued
 * pass it restores the content view, offset and full height from the HtmlRenderState that paint
 * stored. paint draws the slice starting at scrollOffset, takes the clipped stop position as the
 * next offset, registers hyperlinks, and saves state while text remains. Element sizes are twips;
 * views work in pixels at 15 twips each.
 */
package com.inet.report.layout.richhtml;

import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlFactory;
import com.inet.html.InetHtmlFontFactory;
import com.inet.html.PainterFactory;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Styles;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.views.HtmlRootView;
import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractFontElement;
import com.inet.report.BaseUtils;
import com.inet.report.ElementData;
import com.inet.report.ElementTypeResolver;
import com.inet.report.FieldElement;
import com.inet.report.ReportContext;
import com.inet.report.RichTextLayoutEngine;
import com.inet.report.Section;
import com.inet.report.TextProperties;
import com.inet.report.layout.LayoutCanvas;
import com.inet.report.renderer.FontStyles;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The renderer of a rich html text.
 *
 */
public class RichHtmlRenderer implements HtmlElementRenderer
{

  /**
   * Registers the editor kit for HTML and fixes the resolution at 96 DPI, which matches the 15
   * twips per pixel used throughout.
   */
  static
  {
    JEditorPane.registerEditorKitForContentType( "text/html", "com.inet.html.InetHtmlEditorKit" );
    AttributeValue value = AttributeValue.INHERIT;
    // fixed resolution, independent of the screen
    LengthUnit.setSystemDPI( 96 );
  }

  /**
   * Shared by all instances and built lazily by getBaseStyles.
   */
  private static Styles baseStyles;

  private InetHtmlDocument document;

  private HtmlRootView rootView;

  /**
   * Stays -1 until computeHeight has run; paint refuses to work before that.
   */
  private int computedHeight = -1;

  /**
   * Twips of the text already painted by earlier slices; 0 on a first pass.
   */
  private int scrollOffset;

  private String baseUrl;

  /**
   * Total text height in twips: never below the element height, and capped by the can-grow count.
   */
  private int fullHeight;

  /**
   * Wraps the root view; it paints it and reports where painting stopped through getNextY.
   */
  private HtmlContentView contentView;

  /* (non-Javadoc)
   * @see com.inet.report.layout.richhtml.HtmlElementRenderer#computeHeight(com.inet.report.FieldElement, java.lang.String, int, com.inet.report.ReportContext)
   */
  @Override
  public int computeHeight( FieldElement e, String text, int remainingHeight, final ReportContext context )
  {
    // Continuation: the engine still has text pending for this element, and the stored state is
    // the one paint saved.
    if( RichTextLayoutEngine.isLayoutPending( e ) && RichTextLayoutEngine.getLayoutState( e ) instanceof HtmlRenderState )
    {
      baseUrl = ElementTypeResolver.getBaseUrl( e );
      HtmlRenderState data = (HtmlRenderState)RichTextLayoutEngine.getLayoutState( e );
      // The state's height holds the offset painted so far, and its width field carries the full
      // height.
      scrollOffset = data.getHeight();
      contentView = data.getContentView();
      fullHeight = data.getWidth();
    }
    else
    {
      document = loadDocument( e, text );
      Element rootElement = document.getDefaultRootElement();

      ViewFactory factory = createViewFactory( context );
      rootView = (HtmlRootView)factory.create( rootElement );
      rootView.setFraction( true );

      contentView = createContentView( factory, rootView, rootElement, e.getWidth() );
      rootView.setParent( contentView );

      rootView.getRenderContext().setFraction( context.isFractionalMetrics() );

      scrollOffset = 0;

      // With a rotation of 90 or 270 the text runs along the element height, so that becomes the
      // layout width and growing is turned off.
      int width = e.getWidth() / 15;
      int rotation = e.getTextRotation();
      boolean grow = e.isCanGrow();
      if( rotation == 90 || rotation == 270 )
      {
        width = e.getHeight() / 15;
        grow = false;
      }

      // An unbounded height lets the preferred span report the full text height at this width.
      rootView.setSize( width, Integer.MAX_VALUE );
      float span = rootView.getPreferredSpan( View.Y_AXIS );
      // The span is truncated before scaling, e.g. 40.7 px gives 600 twips.
      fullHeight = (int)span * 15;
      if( fullHeight < e.getHeight() || !grow )
      {
        fullHeight = e.getHeight();
      }

      if( e.getCanGrowCount() > 0 && grow )
      {
        // Pixel line height minus 2 gives the per-line value, e.g. 16 px gives 14, and a count of
        // 3 caps the text at 14*15*3+30 = 660 twips.
        int numberOfLines = context.getFontMetrics( e ).getHeight() - 2;
        int maxGrowHeight = (int)( ( numberOfLines * 15 ) * e.getCanGrowCount() + 30 );
        if( fullHeight > maxGrowHeight )
        {
          fullHeight = maxGrowHeight;
        }
      }
    }
    // The slice is what is left of the text, clipped to the section space; e.g. full 3000, offset
    // 1200 and remaining 1000 give 1000.
    computedHeight = Math.min( fullHeight - scrollOffset, remainingHeight );
    return computedHeight;
  }

  /**
   * Load the html document into a {@link InetHtmlDocument}.
   */
  @Nonnull
  public InetHtmlDocument loadDocument( FieldElement e, String text )
  {
    // Also stores the base URL in the field used later to resolve hyperlinks.
    baseUrl = ElementTypeResolver.getBaseUrl( e );
    InetHtmlDocument htmlDoc = createDocument( baseUrl, e );
    htmlDoc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
    htmlDoc.setDocumentProperty( InetHtmlDocument.PROPERTY_BREAK_MODE, InetHtmlDocument.BREAK_MODE_WORDBREAK );
    try
    {
      // Null text is parsed as an empty document.
      htmlDoc.parse( new StringReader( text != null ? text : "" ), 0 );
    }
    catch( Exception ex )
    {
      if( BaseUtils.isError() )
      {
        BaseUtils.error( ex );
      }
      // On any parse failure a fresh empty document is returned, so the result is never null.
      htmlDoc = createDocument( baseUrl, e );
    }
    return htmlDoc;
  }

  /**
   * Creates the view that holds the root view.
   */
  HtmlContentView createContentView( ViewFactory factory, HtmlRootView rootView, Element rootElement, int c )
  {
    // c receives the element width in twips from computeHeight.
    return new HtmlContentView( factory, rootView, rootElement, c );
  }

  /**
   * Creates the view factory with the painter and font factory.
   */
  ViewFactory createViewFactory( ReportContext<?> context )
  {
    // The painter factory gives every view an HtmlViewPainter so that painting stops at the clip;
    // the font factory routes fonts through the report context.
    InetHtmlFactory factory = new InetHtmlFactory( createPainterFactory(), createFontFactory( context ) );
    factory.setAutoScaleImages( true );
    return factory;
  }

  /**
   * paint implementation
   *
   * @return the painter factory
   */
  PainterFactory createPainterFactory()
  {
    return new HtmlPainterFactory();
  }

  /**
   * font factory
   *
   * @param context the report context
   * @return the factory
   */
  InetHtmlFontFactory createFontFactory( ReportContext<?> context )
  {
    return new RichHtmlFontFactory( this, context );
  }

  /**
   * Get the base styles, parsed once from an inline style sheet.
   *
   * @return the base styles
   */
  private Styles getBaseStyles()
  {
    if( baseStyles != null )
    {
      return baseStyles;
    }
    baseStyles = new Styles( "CC_BASE" );
    // A zero body margin makes the text start at the element edge.
    CssParser css = new CssParser( "BODY {margin:0px;};", baseStyles, null, true, true );
    try
    {
      css.parse();
    }
    catch( IOException e )
    {
      BaseUtils.error( e );
    }
    return baseStyles;
  }

  /**
   * Create the html document
   *
   * @param url the url
   * @param fontElement the element that gives the default font
   * @return the html document
   */
  InetHtmlDocument createDocument( String url, AbstractFontElement fontElement )
  {
    InetHtmlDocument doc = new InetHtmlDocument();
    doc.setAsynchronousLoadPriority( -1 ); // indicating a synchronous load
    doc.setPreservesUnknownTags( false );

    doc.setTokenThreshold( 100000 );

    // A charset meta tag in the text is ignored, since the input is already a decoded string.
    doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );

    MutableAttributeSet defaultAttr = new SimpleAttributeSet();
    defaultAttr.addAttribute( CSS.Attribute.FONT_SIZE, new FontSize( FontStyles.getFontSize( fontElement ) ) );
    CSS.setFontFamily( defaultAttr, FontStyles.getFontName( fontElement ) );
    int fontStyle = FontStyles.getFontStyle( fontElement );
    CSS.setFontWeight( defaultAttr, ( fontStyle & Font.BOLD ) != 0 );
    CSS.setFontStyle( defaultAttr, ( fontStyle & Font.ITALIC ) != 0 );
    // Bits 4 and 8 of the element font style become decoration flags 1 and 4; e.g. style 12 gives
    // 5.
    int style = 0;
    if( ( fontStyle & 4 ) != 0 )
    {
      style++;
    }
    if( ( fontStyle & 8 ) != 0 )
    {
      style += 4;
    }
    if( style != 0 )
    {
      CSS.setTextDecoration( defaultAttr, style );
    }
    int fontColor = FontStyles.getFontColor( fontElement );
    // Only the RGB parts of the element color are used.
    CSS.setTextColor( defaultAttr, new Color( ColorUtils.getRed( fontColor ), ColorUtils.getGreen( fontColor ),
                                              ColorUtils.getBlue( fontColor ) ) );
    doc.putProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, defaultAttr );
    doc.putProperty( InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, getBaseStyles() );
    doc.putProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );

    // A blank or null URL is skipped; a malformed one is logged and the document has no base.
    if( url != null && url.trim().length() > 0 )
    {
      try
      {
        doc.putProperty( "stream", new URL( url ) );
      }
      catch( MalformedURLException e1 )
      {
        BaseUtils.error( e1 );
      }
    }

    try
    {
      doc.remove( 0, 1 );
    }
    catch( BadLocationException e )
    {
      BaseUtils.printStackTrace( e );
    }

    return doc;
  }

  /**
   * Paint the element.
   *
   * @param element the element to paint
   * @param canvas the canvas to paint to
   */
  @Override
  public void paint( com.inet.report.Element element, final LayoutCanvas canvas )
  {
    // The slice height and offset come from computeHeight, so calling paint first is rejected.
    if( computedHeight == -1 )
    {
      throw new IllegalStateException( "must call computeHeight before calling this method!" );
    }
    final Graphics2D offscreenGraphics = canvas.createGraphics( element, computedHeight );

    // Pixel width of the layout; when rotated, the element height is used and the clip height is
    // unbounded.
    int width = element.getWidth() / 15;
    int rotaion = ( (TextProperties)element ).getTextRotation();
    int height = computedHeight / 15;
    if( rotaion == 90 || rotaion == 270 )
    {
      width = element.getHeight() / 15;
      height = Integer.MAX_VALUE;
    }
    // Moves the offset row to the top of the canvas, while the clip stays in document coordinates
    // starting at the offset; e.g. an offset of 1500 twips is 100 px.
    offscreenGraphics.translate( 0, -scrollOffset / 15 );
    offscreenGraphics.setClip( 0, scrollOffset / 15, width, height );
    contentView.paint( offscreenGraphics, new Rectangle( 0, scrollOffset / 15, width, height ) );
    // Shifts by the section y and the offset once more, before hyperlink bounds are mapped through
    // this transform.
    offscreenGraphics.translate( 0, -( (Section)element.getParent() ).getY() / 15 - scrollOffset / 15 );
    paintViews( canvas, offscreenGraphics, rootView );
    // The pixel y of the first view that did not fit, converted to twips; Integer.MAX_VALUE wraps
    // to a large positive value above the slice.
    int myHeight = contentView.getNextY() * 15;
    offscreenGraphics.dispose();

    // Without a usable stop position inside the slice, or when the slice reaches the end of the
    // text, the whole slice counts as painted; e.g. offset 0, slice 1000 and stop at 50 px keep
    // 750 as the next offset.
    if( myHeight <= scrollOffset || myHeight > ( scrollOffset + computedHeight ) || scrollOffset + computedHeight >= fullHeight )
    {
      myHeight = scrollOffset + computedHeight;
    }

    // More slices are needed only while text remains and the element can grow.
    final boolean pending = myHeight < fullHeight && element.isCanGrow();
    RichTextLayoutEngine.setLayoutPending( element, pending );
    if( pending )
    {
      ElementData elementData = RichTextLayoutEngine.getLayoutState( element );
      HtmlRenderState state;
      // Reuses the engine's state object when one exists and registers a new one otherwise.
      if( elementData instanceof HtmlRenderState )
      {
        state = (HtmlRenderState)elementData;
      }
      else
      {
        state = new HtmlRenderState();
        RichTextLayoutEngine.setLayoutState( element, state );
      }
      state.setHeight( myHeight );
      state.setContentView( contentView );
      state.setWidth( fullHeight );
    }
  }

  /**
   * Visits the view tree depth first, children before the view itself, checking every view for
   * links.
   */
  private void paintViews( final LayoutCanvas canvas, Graphics2D gg, final javax.swing.text.View v )
  {
    for( int i = 0; i < v.getViewCount(); i++ )
    {
      paintViews( canvas, gg, v.getView( i ) );
    }
    paintHyperlinks( v, canvas, gg, v.getElement() );
  }

  /**
   * Walks up to the root element first, so a view under an anchor anywhere in its element chain
   * produces a link.
   */
  private void paintHyperlinks( View v, final LayoutCanvas canvas, Graphics2D gg, Element el )
  {
    if( el.getParentElement() != null )
    {
      paintHyperlinks( v, canvas, gg, el.getParentElement() );
    }
    AttributeSet attr = el.getAttributes();
    if( attr.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.A
        && attr.getAttribute( HTML.Attribute.HREF ) != null )
    {
      String uriStr = attr.getAttribute( HTML.Attribute.HREF ).toString();
      // A "blocked:" prefix is removed from the href before it is resolved.
      if( uriStr != null && uriStr.toLowerCase().startsWith( "blocked:" ) )
      {
        uriStr = uriStr.substring( "blocked:".length() );
      }
      int startOffset = v.getStartOffset();
      int endOffset = v.getEndOffset();
      try
      {
        Shape clip = gg.getClip();
        if( clip == null )
        {
          // Without a clip, a very large rectangle stands in so that modelToView has an area to
          // map into.
          clip = new Rectangle( 100000000, 100000000 );
        }
        // The union of the positions of the view's start and end offsets, mapped through the
        // current transform, gives the link rectangle on the canvas.
        Shape start = rootView.modelToView( startOffset, clip, Position.Bias.Forward );
        Shape end = rootView.modelToView( endOffset, clip, Position.Bias.Forward );
        Rectangle2D unionRect = start.getBounds().createUnion( end.getBounds2D() );
        Shape viewRect = gg.getTransform().createTransformedShape( unionRect );
        Rectangle bounds = viewRect.getBounds();

        String uri;
        // With a base URL the href is resolved relative to it; without one it must be an absolute
        // URL.
        if( baseUrl != null && baseUrl.length() != 0 )
        {
          URL url = new URL(baseUrl);
          uri = new URL(url, uriStr).toURI().toString();
        }
        else
        {
          uri = new URL( uriStr ).toURI().toString();
        }
        canvas.addHyperlink( bounds.x, bounds.y, bounds.width, bounds.height, uri, uri );
      }
      catch( javax.swing.text.BadLocationException ex )
      {
        // Bad offsets are logged as warnings; URL and URI problems are logged only at debug level,
        // and in each case the link is skipped.
        if( BaseUtils.isWarning() )
        {
          BaseUtils.warning( "Could not set hyperlink clip:" );
          BaseUtils.warning( ex );
        }
      }
      catch( MalformedURLException ex )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "Could not set hyperlink clip:" );
          BaseUtils.debug( ex.getMessage() );
        }
      }
      catch( URISyntaxException ex )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "Could not set hyperlink clip:" );
          BaseUtils.debug( ex.getMessage() );
        }
      }
    }
  }

  /**
   * The html document.
   *
   * @return the doc
   */
  public InetHtmlDocument getDocument()
  {
    // Null until a first-pass computeHeight has loaded a document.
    return document;
  }

}
