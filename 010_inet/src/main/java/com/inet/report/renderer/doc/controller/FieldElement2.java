package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.FixedSink;

/**
 * An operation drawing a multiline text element.
 *
 */
public class FieldElement2 extends FixedLayoutOperation {

    private final int                height;

    private final int                x;

    private final int                y;

    private final int                width;

    /**
     * The array is stored as given, so later changes by the caller to its contents show up when
     * write runs.
     */
    private final String[]           lines;

    private final int                alignment;

    private final StyledFontKey fontLayout;

    private final DocStyle           style;

    /**
     * Passed to the sink together with the lines so the output can be linked to the field it came
     * from.
     */
    private String              fieldName;

    /**
     * @param x the position of the text box.
     * @param y the y position of the text box.
     * @param width the width of the text box.
     * @param height the height needed by the text.
     * @param style the element style
     * @param alignment the horizontal alignment of the text.
     * @param lines the lines to draw.
     * @param fontLayout the font of the glyphs
     * @param fieldName the field name of the 'master' field
     */
    public FieldElement2( int x, int y, int width, int height, DocStyle style, int alignment, String[] lines, StyledFontKey fontLayout, String fieldName ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.alignment = alignment;
        this.lines = lines;
        this.fontLayout = fontLayout;
        this.fieldName = fieldName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( FixedSink sink ) throws ReportException {
        // The height is the space the text needs; the sink gets the lines already split and does
        // not wrap them again.
        sink.drawTextBlock( x, y, width, height, style, alignment, lines, fontLayout, fieldName );
    }
}
