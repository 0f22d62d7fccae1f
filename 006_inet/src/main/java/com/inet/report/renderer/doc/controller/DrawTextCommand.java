package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 * Command to draw formated text
 */
public class DrawTextCommand extends BandCommand
{
    private final int y;
    private final int height;
    private final int x;
    private final int width;
    /**
     * This is the default font index; the lines carry their own TextStyle.
     */
    private final int fontIndex;
    private final String[] lines;
    private final Adornment style;
    private final TextStyle textLayout;
    /**
     * All lines joined into one string, kept next to the split lines.
     */
    private String text;

    /**
     * Create new instance
     *
     * @param x x position of the first line
     * @param y y position of first line
     * @param width of the text box
     * @param height of the text box.
     * @param style border style
     * @param fontIndex index of the default font index
     * @param lines lines of text
     * @param textLayout {@link TextStyle} for the lines
     * @param text with all lines as single string
     */
    public DrawTextCommand( int x, int y, int width, int height, Adornment style, int fontIndex, String[] lines,
                            TextStyle textLayout, String text )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.fontIndex = fontIndex;
        this.lines = lines;
        this.textLayout = textLayout;
        this.text = text;
    }


    @Override
    void paint( PaintingRenderer writer ) throws ReportException
    {
        // The split lines and the joined text are both handed to the renderer unchanged.
        writer.drawTextLayout( x, y, width, height, style, fontIndex, lines, textLayout, text );
    }

}
