/*
 * Spreads a rich HTML field over several sections. The full rendered height is computed once and
 * the markup is cut down to the body contents. Callers get an instance with getOrCreate, call
 * clampHeight to fix the height of the next slice, then call nextSlice, which returns a
 * TextRunCommand at the current offset and moves the offset forward. The instance is stored on the
 * FieldRenderer, so slicing carries on across calls. When the offset reaches the total height the
 * field is hidden, and the next getOrCreate starts over.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ImageInliner;
import com.inet.report.BaseUtils;
import com.inet.report.ElementUtils;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.richhtml.RichHtmlRenderer;
import com.inet.report.renderer.FontStyles;
import com.inet.report.renderer.base.FieldRenderer;
import com.inet.report.renderer.doc.FontMetricsSource;

import java.io.StringWriter;

import javax.annotation.Nonnull;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Html layout via {@link RichHtmlRenderer}.
 */
public class HtmlPagination {

    private final FieldRenderer layoutElement;

    private final String html;

    /**
     * Full height of the rendered HTML, measured with no height limit.
     */
    private final int totalLength;

    private final TextAttributes layout;

    /**
     * Height already handed out; nextSlice adds currentHeight to it.
     */
    private int offset;

    /**
     * Slice height set by clampHeight and used by the next nextSlice call.
     */
    private int currentHeight;

    private HtmlPagination( DocRenderer docRenderer, String html, FontMetricsSource textLayout,
                            FieldRenderer wrapper ) throws ReportException {
        this.layoutElement = wrapper;
        final FieldElement field = wrapper.getFieldElement();

        RichHtmlRenderer renderer = new RichHtmlRenderer();
        // computeHeight has to run first, because extractBody then reads the renderer's document.
        this.totalLength = renderer.computeHeight( field, html, Integer.MAX_VALUE, docRenderer );
        this.html = extractBody( renderer.getDocument(), html );

        String fontName = FontStyles.getFontName( field );
        int fontStyle = FontStyles.getFontStyle( field );
        ReportFont font = textLayout.createTextLayout( fontName, fontStyle, FontStyles.getEffectiveFontSize( field ), "" );
        layout = new TextAttributes( font, FontStyles.getFontColor( field ), fontStyle );
    }

    @Nonnull
    static HtmlPagination getOrCreate( DocRenderer docRenderer, String html, FontMetricsSource layout,
                                       FieldRenderer wrapper ) throws ReportException {
        HtmlPagination paginator = wrapper.getHtmlPagination();
        // The stored paginator is reused until it is complete; a new one starts again at offset 0.
        if( paginator == null || paginator.isComplete() ) {
            paginator = new HtmlPagination( docRenderer, html, layout, wrapper );
            wrapper.setHtmlPagination( paginator );
        }

        return paginator;
    }

    private boolean isComplete() {
        // Exact equality works because clampHeight never lets the offset go past totalLength, as
        // long as section heights are not negative.
        return offset == totalLength;
    }

    /**
     * Return the partial buffer height.
     *
     * @param sectionHeight section height in twips
     * @return the height of the buffer in twips
     */
    public int clampHeight( int sectionHeight ) {
        // For example, with totalLength 1000, offset 600 and section height 300 this returns 300;
        // on the next call offset is 900, so it returns 100, and the following nextSlice brings
        // the offset to 1000.
        return currentHeight = Math.min( totalLength - offset, sectionHeight );
    }

    @Nonnull
    TextRunCommand nextSlice() {
        // The command gets the whole HTML plus an offset; the string is not cut, the offset alone
        // marks where the slice begins.
        TextRunCommand command = new TextRunCommand( html, layout, offset );
        offset += currentHeight;

        // The field stays visible while slices remain and is hidden once the last one has been
        // handed out.
        ElementUtils.setHidden( layoutElement.getFieldElement(), isComplete() );
        return command;
    }

    private static String extractBody( InetHtmlDocument document, String originalHtml ) {
        // Only the direct children of the first root element are searched, and the BODY tag is
        // compared by identity.
        Element root = document.getRootElements()[0];
        Element body = null;
        for( int i = 0; i < root.getElementCount(); i++ ) {
            Element element = root.getElement( i );
            if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
                body = element;
                break;
            }
        }
        if( body == null ) {
            return originalHtml;
        }
        new ImageInliner().inlineImages( document );

        document.putProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE, 0 );

        try {
            StringWriter stringWriter = new StringWriter();
            InetHtmlWriter.setSorted( true );
            InetHtmlWriter writer = new InetHtmlWriter( stringWriter, body );
            writer.setInlineMode( true );
            // With indent 0, inline mode and an empty line separator, the body is written out as a
            // single line.
            writer.setLineSeparator( "" );

            writer.write();
            return stringWriter.toString();

        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }

        return originalHtml;
    }
}
