/*
 * Lays out an HTML text field as an InetHtmlDocument and paints it in vertical slices across
 * repeated computeHeight and paint calls. On a fresh pass, computeHeight parses the text, builds a
 * RichHtmlView around the library's HtmlRootView, lays it out at the element width in points and
 * clamps the resulting height in twips. paint needs that earlier call; it paints the slice that
 * starts at scrollOffset and emits hyperlink regions. It then asks the view tree where painting
 * stopped and stores that point, the view and the total height in a RichHtmlState. The next
 * computeHeight resumes from that state instead of parsing again.
 */
package com.inet.report.layout.richhtml;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.TrueTypeFontLayout;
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
import com.inet.report.FieldElement;
import com.inet.report.LayoutState;
import com.inet.report.LayoutStates;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportUrls;
import com.inet.report.TextProperties;
import com.inet.report.layout.LayoutGraphics;
import com.inet.report.renderer.ElementTextStyles;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.thread.SessionLocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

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
 * Rich HTML text renderer.
 */
public class RichHtmlBuilder implements RichTextRenderer {

    static {
        // Runs once when the class loads: it maps the "text/html" content type to the library's
        // editor kit and sets the DPI used by LengthUnit to 96.
        JEditorPane.registerEditorKitForContentType( "text/html", "com.inet.html.InetHtmlEditorKit" );
        // access to force the initialization of the attribute value class
        AttributeValue inherit = AttributeValue.INHERIT;
        LengthUnit.setSystemDPI( 96 );
    }

    /**
     * The value -1 means computeHeight has not run yet; paint throws in that case.
     */
    private int computedHeight = -1;

    /**
     * Either built on a fresh pass or taken over from the stored RichHtmlState when continuing, so
     * a continued layout paints the same view tree.
     */
    private RichHtmlView rootView;

    /**
     * Twip offset of the first document row in the current slice: 0 on a fresh pass, otherwise the
     * bottom that paint stored before.
     */
    private int scrollOffset;

    /**
     * Full clamped document height in twips; unlike the height parameter of computeHeight, it is
     * not the space available for one slice.
     */
    private int height;

    /**
     * Static, so every instance shares the one style sheet that getBaseStyles builds on first use.
     */
    private static Styles baseStyles;

    private InetHtmlDocument document;

    private String baseUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    public int computeHeight( FieldElement element, String text, int height, ReportContext<?> report ) {

        // Continuation applies only when the element reports more content and its state is a
        // RichHtmlState, which only paint stores.
        if( LayoutStates.hasMore( element ) && LayoutStates.getState( element ) instanceof RichHtmlState ) {
            baseUrl = ReportUrls.getBaseUrl( element );
            RichHtmlState renderContext = (RichHtmlState)LayoutStates.getState( element );
            scrollOffset = renderContext.getContentHeight();
            rootView = renderContext.getRootView();
            this.height = renderContext.getMaxHeight();
        } else {
            // Fresh pass: only this branch parses the text and assigns the document field.
            document = createDocument( element, text );
            Element rootElement = document.getDefaultRootElement();
            ViewFactory factory = createViewFactory( report );
            // The cast relies on the factory returning an HtmlRootView for the document's root
            // element.
            HtmlRootView rootView = (HtmlRootView)factory.create( rootElement );
            rootView.setFraction( true );
            rootView.setPublishExceptions( true );
            this.rootView = createRootView( factory, rootView, rootElement, element.getWidth() );
            // Links the library root view to the RichHtmlView wrapper, which delegates painting
            // back to it.
            rootView.setParent( this.rootView );
            rootView.getRenderContext().setFraction( report.isSupportedRenderer() );
            scrollOffset = 0;
            // Element sizes are in twips, and dividing by 15 gives points; for example, a width of
            // 3000 twips lays out at 200 points.
            int paintingWidth = element.getWidth() / 15;
            int textRotation = element.getTextRotation();
            boolean autoGrow = element.isCanGrow();
            // With the text rotated by 90 or 270 degrees, the lines run along the element's
            // height, so that becomes the layout width and growth is turned off.
            if( textRotation == 90 || textRotation == 270 ) {
                paintingWidth = element.getHeight() / 15;
                autoGrow = false;
            }
            // The max keeps the layout height at least 1 point; an available height of 10 twips
            // would otherwise give 10/15 = 0.
            rootView.setSize( paintingWidth, Math.max( 1, height / 15 ) );
            // The preferred span is in points; the int cast truncates before the value goes back
            // to twips, so 120.6 points becomes 1800 twips.
            this.height = (int)rootView.getPreferredSpan( View.Y_AXIS ) * 15;
            // The result is never less than the element's own height, and it is exactly that
            // height when the element may not grow.
            if( this.height < element.getHeight() || !autoGrow ) {
                this.height = element.getHeight();
            }
            if( element.getCanGrowCount() > 0 && autoGrow ) {
                // The cap allows canGrowCount lines of (metric height - 2) * 15 twips, plus 30; a
                // metric height of 14 and a count of 3 gives 15*12*3+30 = 570.
                int maxHeight = (int)( (double)( 15 * ( report.getFontMetrics( element ).getHeight() - 2 ) ) * element.getCanGrowCount() + 30 );
                if( this.height > maxHeight ) {
                    this.height = maxHeight;
                }
            }
        }

        // Returns what is left from scrollOffset, bounded by the available space; with a height of
        // 5000, a scrollOffset of 1800 and 2000 available, it gives min(3200, 2000) = 2000.
        computedHeight = Math.min( this.height - scrollOffset, height );
        return computedHeight;
    }

