package com.inet.report.renderer.doc.controller;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ImageInliner;
import com.inet.report.BaseUtils;
import com.inet.report.FieldElement;
import com.inet.report.Hack;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.richhtml.DefaultRichHtmlLayouter;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.io.StringWriter;

import javax.annotation.Nonnull;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Manages the automatic breaking of HTML over multiple pages.
 */
public class HtmlPageBreak {
    private final FieldElementState state;
    private final String html;
    private final FontContext fontContext;
    private final int totalHeight;
    private int currentHeight;
    private int offset;

    /**
     * Runs the rich HTML layouter once per HTML field, so that every page slice shares the same
     * total height and body markup.
     */
    private HtmlPageBreak( RendererBase<?> renderer, String htmlText, WriterCapabilities writerCapabilities, FieldElementState state, int width ) throws ReportException {
        this.state = state;
        FieldElement model = state.getModel();

        DefaultRichHtmlLayouter htmlLayout = new DefaultRichHtmlLayouter();


        // Must run before the height and document are read below, because both come from this
        // layout pass.
        htmlLayout.computeHeight( model, htmlText, width, renderer );

        // Heights and offsets in this class are all in twips, matching the layouter's total.
        totalHeight = htmlLayout.getTotalRequiredHeightInTwips();
        html = getBodyContent( htmlLayout.getDocument(), htmlText );

        String fontName   = FontPropertiesUtils.evalFontName( model );
        int    fontStyles = FontPropertiesUtils.evalFontStyle( model );
        FontLayout font = writerCapabilities.getFontLayout( fontName, fontStyles, FontPropertiesUtils.evalFontSizeTwips( model ), "");
        fontContext = new FontContext( font, FontPropertiesUtils.evalFontColor( model ), fontStyles );
    }

    /**
     * Returns the HTML page break to be used, assuming the state is to be drawn with the specified width.
     *
     * @param renderer the {@link RendererBase} from which to obtain style information
     * @param htmlText the HTML text to be broken over multiple pages
     * @param writerCapabilities the output writer specific information
     * @param state     the {@link FieldElementState} describing the html text
     * @param width     the width available for the html element
     * @return the HTML page break to be used
     * @throws ReportException if the html text could not be read
     */
    @Nonnull
    static HtmlPageBreak get( RendererBase<?> renderer, String htmlText, WriterCapabilities writerCapabilities, FieldElementState state, int width ) throws ReportException {
        HtmlPageBreak htmlPageBreak = state.getHtmlPageBreak();
        // A finished page break is replaced, so the same state can lay out its HTML again from
        // offset zero.
        if ( htmlPageBreak == null || htmlPageBreak.isComplete() ) {
            htmlPageBreak = new HtmlPageBreak( renderer, htmlText, writerCapabilities, state, width );
            state.setHtmlPageBreak( htmlPageBreak );
        }
        return htmlPageBreak;
    }

    private boolean isComplete() {
        // Exact equality works because offset only grows by slices clamped to the remaining
        // height. If getCurrentHeight is skipped before a draw, offset does not move.
        return offset == totalHeight;
    }

    /**
     * Returns the height of the page containing the HTML.  It may be less than or equal to the specified height,
     * depending upon the page's position within the overall report.
     *
     * @param height the maximum height of the page
     * @return the height of the page containing the HTML
     */
    public int getCurrentHeight( int height ) {
        // Clamps the slice to what is left. For example, with a total of 5000, an offset of 3000
        // and a page of 4000, the slice is 2000.
        currentHeight = Math.min( totalHeight - offset, height );
        return currentHeight;
    }

    /**
     * Returns the {@link DrawHtml} instruction set required to draw in the correct offset.
     *
     * @return the {@link DrawHtml} instruction set required to draw in the correct offset.
     */
    @Nonnull
    DrawHtml createDrawHtml() {
        // The draw uses the offset from before this slice; the offset then moves on by the height
        // last set in getCurrentHeight.
        DrawHtml drawHtml = new DrawHtml( html, fontContext, offset );
        offset += currentHeight;
        // Marks the model as finished once the last slice has been handed out.
        Hack.setWriteFinish(state.getModel(), isComplete());
        return drawHtml;
    }

    /**
     * Returns the html body of the specified document.  If no html body can be found, then the specified default html
     * text is returned instead.
     *
     * @param htmlDocument whose body is to be returned
     * @param defaultHtml the html text returned if the body can not be found or written
     * @return the html body of the specified document
     */
    private static String getBodyContent( InetHtmlDocument htmlDocument, String defaultHtml ) {
        // Looks for the BODY element directly under the first root element; any deeper BODY is not
        // found.
        Element rootElement = htmlDocument.getRootElements()[0];
        Element bodyElement = null;
        for ( int i = 0 ; i < rootElement.getElementCount() ; i++ ) {
            Element child = rootElement.getElement( i );
            if ( child.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
                bodyElement = child;
                break;
            }
        }
        if ( bodyElement != null ) {
            ImageInliner inliner = new ImageInliner();
            inliner.inlineImages( htmlDocument );
            // Zero indentation and an empty line separator give the body as one compact string
            // with no layout whitespace.
            htmlDocument.putProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE, 0 );
            try {
                StringWriter stringWriter = new StringWriter();
                // This is a static setting, so it also affects every other user of InetHtmlWriter.
                InetHtmlWriter.setSorted( true );
                InetHtmlWriter writer = new InetHtmlWriter( stringWriter, bodyElement );
                writer.setInlineMode( true );
                writer.setLineSeparator( "" );
                writer.write();
                return stringWriter.toString();
            } catch ( Exception ex ) {
                // When writing fails, the error is logged and the raw input HTML is used instead
                // of the body markup.
                BaseUtils.printStackTrace( ex );
            }
        }
        return defaultHtml;
    }
}
