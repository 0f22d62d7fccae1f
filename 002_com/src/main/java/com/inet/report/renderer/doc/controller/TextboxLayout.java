package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Page operation that draws a text field. Position and size can be changed after creation;
 * keepTogether, format and alignment cannot.
 */
public class TextboxLayout extends PageOperation
{
    /**
     * When true, page breaks must not fall inside this element.
     */
    private final boolean keepTogether;

    private final BorderStyle format;

    private int y;

    private int width;

    private int height;

    private final int horizontalAlign;

    private final int verticalAlign;

    private int x;

    private String url;

    private String anchor;

    /**
     * Whether the text may wrap. It is passed to drawTextField unchanged.
     */
    private boolean wrapped;

    /**
     * @param x the top left x position
     * @param y the top left y position
     * @param width the width of the box
     * @param height the height of the box
     * @param keepTogether flag the page breaks must not be inside of this element
     * @param textBorder the border format
     * @param horizontalAlign horizontal text alignment
     * @param verticalAlign vertical text alignment
     * @param url the url value of an url
     * @param anchor the anchor value of an url
     */
    public TextboxLayout( int x, int y, int width, int height, boolean keepTogether, BorderStyle textBorder,
                          int horizontalAlign, int verticalAlign, String url, String anchor )
    {
        // Without the wrapped argument, wrapping defaults to false.
        this( x, y, width, height, keepTogether, textBorder, horizontalAlign, verticalAlign, url, anchor, false );
    }

    /**
     * @param x the top left x position
     * @param y the top left y position
     * @param width the width of the box
     * @param height the height of the box
     * @param keepTogether flag the page breaks must not be inside of this element
     * @param textBorder the border format
     * @param horizontalAlign horizontal text alignment
     * @param verticalAlign vertical text alignment
     * @param url the url value of an url
     * @param anchor the anchor value of an url
     * @param wrapped <code>true</code> if the text can be wrapped
     */
    public TextboxLayout( int x, int y, int width, int height, boolean keepTogether, BorderStyle textBorder,
                          int horizontalAlign, int verticalAlign, String url, String anchor, boolean wrapped )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.keepTogether = keepTogether;
        this.format = textBorder;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
        this.url = url;
        this.anchor = anchor;
        this.wrapped = wrapped;
    }

    /**
     * Copy constructor. All values are copied, but the BorderStyle reference is shared with the
     * source.
     */
    public TextboxLayout( TextboxLayout copyFrom )
    {
        this( copyFrom.x, copyFrom.y, copyFrom.width, copyFrom.height, copyFrom.keepTogether, copyFrom.format,
              copyFrom.horizontalAlign, copyFrom.verticalAlign, copyFrom.url, copyFrom.anchor, copyFrom.wrapped );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToPage( PageRenderer renderer ) throws ReportException
    {
        // Every field, including wrapped and keepTogether, is passed on in one call.
        renderer.drawTextField( this.x, this.y, this.width, this.height, this.keepTogether, this.format,
                                this.horizontalAlign, this.verticalAlign, this.url, this.anchor, this.wrapped );
    }

    public int getY()
    {
        return y;
    }

    /**
     * The setters let a caller move or resize the box before it is applied. Copy first if the
     * original must stay unchanged.
     */
    public void setY( int y )
    {
        this.y = y;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth( int width )
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight( int height )
    {
        this.height = height;
    }

    public int getX()
    {
        return x;
    }

    public void setX( int x )
    {
        this.x = x;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Labelled StartTextbox in logs; alignment, link and flags are left out.
        return "StartTextbox[x:" + this.x + "|y:" + this.y + "|width:" + this.width + "|height:" + this.height + "]";
    }
}