    /**
     * Gets the height of the complete document.
     *
     * @return the height of the complete document.
     */
    public int getComputedHeight() {
        // Gives the full document height, not the slice height that computeHeight returns.
        return height;
    }

    /**
     * Creates and initializes the HTML document.
     *
     * @param element The element
     * @param text The HTML text to parse, null is handled as empty text.
     * @return the parsed document, or an empty document if parsing failed
     */
    @Nonnull
    public InetHtmlDocument createDocument( FieldElement element, String text ) {
        // Overwrites the shared baseUrl field, which paintHyperlinks later uses to resolve
        // relative links.
        baseUrl = ReportUrls.getBaseUrl( element );
        InetHtmlDocument doc = createConfiguredDocument( baseUrl, element );
        // use a configuration which only resolves css supported by browsers
        doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
        // break the line only between the words and not between the letters
        doc.setDocumentProperty( InetHtmlDocument.PROPERTY_BREAK_MODE, InetHtmlDocument.BREAK_MODE_WORDBREAK );
        // On any parse failure the error is logged only when error logging is on. A freshly
        // configured document then replaces the partly filled one, so callers always get a
        // document back.
        try {
            doc.parse( new StringReader( text != null ? text : "" ), 0 );
        } catch( Exception e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e );
            }
            doc = createConfiguredDocument( baseUrl, element );
        }
        return doc;
    }

    /**
     * @param factory the view factory
     * @param rootView the html root view
     * @param rootElement the root element
     * @param width the maximum width for the view
     * @return the RichHtmlView for painting
     */
    RichHtmlView createRootView( ViewFactory factory, HtmlRootView rootView, Element rootElement, int width ) {
        return new RichHtmlView( factory, rootView, rootElement, width );
    }

    /**
     * @param report ReportContext of the current process
     * @return the ViewFactory for creating view in the HTML document
     */
    ViewFactory createViewFactory( ReportContext<?> report ) {
        InetHtmlFactory viewFactory = new InetHtmlFactory( createPainterFactory(), createFontFactory( report ) );
        viewFactory.setAutoScaleImages( true );
        return viewFactory;
    }

    /**
     * @return the PainterFactory for creating the painters that print the specific parts of the document
     */
    PainterFactory createPainterFactory() {
        // computeMinClipTop in RichHtmlView casts each BoxView painter to RichHtmlPainter, so this
        // factory must keep producing that type.
        return new RichHtmlPainterFactory();
    }

    /**
     * @param reportContext ReportContext of the current process
     * @return the font factory for creating and configuring fonts in the HTML document
     */
    InetHtmlFontFactory createFontFactory( ReportContext<?> reportContext ) {
        // Resolves every font through the report's LayoutFont, so HTML text is measured the same
        // way as the rest of the report. requiresText returns true, which asks for the text to be
        // passed into getFont.
        return new InetHtmlFontFactory() {

            // Captures the render session of the thread that creates the factory, so getFont can
            // attach it on whatever thread the HTML library calls from.
            private RenderSession session = SessionLocator.getCurrent();

            @Override
            public Font getFont( String name, int style, int size, String textContent ) {
                return getFont( name, style, (float)size, textContent );
            }

            @Override
            public boolean requiresText() {
                return true;
            }

            @Override
            public Font getFont( String name, int style, float size2D, String textContent ) {
                // When the session was put onto this thread here, the finally block takes it off
                // again, even if the lookup throws.
                boolean hasRemoved = SessionLocator.putForCustomThread( session );
                try {
                    // Converts points to twips with rounding, so 10.5 points becomes 158.
                    int size = Math.round( size2D * 15 );
                    // A null text is looked up as a single space.
                    final LayoutFont layoutFont = reportContext.getLayoutFont( name, style, size, textContent != null ? textContent : " " );
                    // Three cases follow. An AWT-backed layout font returns its own Font. Only the
                    // exact TrueTypeFontLayout class, not a subclass, builds an AWT font. Any
                    // other layout font gets a synthetic Font whose measurements are delegated to
                    // the layout font.
                    if( layoutFont instanceof AwtFontLayout ) {
                        return ( (AwtFontLayout)layoutFont ).getFont();
                    } else if( layoutFont.getClass() == TrueTypeFontLayout.class ) {
                        return layoutFont.createAwtFont();
                    } else {
                        // Only family, weight, posture and size are set; underline and
                        // strikethrough style bits are not carried over.
                        Map<TextAttribute /* attribute */,Object /* attribute value */> attributes = new HashMap<TextAttribute,Object>();
                        attributes.put( TextAttribute.FAMILY, layoutFont.getName() );
                        // only bold and italic are passed as style options
                        if( ( style & Font.BOLD ) != 0 ) {
                            // 2 and 0.2 are the values of TextAttribute.WEIGHT_BOLD and
                            // TextAttribute.POSTURE_OBLIQUE.
                            attributes.put( TextAttribute.WEIGHT, new Float( 2 ) );
                        }
                        if( ( style & Font.ITALIC ) != 0 ) {
                            attributes.put( TextAttribute.POSTURE, new Float( 0.2f ) );
                        }
                        // The fractional point size is kept here, while the lookup above used
                        // rounded twips.
                        attributes.put( TextAttribute.SIZE, new Float( size2D ) );

                        return new Font( attributes ) {
                            @Override
                            public Rectangle2D getStringBounds( char[] chars, int start, int end, FontRenderContext frc ) {
                                // measure the whole string with the layout font
                                String string = new String( chars, start, end - start );
                                // The layout font measures in twips, so the values are divided by
                                // 15 and rounded; 1500 twips becomes 100 points. The height is
                                // ascent plus descent, without leading.
                                int width = Math.round( layoutFont.stringWidth( string ) / 15f ); // 15 twips per point
                                int height = Math.round( ( layoutFont.getAscent() + layoutFont.getDescent() ) / 15f );
                                return new Rectangle( width, height );
                            }

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public boolean canDisplay( char c ) {
                                return layoutFont.canDisplay( c );
                            }

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public int canDisplayUpTo( String s ) {
                                // Follows the Font contract: it returns the index of the first
                                // character the layout font cannot show, or -1 if it can show all
                                // of them.
                                int length = s.length();
                                for( int i = 0; i < length; i++ ) {
                                    if( !layoutFont.canDisplay( s.charAt( i ) ) ) {
                                        return i;
                                    }
                                }
                                return -1;
                            }

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public boolean equals( Object obj ) {
                                // Equality also needs the same anonymous class and the same float
                                // size, so a synthetic font never equals a plain Font built from
                                // the same attributes.
                                return super.equals( obj ) && obj.getClass() == getClass() && ( (Font)obj ).getSize2D() == getSize2D();
                            }

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public int hashCode() {
                                // Stays consistent with equals, because equal synthetic fonts also
                                // have equal super hash codes.
                                return super.hashCode() + 1;
                            }
                        };
                    }
                } catch( ReportException e ) {
                    // getFont cannot declare ReportException, so it is rethrown unchecked.
                    throw new RuntimeException( e );
                } finally {
                    if( hasRemoved ) {
                        SessionLocator.removeForCustomThread( session );
                    }
                }
            }
        };
    }

    /**
     * Builds a style sheet with zero body margin the first time and reuses it for every document.
     * After a parse error it is logged, and the Styles object is still cached and returned.
     */
    private Styles getBaseStyles() {
        if( baseStyles != null ) {
            return baseStyles;
        }
        baseStyles = new Styles( "CC_BASE" );
        CssParser parser = new CssParser( "BODY {margin:0px;};", baseStyles, null, true, true );
        try {
            parser.parse();
        } catch( IOException e ) {
            BaseUtils.error( e );
        }
        return baseStyles;
    }

    /**
     * Create a document for the HTML text.
     */
    InetHtmlDocument createConfiguredDocument( String baseUrl, AbstractFontElement element ) {
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setAsynchronousLoadPriority( -1 );
        doc.setPreservesUnknownTags( false );
        doc.setTokenThreshold( 100000 );
        doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE ); // ignore charset directives in the HTML code

        // add the font attributes here
        MutableAttributeSet defaultFont = new SimpleAttributeSet();
        // This default font carries the element's size, family, weight, posture, decoration and
        // color into the document; it is attached below as PROPERTY_DEFAULT_FONT.
        int fontSize = ElementTextStyles.getFontSizePoints( element );
        defaultFont.addAttribute( CSS.Attribute.FONT_SIZE, new FontSize( fontSize ) );
        CSS.setFontFamily( defaultFont, ElementTextStyles.getFontName( element ) );
        int style = ElementTextStyles.getFontStyleFlags( element );
        CSS.setFontWeight( defaultFont, ( style & Font.BOLD ) != 0 );
        CSS.setFontStyle( defaultFont, ( style & Font.ITALIC ) != 0 );
        int styles = 0;
        // underline flag
        if( ( style & 4 ) != 0 ) {
            styles += 1;
        }
        // strikethrough flag
        if( ( style & 8 ) != 0 ) {
            styles += 4;
        }
        if( styles != 0 ) {
            CSS.setTextDecoration( defaultFont, styles );
        }
        int fontColor = ElementTextStyles.getFontColor( element );
        // Only red, green and blue are passed on, so the default text color is opaque.
        CSS.setTextColor( defaultFont, new Color( ColorUtils.getRed( fontColor ), ColorUtils.getGreen( fontColor ), ColorUtils.getBlue( fontColor ) ) );

        doc.putProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, defaultFont );
        doc.putProperty( InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, getBaseStyles() );

        doc.putProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );
        // The base URL is set as the "stream" property only when it is not blank; a malformed URL
        // is logged and left out.
        if( baseUrl != null && baseUrl.trim().length() > 0 ) {
            try {
                doc.putProperty( "stream", new URL( baseUrl ) );
            } catch( MalformedURLException e ) {
                BaseUtils.error( e );
            }
        }
        try {
            // Removes the first character of the new document; a failure is only printed, and the
            // document is still returned.
            doc.remove( 0, 1 );
        } catch( BadLocationException e ) {
            BaseUtils.printStackTrace( e );
        }
        return doc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( com.inet.report.Element element, LayoutGraphics layoutGraphics ) {
        // paint depends on computedHeight, scrollOffset, height and rootView, which computeHeight
        // sets.
        if( computedHeight == -1 ) {
            throw new IllegalStateException( "must call computeHeight before calling this method!" );
        }

        Graphics2D graphics = layoutGraphics.createGraphics( element, computedHeight );

        // Converts twips to points, the same way computeHeight sized the layout.
        int paintingWidth = element.getWidth() / 15;
        int textRot = ( (TextProperties)element ).getTextRotation();
        int paintingHeight = computedHeight / 15;
        if( textRot == 90 || textRot == 270 ) {
            paintingWidth = element.getHeight() / 15;
            // For rotated text, the clip height is a very large constant rather than the slice
            // height.
            paintingHeight = 1073741823;
        }
        // Shifts the content up by scrollOffset in points, so the slice lands at y = 0. For
        // example, 1800 twips shifts it 120 points, and the clip and paint area start at document
        // row 120.
        graphics.translate( 0, -scrollOffset / 15 );
        graphics.setClip( 0, scrollOffset / 15, paintingWidth, paintingHeight );
        rootView.paint( graphics, new Rectangle( 0, scrollOffset / 15, paintingWidth, paintingHeight ) );

        // Walks the whole view tree after painting to emit link regions, using the same scroll
        // shift.
        paintViews( layoutGraphics, graphics, rootView.getRootView() );
        // check if all was painted
        int bottom = rootView.getClipTop() * 15;
        graphics.dispose();

        // The next slice starts at that top only when it lies strictly inside this slice and the
        // slice ends before the document does; otherwise it starts right after this slice. With
        // scrollOffset 0, computedHeight 2000 and a top at 1650, the next slice starts at 1650, so
        // the cut box is painted again in full.
        if( bottom <= scrollOffset || bottom > scrollOffset + computedHeight || scrollOffset + computedHeight >= height ) {
            bottom = scrollOffset + computedHeight;
        }
        // Painting ends once the document bottom is reached or the element may not grow; otherwise
        // the state is saved for the next computeHeight.
        if( bottom >= height || !element.isCanGrow() ) {
            LayoutStates.setHasMore( element, false );
        } else {
            // store state
            LayoutStates.setHasMore( element, true );
            LayoutState renderContext = LayoutStates.getState( element );
            RichHtmlState myState;
            // An existing RichHtmlState is updated in place rather than replaced.
            if( renderContext instanceof RichHtmlState ) {
                myState = (RichHtmlState)renderContext;
            } else {
                LayoutStates.setState( element, myState = new RichHtmlState() );
            }
            myState.setContentHeight( bottom );
            myState.setRootView( rootView );
            myState.setMaxHeight( height );
        }
    }

    /**
     * Recurses into children first and handles the view itself last, so every view in the tree,
     * containers included, is checked for links.
     */
    private void paintViews( LayoutGraphics layoutGraphics, Graphics2D g, View view ) {
        for( int i = 0; i < view.getViewCount(); i++ ) {
            paintViews( layoutGraphics, g, view.getView( i ) );
        }
        paintHyperlinks( view, layoutGraphics, g, view.getElement() );
    }

    /**
     * Climbs to the root element first, so an A element anywhere above this view's element gives a
     * link region that covers the view's own offsets.
     */
    private void paintHyperlinks( View view, LayoutGraphics layoutGraphics, Graphics2D g, Element element ) {
        if( element.getParentElement() != null ) {
            paintHyperlinks( view, layoutGraphics, g, element.getParentElement() );
        }

        AttributeSet attrs = element.getAttributes();
        if( attrs.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.A && attrs.getAttribute( HTML.Attribute.HREF ) != null ) {
            String href = attrs.getAttribute( HTML.Attribute.HREF ).toString();
            // Removes a "blocked:" prefix, matched without regard to case, before the href is
            // resolved.
            if( href != null && href.toLowerCase().startsWith( "blocked:" ) ) {
                href = href.substring( "blocked:".length() );
            }
            //add clip
            int startIndex = view.getStartOffset();
            int endIndex = view.getEndOffset();
            try {
                // A large allocation keeps modelToView from clipping the positions it returns.
                Rectangle allocation = new Rectangle( 100000000, 100000000 );
                HtmlRootView view2 = rootView.getRootView();
                Shape startBounds = view2.modelToView( startIndex, allocation, Position.Bias.Forward );
                Shape endBounds = view2.modelToView( endIndex, allocation, Position.Bias.Forward );
                // The union of the boxes at the start and end offsets; a view that wraps onto a
                // second line gets a rectangle spanning both lines.
                Rectangle linkBounds = startBounds.getBounds().createUnion( endBounds.getBounds2D() ).getBounds();
                URI uri = null;
                // With a base URL, relative hrefs are resolved against it. Without one, the href
                // must be absolute, or the MalformedURLException is logged at debug level and no
                // link is drawn.
                if( baseUrl != null && baseUrl.length() != 0 ) {
                    URL base = new URL( baseUrl );
                    URL url = new URL( base, href );
                    uri = url.toURI();
                } else {
                    URL url = new URL( href );
                    uri = url.toURI();
                }
                // The y value is shifted by the same scrollOffset as the painted content, so the
                // link region lines up with the slice.
                layoutGraphics.drawText( linkBounds.x, linkBounds.y - scrollOffset / 15, linkBounds.width, linkBounds.height, uri.toString(), uri.toString() );
            } catch( BadLocationException e ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Could not set hyperlink clip:" );
                    BaseUtils.warning( e );
                }
            } catch( MalformedURLException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Could not set hyperlink clip:" );
                    BaseUtils.debug( e.getMessage() );
                }
            } catch( URISyntaxException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Could not set hyperlink clip:" );
                    BaseUtils.debug( e.getMessage() );
                }
            }
        }
    }

    /**
     * Return the HTML document.
     *
     * @return the HTML document.
     */
    public InetHtmlDocument getDocument() {
        // Null until computeHeight has taken the fresh-layout path, because createDocument on its
        // own does not store its result.
        return document;
    }

}
