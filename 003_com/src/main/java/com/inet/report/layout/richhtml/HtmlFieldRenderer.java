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
import com.inet.html.parser.converter.FontSize;
import com.inet.html.views.HtmlRootView;
import com.inet.report.AbstractFontElement;
import com.inet.report.BaseUtils;
import com.inet.report.ElementState;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.TextProperties;
import com.inet.report.ReportRenderer;
import com.inet.report.RichTextLayouter;
import com.inet.report.layout.ElementPainter;
import com.inet.report.renderer.FontElementHelper;
import com.inet.report.util.Utils;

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
 * This class calculates the height and render the text in the calculated scope. The calculated height and the clip
 * offset are saved.
 *  
 * 
 */
public class HtmlFieldRenderer implements HtmlRenderer {

    private static final int UNKNOWN = -1;

    private static final String MSO_BLOCKED_PREFIX = "blocked:";

    private int computedHeight = UNKNOWN;

    private int scrollOffset;

    /** the root of the field, which is the total document. */
    private RichHtmlRootView rootBox;

    private int totalHeight;

    private static Styles baseStyles;

    private HtmlRootView rootView;

    /** the base URL of the html document, used to resolve relative links */
    private String baseUrl;

    /**
     * Register the custom editor kit
     */
    static {
        JEditorPane.registerEditorKitForContentType( "text/html", "com.inet.html.InetHtmlEditorKit" );
    }

    /**
     * Computes the height of the translated html text.
     * 
     * @param field which should paint the result
     * @param htmlCode the html which should render
     * @param availableHeight available height of the field
     * @param rootPath the base URL of the document
     * @param renderer the reportRenderer
     * @return the new height
     */
    public int computeHeight( FieldElement field, String htmlCode, int availableHeight, String rootPath, 
            ReportRenderer renderer ) {
        baseUrl = rootPath;
        int h;
        // A flagged element with a saved HtmlRenderState is a continuation: reuse the parsed root
        // box, offset and total height instead of parsing again.
        if( RichTextLayouter.getElementFlag( field ) && RichTextLayouter.getElementState( field ) instanceof HtmlRenderState ) {
            HtmlRenderState renderState = (HtmlRenderState)RichTextLayouter.getElementState( field );
            scrollOffset = renderState.getClipOffset();
            rootBox = renderState.getRootBox();
            h = totalHeight = renderState.getTotalHeight();
        } else {
            ViewFactory vf = createViewFactory( renderer );
            InetHtmlDocument doc = createDocument( rootPath, field );
            doc.setDocumentProperty(
                                     InetHtmlDocument.PROPERTY_CONFIGURATION,
                                     InetHtmlConfiguration.getBrowserConfig() );
            try {
                // A null code is parsed as an empty document.
                doc.parse( new StringReader( htmlCode != null ? htmlCode : "" ), 0 );
            } catch( Exception ex ) {
                // On a parse failure the half-filled document is dropped and replaced by a fresh
                // empty one, so layout still yields the field's own height.
                if( BaseUtils.getLogLevel() <= 1 ) {
                    BaseUtils.error( ex );
                }
                doc = createDocument( rootPath, field );
            }
            Element elem = doc.getDefaultRootElement();
            rootView = (HtmlRootView)vf.create( elem );
            // Fractional layout is switched on before sizing, so the preferred span below is
            // measured with it.
            rootView.setFraction( true );
            
            rootBox = createRootBox( vf, rootView, elem, field.getWidth() );
            rootView.setParent( rootBox );
            scrollOffset = 0;
            // Field sizes are in twips and the views work in pixels at 15 twips each, e.g. a 3000
            // twip wide field gives a 200 pixel wide view.
            int w = field.getWidth() / 15;
            int rotation = field.getTextRotation();
            boolean canGrow = field.isCanGrow();
            // Rotated text runs along the field height, so that becomes the layout width and the
            // field can never grow.
            if( rotation == 90 || rotation == 270 ) {
                w = field.getHeight() / 15;
                canGrow = false;
            }
            // An unbounded height lets the preferred span report the full document height.
            rootView.setSize( w, Integer.MAX_VALUE );
            totalHeight = (int)rootView.getPreferredSpan( View.Y_AXIS ) * 15;
            // The height never drops below the designed field height, and a field that cannot grow
            // keeps exactly that height.
            if( totalHeight < field.getHeight() || !canGrow ) {
                totalHeight = field.getHeight();
            }
            // A grow limit caps the height at that many font lines (less 2 pixels each) plus 30
            // twips, e.g. 16 pixel lines and a count of 3 give (14 * 15 * 3) + 30 = 660 twips.
            if( field.getCanGrowCount() > 0 && canGrow ) {
                int space = (int)( ( renderer.getFontMetrics( field ).getHeight() - 2 ) * 15
                        * field.getCanGrowCount() + 30.0 );
                if( totalHeight > space ) {
                    totalHeight = space;
                }
            }
            h = totalHeight;
        }
        // Only the part below the scroll offset is left to show, clipped to the space available
        // now.
        computedHeight = Math.min( h - scrollOffset, availableHeight );

        return computedHeight;
    }

