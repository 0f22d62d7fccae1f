package com.inet.report.renderer.html;

/**
 * Helper class for description of the area inside a text.
 */
public class Span
{

    private int offset;

    private int length;

    Span( int offset, int length )
    {
        this.offset = offset;
        this.length = length;
    }

    int getOffset()
    {
        return offset;
    }

    int getLength()
    {
        return length;
    }
}
