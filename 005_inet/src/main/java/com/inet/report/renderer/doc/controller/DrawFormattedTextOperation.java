package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.doc.GraphicRenderer;

/**
 * A call to
 * {@link GraphicRenderer#drawFormattedText(int, int, int, int, CellBorder, int, String[], FontContext, String)}
 */
public class DrawFormattedTextOperation extends FixedLayoutOperation
{
    private final int x;

    private final int y;

    private final int width;

    private final int height;

    private final int style;

    /**
     * The lines array is stored as given, not copied, so changes to it before apply appear in the
     * output.
     */
    private final String[] lines;

    private final CellBorder border;

    private final FontContext context;
    
    private String text;

    /**
     * Creates a new instance
     *
     * @param x1
     * @param y1
     * @param width
     * @param height
     * @param border
     * @param style
     * @param lines
     * @param context
     * @param field
     */
    public DrawFormattedTextOperation( int x1, int y1, int width, int height, CellBorder border, int style,
                                       String[] lines, FontContext context, String field )
    {
        // Parameters x1, y1 and field are stored as x, y and text.
        this.x = x1;
        this.y = y1;
        this.width = width;
        this.height = height;
        this.border = border;
        this.style = style;
        this.lines = lines;
        this.context = context;
        this.text = field;
    }

    @Override
    void apply( GraphicRenderer document ) throws ReportException
    {
        // Arguments go in the order the constructor took them; none of the values is transformed
        // here.
        document.drawFormattedText( x, y, width, height, border, style, lines, context, text );
    }
}
