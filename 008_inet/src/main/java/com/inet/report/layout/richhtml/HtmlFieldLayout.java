package com.inet.report.layout.richhtml;

import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlFactory;
import com.inet.html.InetHtmlFontFactory;
import com.inet.html.PainterFactory;
import com.inet.html.css.CSS;
import com.inet.html.css.Styles;
import com.inet.html.parser.CssParser;
import com.inet.html.views.HtmlRootView;
import com.inet.report.AbstractFontElement;
import com.inet.report.BaseUtils;
import com.inet.report.FieldElement;
import com.inet.report.FieldFormatter;
import com.inet.report.FontPropertyResolver;
import com.inet.report.Report;
import com.inet.report.ReportItemState;
import com.inet.report.layout.GraphicsProvider;
import com.inet.report.util.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * <p>
 * Layout and render engine for a HTML-Element.
 * </p>
 * These steps must called in that order:
 * <ol>
 * <li>{@link #computeHeight(FieldElement, String, int, String, Report)}</li>
 * <li>{@link #render(com.inet.report.Element, GraphicsProvider)}</li>
 * </ol>
 */
public class HtmlFieldLayout implements FieldLayout {

    /**
     * Built on first use and then shared by all instances.
     */
    private static Styles defaultStyles;

    /**
     * y value where the paint starts (in twips)
     */
    private int offsetY;

    /**
     * preferred size of all content on all pages (in twips)
     */
    private int totalHeight;

    /**
     * the return value of the last method call of {@link #computeHeight(FieldElement, String, int, String, Report)}
     */
    private int computedHeight = -1;

    /**
     * the html content view 
     */
    private HtmlContentView contentView;

    /**
     * Creates a new instance of HtmlFieldLayout.
     */
    public HtmlFieldLayout() {
    }

    /**
     * Compute the height of the element for the next page.
     * <p>
     * Returns the remaining height of the content, but at most maxSpan.
     * </p>
     * 
     * @param fe the element which holds that text which should be measured
     * @param text the text which should be measured
     * @param maxSpan the maximum height in twips of the next page
     * @param fileName the html file name
     * @param report the Report
     * @return the real span in twips, could be less or equal to maxSpan
     */
    @Override
    public int computeHeight( FieldElement fe, String text, int maxSpan, String fileName, Report report ) {
        // render sets the text flag and a ContinuationState when content is left over. In that
        // case the layout from the previous page is reused, and neither text nor fileName is
        // parsed again.
        if( FieldFormatter.isTextFlagSet( fe ) && FieldFormatter.getElementState( fe ) instanceof ContinuationState ) {
            ContinuationState state = (ContinuationState)FieldFormatter.getElementState( fe );
            offsetY = state.getContinueY();
            contentView = state.getView();
            totalHeight = state.getTotalHeight();
        } else {
            ViewFactory factory = createViewFactory( report );
            InetHtmlDocument doc = createDocument( fileName, fe, report );
            doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
            try {
                // A null text is parsed as an empty document.
                doc.parse( new StringReader( text != null ? text : "" ), 0 );
            } catch( Exception e ) {
                // A parse failure is only logged at log level 1 or lower. Layout then goes on with
                // a fresh empty document, so the element is still laid out.
                if( BaseUtils.getLogLevel() <= 1 ) {
                    BaseUtils.logError( e );
                }
                doc = createDocument( fileName, fe, report );
            }

            Element element = doc.getDefaultRootElement();
            HtmlRootView rootView = (HtmlRootView)factory.create( element );
            rootView.setFraction( true );
            contentView = createRootView( factory, rootView, element, fe.getWidth() );
            // The content view becomes the parent, so the root view can reach the view factory
            // through it.
            rootView.setParent( contentView );
            // A fresh layout always starts with its first page at the top of the content.
            offsetY = 0;

            // Converts twips to pixels at 15 twips per pixel. For example, a width of 2880 twips
            // gives 192 pixels.
            int width = fe.getWidth() / 15;
            int textRotation = fe.getTextRotation();
            boolean canGrow = fe.isCanGrow();
            // For rotated text the element height becomes the line width, and the element cannot
            // grow.
            if( textRotation == 90 || textRotation == 270 ) {
                width = fe.getHeight() / 15;
                canGrow = false;
            }
            // use the maximum possible size as initial size for the view
            rootView.setSize( width, Integer.MAX_VALUE - .01f );
            float h = rootView.getPreferredSpan( View.Y_AXIS );
            // Converts back to twips and drops the fractional pixel part. For example, 100.7
            // pixels gives 1500 twips.
            totalHeight = ( (int)h ) * 15;
            // ensure to not be smaller then the specified height
            if( totalHeight < fe.getHeight() || !canGrow ) totalHeight = fe.getHeight();
            // limit the total height to the number of pages given by the canGrowCount property
            if( fe.getCanGrowCount() > 0 && canGrow ) {
                // Despite its name, the limit below is a height in twips: the element metric
                // height less 2, times 15, times canGrowCount, plus 30. Example: a metric height
                // of 700 and a canGrowCount of 2 give 10470 * 2 + 30 = 20970.
                double pageHeight = ( report.getElementMetrics( fe ).getHeight() - 2 ) * 15;
                int pageCount = (int)( pageHeight * fe.getCanGrowCount() + 30.0 );
                if( totalHeight > pageCount ) {
                    totalHeight = pageCount;
                }
            }
        }
        // The part still to show, capped at one page. Example: a total of 5000, an offset of 3000
        // and a maxSpan of 4000 give 2000. render refuses to run while this value is still -1.
        computedHeight = Math.min( totalHeight - offsetY, maxSpan );
        return computedHeight;
    }

    /**
     * Creates a new {@link HtmlContentView} with the given properties.
     * 
     * @param viewFactory the factory which was used to create the <code>rootView</code>.
     * @param rootView the root view which should be clipped by this
     * @param element the element of the document
     * @param preferredSpan the span on the x axis (width)
     * @return a new {@link HtmlContentView} with the given properties
     */
    protected HtmlContentView createRootView( ViewFactory viewFactory, HtmlRootView rootView, Element element,
            int preferredSpan ) {
        return new HtmlContentView( viewFactory, rootView, element, preferredSpan );
    }

    /**
     * Creates a new instance of a {@link ViewFactory} which should be used for the layout and the rendering.
     * 
     * @param report the {@link Report} ot the field element.
     * @return a new {@link ViewFactory}
     */
    protected ViewFactory createViewFactory( final Report report ) {
        return new InetHtmlFactory( createPainterFactory(), createFontFactory( report ) );
    }

    /**
     * Creates a new instance of a {@link PainterFactory} which is needed by {@link InetHtmlFactory}.
     * 
     * @return a new {@link PainterFactory}
     */
    protected PainterFactory createPainterFactory() {
        return new HtmlPainterFactory();
    }

    /**
     * Creates a new instance of a {@link InetHtmlFontFactory} which is needed by {@link InetHtmlFactory}.
     * 
     * @param report the report
     * @return a new {@link InetHtmlFontFactory}
     */
    protected InetHtmlFontFactory createFontFactory( final Report report ) {
        return new InetHtmlFontFactory() {

            @Override
            public Font getFont( String name, int style, int size ) {
                // The text layout is asked with the size multiplied by 15. Only its resolved font
                // name is kept, and the Font gets the unscaled size.
                return new Font( report.createTextLayout( name, style, size * 15, " " ).getFontName(), style, size );
            }

        };
    }

    /**
     * @return the style model which should be used
     */
    private Styles getDefaultStyles() {
        if( defaultStyles != null ) {
            return defaultStyles;
        }
        // The rule removes the body margin, so content starts at the edge of the element.
        defaultStyles = new Styles( "CC_BASE" ); 
        CssParser parser = new CssParser( "BODY {margin:0px;};", defaultStyles, null, true, true );
        try {
            // A parse error is logged, and the partly filled styles are still cached and returned.
            parser.parse();
        } catch( IOException e ) {
            BaseUtils.logError( e );
        }
        return defaultStyles;
    }

    /**
     * Creates a new instance of {@link InetHtmlDocument}, sets the base properties and removes its initial content.
     * 
     * @param fileName the URL of the html resource, may be null
     * @param element the element for which the layout props are for
     * @param report the report
     * @return a valid instance of {@link InetHtmlDocument} with no content
     */
    protected InetHtmlDocument createDocument( String fileName, AbstractFontElement element, Report report ) {
        InetHtmlDocument doc = new InetHtmlDocument();
        // A priority below zero makes Swing load the document synchronously.
        doc.setAsynchronousLoadPriority( -1 );
        doc.setPreservesUnknownTags( false );
        doc.setTokenThreshold( 100000 );
        doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );

        // now the basic style
        SimpleAttributeSet defaultStyle = new SimpleAttributeSet();
        // The font settings of the element become the default style of the document, used wherever
        // the HTML sets none.
        CSS.setFontSize( defaultStyle, FontPropertyResolver.resolveFontSize( report, element ) );
        CSS.setFontFamily( defaultStyle, FontPropertyResolver.resolveFontName( report, element ) );
        int fontStyle = FontPropertyResolver.resolveFontStyle( report, element );
        CSS.setFontWeight( defaultStyle, ( fontStyle & Font.BOLD ) != 0 );
        CSS.setFontStyle( defaultStyle, ( fontStyle & Font.ITALIC ) != 0 );
        
        int textDecoration = 0;
        if( ( fontStyle & 4 ) != 0 ) {
            textDecoration++;
        }
        if( ( fontStyle & 8 ) != 0 ) {
            textDecoration += 4;
        }
        if( textDecoration != 0 ) {
            CSS.setTextDecoration( defaultStyle, textDecoration );
        }
        int fontColor = FontPropertyResolver.resolveFontColor( report, element );
        CSS.setTextColor( defaultStyle, new Color( ColorUtil.getBlue( fontColor ), ColorUtil.getGreen( fontColor ),
            ColorUtil.getRed( fontColor ) ) );
        doc.putProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, defaultStyle );
        doc.putProperty( InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, getDefaultStyles() );
        doc.putProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );

        if( fileName != null && fileName.trim().length() > 0 ) {
            try {
                // An invalid URL is logged, and the document is kept without a stream property.
                doc.putProperty( "stream", new URL( fileName ) );
            } catch( MalformedURLException e ) {
                BaseUtils.logError( e );
            }
        }
        try {
            // A failure here is only printed, and the document is returned as it is.
            doc.remove( 0, 1 );
        } catch( BadLocationException e ) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * Renders the content measured by the last call of computeHeight.
     * 
     * @param header the element
     * @param g the graphics in twips
     */
    @Override
    public void render( com.inet.report.Element header, GraphicsProvider g ) {
        if( computedHeight == -1 ) {
            throw new IllegalStateException( "must call computeHeight before calling this method!" );
        }
        Graphics2D g2 = g.createGraphics( header, computedHeight );

        int width = header.getWidth() / 15;
        int textRotation = header.getTextRotation();
        // Rotated content is not clipped vertically.
        int height = computedHeight / 15;
        if( textRotation == 90 || textRotation == 270 ) {
            width = header.getHeight() / 15;
            height = Integer.MAX_VALUE;
        }
        // Shifts the drawing up by the pixel offset, so the content at offsetY lands at the top of
        // the area, and the clip keeps a single slice. Example: an offsetY of 3000 twips moves the
        // content up 200 pixels and clips from y 200.
        g2.translate( 0, -offsetY / 15 );
        g2.setClip( 0, offsetY / 15, width, height );
        contentView.paint( g2, new Rectangle( 0, offsetY / 15, width, height ) );
        // Converts pixels back to twips.
        int pendingY = contentView.getUnpaintedY() * 15;
        g2.dispose();

        // fall back to the end of the painted area if the view reports no usable position
        if( pendingY <= offsetY || pendingY > offsetY + computedHeight || offsetY + computedHeight >= totalHeight ) {
            pendingY = offsetY + computedHeight;
        }

        // Only a growing element continues on the next page. The state set here makes the next
        // computeHeight resume at pendingY.
        if( pendingY < totalHeight && header.isCanGrow() ) {
            FieldFormatter.setTextFlag( header, true );
            ReportItemState state = FieldFormatter.getElementState( header );
            ContinuationState continuationState;
            if( state instanceof ContinuationState ) {
                continuationState = (ContinuationState)state;
            } else {
                // An existing state is updated in place; otherwise a new one is attached to the
                // element.
                FieldFormatter.setElementState( header, continuationState = new ContinuationState() );
            }
            continuationState.setContinueY( pendingY );
            continuationState.setView( contentView );
            continuationState.setTotalHeight( totalHeight );
        } else {
            // Clearing the flag makes the next computeHeight lay out from scratch.
            FieldFormatter.setTextFlag( header, false );
        }
    }

    static {
        // registers the InetHtmlEditorKit for the content type text/html
        JEditorPane.registerEditorKitForContentType( "text/html", "com.inet.html.InetHtmlEditorKit" );
    }
}
