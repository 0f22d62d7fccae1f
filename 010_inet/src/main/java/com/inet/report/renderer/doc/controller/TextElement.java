package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.HtmlSink;

/**
 * An operation drawing a text at specified position with vertical top
 * coordinate from top.
 *
 */
public class TextElement extends HtmlLayoutOperation {

    private final StyledFontKey fontLayout;

    private final int           offset;

    /**
     * Drawn as a single string with no further splitting; offset is passed through to the sink.
     */
    private final String             value;

    /**
     * @param value the text to render without any further decomposition
     * @param fontLayout the font Layout used for this string
     * @param offset an optional character offset
     */
    public TextElement( String value, StyledFontKey fontLayout, int offset ) {
        this.value = value;
        this.fontLayout = fontLayout;
        this.offset = offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( HtmlSink sink ) throws ReportException {
        sink.drawString( value, fontLayout, offset );
    }

}