    /**
     * Hook to replace the standard {@link RichHtmlRootView} with another class derived from {@link RichHtmlRootView}.
     * 
     * @param vf the view factory
     * @param rootView the root view
     * @param elem the element of the root view
     * @param fieldWidth the width of the hosting field
     * @return the RichHtml root view
     */
    protected RichHtmlRootView createRootBox( ViewFactory vf, HtmlRootView rootView, Element elem, int fieldWidth ) {
        return new RichHtmlRootView( vf, rootView, elem, fieldWidth );
    }

    /**
     * Hook to replace the standard view factory.
     * 
     * @param renderer the reportrenderer
     * @return the view factory
     */
    protected ViewFactory createViewFactory( ReportRenderer renderer ) {
        return new InetHtmlFactory( createPainterFactory(), createFontFactory( renderer ) );
    }

    /**
     * Hook to replace the standard {@link HtmlPainterFactory}.
     * 
     * @return the painter factory
     */
    protected PainterFactory createPainterFactory() {
        return new HtmlPainterFactory();
    }

    /**
     * @param renderer
     * @return the font factory
     */
    protected InetHtmlFontFactory createFontFactory( final ReportRenderer renderer ) {
        return new InetHtmlFontFactory() {

            // The report renderer resolves the family name from a size in twips; the AWT font
            // keeps the pixel size the HTML views asked for.
            public Font getFont( String fontName, int fontStyle, int fontSize ) {
                try {
                    return new Font( renderer.getFont( fontName, fontStyle, fontSize * 15, " " ).getName(),
                                     fontStyle, fontSize );
                } catch( ReportException ex ) {
                    // propagate the exception and hope that top level catches the exception
                    throw new RuntimeException( ex );
                }
            }
        };
    }

    /**
     * Returns the shared base styles, creating them on first use.
     *
     * @return base styles
     */
    private Styles getBaseStyles() {
        // The base styles are held in a static field and built once on first use, then shared by
        // every document.
        if( baseStyles != null ) {
            return baseStyles;
        }
        baseStyles = new Styles( "CC_BASE" );
        CssParser cssParser = new CssParser( "BODY {margin:0px;};", baseStyles, null, true, true );
        try {
            cssParser.parse();
        } catch( IOException ex ) {
            BaseUtils.error( ex );
        }
        return baseStyles;
    }

    /**
     * This method sets all the basic defaults for the the HTML document.
     * <ul>
     * <li>The base style for the document is set.</li>
     * <li>The base font for the document is set.</li>
     * <li>The document's base url in case any relative URLs are used.</li>
     * </ul>
     *
     * @param rootPath the base URL of the document
     * @param field the field providing the default font
     * @return the document
     */
    protected InetHtmlDocument createDocument( String rootPath, AbstractFontElement field ) {
        InetHtmlDocument doc = new InetHtmlDocument();
        // A negative priority loads synchronously so the whole document exists before its height
        // is measured.
        doc.setAsynchronousLoadPriority( -1 ); // load sync
        doc.setPreservesUnknownTags( false );
        // The high threshold keeps the parser from handing out partial content while it still
        // runs.
        doc.setTokenThreshold( 100000 ); // no incremental rendering

        doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE ); // we need to ignore header of html

