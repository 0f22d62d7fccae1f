package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ImageInliner;
import com.inet.report.BaseUtils;
import com.inet.report.ElementAccessor;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.ReportContext2;
import com.inet.report.layout.richhtml.RichHtmlFormatter;
import com.inet.report.renderer.FontRenderer;
import com.inet.report.renderer.base.FieldChunk;
import com.inet.report.renderer.doc.FontSettings;
import com.inet.report.renderer.doc.RenderContext;

import java.io.StringWriter;

import javax.annotation.Nonnull;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Converts the HTML content of a field element into inline body HTML and hands it out in chunks.
 *
 */
public class HtmlTextBuilder {

    private final FieldChunk layoutCache;

    private final String html;

    private final FontContext fontContext;

    private final int totalLength;

    /**
     * Length reserved by the last takeChunk call; nextChunk advances offset by it.
     */
    private int chunkLength;

    private int offset;

    /**
     * Create a new builder
     *
     * @param context      the report context
     * @param fieldText    the field text
     * @param renderContext the rendering context
     * @param layoutCache  the field element chunk
     * @param objType      the type passed to the HTML formatter
     * @throws ReportException if an error occurs
     */
    private HtmlTextBuilder( ReportContext2<?> context, String fieldText, RenderContext renderContext,
                             FieldChunk layoutCache, int objType ) throws ReportException {
        this.layoutCache = layoutCache;
        FieldElement fieldElement = layoutCache.getElement();
        RichHtmlFormatter htmlFormatter = new RichHtmlFormatter();
        htmlFormatter.format( fieldElement, fieldText, objType, context );
        // Length of the formatted text, not of the HTML markup; chunk offsets count in this unit.
        totalLength = htmlFormatter.getTextLength();
        html = extractBodyHtml( htmlFormatter.getDocument(), fieldText );
        String fontFamily = FontRenderer.getFontName( fieldElement );
        int fontStyle = FontRenderer.getFontStyle( fieldElement );
        FontSettings fontSettings = renderContext.createFontSettings( fontFamily, fontStyle,
                FontRenderer.getFontSizeInTwips( fieldElement ), "" );
        fontContext = new FontContext( fontSettings, FontRenderer.getFontColor( fieldElement ), fontStyle );
    }

    /**
     * Get the last or a new HtmlTextBuilder
     *
     * @param context      the report context
     * @param fieldText    the field text
     * @param renderContext the rendering context
     * @param layoutCache  the field element chunk
     * @param objType      the type passed to the HTML formatter
     * @return the last unfinished or a new builder
     * @throws ReportException if an error occurs
     */
    @Nonnull
    static HtmlTextBuilder create( final ReportContext2<?> context, String fieldText, RenderContext renderContext,
                                   FieldChunk layoutCache, int objType ) throws ReportException {
        // A builder cached on the chunk is reused until all of its text has been handed out, so
        // one field can be split over several chunks.
        HtmlTextBuilder htmlTextBuilder = layoutCache.getHtmlTextBuilder();
        if( htmlTextBuilder == null || htmlTextBuilder.isFinished() ) {
            htmlTextBuilder = new HtmlTextBuilder( context, fieldText, renderContext, layoutCache, objType );
            layoutCache.setHtmlTextBuilder( htmlTextBuilder );
        }
        return htmlTextBuilder;
    }

    /**
     * True once offset reaches totalLength; a field with zero text length is finished right after
     * construction.
     */
    private boolean isFinished() {
        return offset == totalLength;
    }

    /**
     * Reads the next chunk length
     *
     * @param chunkLength the maximal chunk length
     * @return the length of the next chunk
     */
    public int takeChunk( int chunkLength ) {
        // Clamps to the remaining length, e.g. totalLength 100, offset 80, request 50 gives 20;
        // call it before nextChunk.
        chunkLength = this.chunkLength = Math.min( totalLength - offset, chunkLength );
        return chunkLength;
    }

    /**
     * Get the next chunk
     *
     * @return the chunk
     */
    @Nonnull
    HtmlChunk nextChunk() {
        HtmlChunk htmlChunk = new HtmlChunk( html, fontContext, offset );
        offset += chunkLength;
        // The element is marked visible only when the last chunk has been taken, so it is hidden
        // while chunks remain.
        ElementAccessor.setElementVisible( layoutCache.getElement(), isFinished() );
        return htmlChunk;
    }

    /**
     * Writes the body of the document as inline HTML.
     *
     * @param document the document
     * @param fallback the value returned if there is no body or writing fails
     * @return the body HTML or the fallback
     */
    private static String extractBodyHtml( InetHtmlDocument document, String fallback ) {
        // Only the first root element's direct children are searched for the body.
        Element rootElement = document.getRootElements()[0];

        Element bodyElement = null;
        int elemCount = rootElement.getElementCount();
        for( int i = 0; i < elemCount; i++ ) {
            Element elem = rootElement.getElement( i );
            Object name = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( name == HTML.Tag.BODY ) {
                bodyElement = elem;
                break;
            }
        }

        // Without a body the plain field text is returned in place of HTML.
        if( bodyElement == null ) {
            return fallback;
        }

        // Images are inlined before writing so the produced HTML has no external image references.
        new ImageInliner().inlineImages( document );
        document.putProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE, Integer.valueOf( 0 ) );
        try {
            StringWriter writer = new StringWriter();
            // This sets a static flag that affects every InetHtmlWriter, not just this one.
            InetHtmlWriter.setSorted( true );
            InetHtmlWriter inetHtmlWriter = new InetHtmlWriter( writer, bodyElement );
            inetHtmlWriter.setInlineMode( true );
            // An empty line separator and zero indent keep the output on a single line for inline
            // use.
            inetHtmlWriter.setLineSeparator( "" );
            inetHtmlWriter.write();
            return writer.toString();
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return fallback;
    }
}