        MutableAttributeSet style = new SimpleAttributeSet();
        FontSize htmlFontSize = new FontSize( FontElementHelper.getFontSize( field ) );
        style.addAttribute( CSS.Attribute.FONT_SIZE, htmlFontSize );
        CSS.setFontFamily( style, FontElementHelper.getFontName( field ) );
        int rptStyle = FontElementHelper.getFontStyle( field );
        CSS.setFontWeight( style, ( rptStyle & Font.BOLD ) != 0 );
        CSS.setFontStyle( style, ( rptStyle & Font.ITALIC ) != 0 );
        // Text decoration bits: 1 for underline, 4 for line-through, so both together give 5.
        int ts = 0;
        if( ( rptStyle & 4 ) != 0 ) { // underline
            ts++;
        }
        if( ( rptStyle & 8 ) != 0 ) { // strikethrough
            ts += 4;
        }
        if( ts != 0 ) {
            CSS.setTextDecoration( style, ts );
        }
        int rgb = FontElementHelper.getFontColor( field );
        CSS.setTextColor( style, new Color( Utils.getRed( rgb ), Utils.getGreen( rgb ), Utils.getBlue( rgb ) ) );
        doc.putProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, style );

        doc.putProperty( InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, getBaseStyles() );

        doc.putProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );

        // A blank root path sets no stream property; a malformed one is logged and also left
        // unset.
        if( rootPath != null && rootPath.trim().length() > 0 ) {
            try {
                doc.putProperty( "stream", new URL( rootPath ) );
            } catch( MalformedURLException e ) {
                BaseUtils.error( e );
            }
        }
        try {
            // A new document starts with one newline, which would otherwise add an empty first
            // line.
            doc.remove( 0, 1 ); //remove the newline at the beginning
        } catch( BadLocationException e ) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * {@inheritDoc}
     */
    public void paint( com.inet.report.Element element, ElementPainter elementPainter ) {
        // Painting depends on the height, offset and root box that computeHeight set up.
        if( computedHeight == UNKNOWN ) {
            throw new IllegalStateException( "must call computeHeight before calling this method!" );
        }
        Graphics2D g = elementPainter.createGraphics( element, computedHeight );
        int fw = element.getWidth() / 15;
        int rotation = ( (TextProperties)element ).getTextRotation();
        int height = computedHeight / 15;
        if( rotation == 90 || rotation == 270 ) {
            fw = element.getHeight() / 15;
            height = Integer.MAX_VALUE;
        }
        // The shift moves the part already shown on earlier pages above the top edge, and the clip
        // keeps only the current slice.
        g.translate( 0, -scrollOffset / 15 );
        g.setClip( 0, scrollOffset / 15, fw, height );
        rootBox.paint( g, new java.awt.Rectangle( 0, scrollOffset / 15, fw, height ) );

        // The second shift takes in the section offset, so link areas land in the coordinate space
        // of the painter.
        g.translate( 0, -( (Section)element.getParent() ).getY() / 15 - scrollOffset
                / 15 );
        paintChildViews( elementPainter, g, rootView );

        // The root box reports where painting stopped; that becomes the next start offset when it
        // falls inside this slice.
        int newClipOffset = rootBox.getMinSpan() * 15;
        g.dispose();
        // set state of renderer
        if( newClipOffset <= scrollOffset || newClipOffset > scrollOffset + computedHeight ||
                scrollOffset + computedHeight >= totalHeight ) {
            newClipOffset = scrollOffset + computedHeight;
        }
        // Content left below the new offset is carried to the next call through the element state;
        // otherwise the flag is cleared and the next call lays out from scratch.
        if( newClipOffset < totalHeight && element.isCanGrow() ) {
            RichTextLayouter.setElementFlag( element, true );
            HtmlRenderState renderState;
            ElementState state = RichTextLayouter.getElementState( element );
            if( state instanceof HtmlRenderState ) {
                renderState = (HtmlRenderState)state;
            } else {
                renderState = new HtmlRenderState();
                RichTextLayouter.setElementState( element, renderState );
            }
            renderState.setClipOffset( newClipOffset );
            renderState.setRootBox( rootBox );
            renderState.setTotalHeight( totalHeight );
        } else {
            RichTextLayouter.setElementFlag( element, false );
        }
    }

    /**
     * Adds the link areas of the given view and all its child views.
     * 
     * @param elementPainter the ElementPainter holding the link areas
     * @param g the Graphics2D used for the transformation
     * @param view the parent view to create the link areas for
     */
    private void paintChildViews( ElementPainter elementPainter, Graphics2D g, View view ) {
        // Children are walked depth first, so link areas of inner views are added before those of
        // their parents.
        for( int i = 0; i < view.getViewCount(); i++ ) {

            paintChildViews( elementPainter, g, view.getView( i ) );
        }
        paintHyperlinks( view, elementPainter, g, view.getElement() );
    }

    /**
     * Adds the hyperlink areas of a given view and its element and the element's ancestors.
     * 
     * @param view the view attached to the element
     * @param elementPainter the ElementPainter, the link areas are added to
     * @param g the Graphics2D used for the transformation
     * @param element the element attached to the view
     */
    private void paintHyperlinks( View view, ElementPainter elementPainter, Graphics2D g, Element element ) {
        // Ancestors are checked first, so a view nested in a link inside a link gets the outer
        // link added before the inner one.
        if( element.getParentElement() != null ) {
            paintHyperlinks( view, elementPainter, g, element.getParentElement() );
        }
        AttributeSet attrs = element.getAttributes();
        if( attrs.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.A &&
                attrs.getAttribute( HTML.Attribute.HREF ) != null ) {
            String href = attrs.getAttribute( HTML.Attribute.HREF ).toString();
            // The prefix is matched without regard to case and cut off, and the rest is used as
            // the link.
            if( href != null && href.toLowerCase().startsWith( MSO_BLOCKED_PREFIX ) ) {
                href = href.substring( MSO_BLOCKED_PREFIX.length() );
            }
            int start = view.getStartOffset();
            int end = view.getEndOffset();
            try {
                Shape startArea = g.getClip();
                // Without a clip a very large area stands in so modelToView still has bounds.
                if( startArea == null ) {
                    startArea = new java.awt.Rectangle( 100000000, 100000000 );
                }
                Shape s0 = rootView.modelToView( start, startArea, Position.Bias.Forward );
                Shape s1 = rootView.modelToView( end, startArea, Position.Bias.Forward );
                // The link area is the union of the start and end positions, so a link that wraps
                // lines covers the full rows between them.
                Rectangle2D r = s0.getBounds().createUnion( s1.getBounds2D() );
                Shape txfd = g.getTransform().createTransformedShape( r );
                Rectangle bounds = txfd.getBounds();
                absolute(
                          elementPainter,
                          bounds,
                          href );

            } catch( BadLocationException ex ) {
                // A position the view cannot map only skips this link; painting goes on.
                if( BaseUtils.isWarn() ) {
                    BaseUtils.warning( "Could not set hyperlink clip:" );
                    BaseUtils.warningStackTrace( ex );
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
     * Create an absolute link from the href and add it as link area.
     *
     * @param elementPainter which link to add to
     * @param bounds  the bounds of the link
     * @param href the link, resolved against the base URL if one is set
     * @throws MalformedURLException 
     * @throws URISyntaxException 
     */
    private void absolute( ElementPainter elementPainter, Rectangle bounds, String href ) throws MalformedURLException, URISyntaxException {
        String completeLink;
        // With a base URL a relative href is resolved against it; without one the href must
        // already be absolute or a MalformedURLException drops this link.
        if( baseUrl != null && baseUrl.length() != 0 ) {
            URL base = new URL( baseUrl );
            URL l = new URL( base, href );
            completeLink = l.toURI().toString();
        } else {
            URL l = new URL( href );
            completeLink = l.toURI().toString();
        }
        // The resolved link is passed as both destination and URL.
        elementPainter.addLink( bounds.x, bounds.y, bounds.width, bounds.height, completeLink, completeLink );
    }
}
