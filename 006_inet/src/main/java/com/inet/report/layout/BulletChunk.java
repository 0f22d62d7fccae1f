/*
 * A layout chunk of type 3 that stands for a numbered bullet with an indent and a font. The width
 * is set to the default of 360, and the bullet size comes from the font's ascent.
 */
package com.inet.report.layout;

import com.inet.font.layout.TextFont;

/**
 * A chunk holding a bullet.
 */
public class BulletChunk extends LayoutChunk {

    private int value;
    private int defaultWidth = 360;
    private int size;
    private TextFont font;
    private int indent;

    /**
     * Returns value.
     * @return value
     */
    public int getValue() {
        return value;
    }
    
    public TextFont getFont() {
        return this.font;
    }

    /**
     * Returns size.
     * @return size
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns indent.
     * @return indent
     */
    public int getIndent() {
        return indent;
    }

    public int getDefaultWidth() {
        return this.defaultWidth;
    }

    /**
     * Constructor
     */
    public BulletChunk( int value, int indent, int color, TextFont font ) {
        // Type 3 tells bullets apart from text chunks, which use type 1.
        type = 3;
        this.value = value;
        setWidth( defaultWidth );
        this.indent = indent;
        this.font = font;

        //determine bullet's size;
        if( font != null ) {
            // Five ninths of the ascent, e.g. an ascent of 180 gives a size of 100.
            this.size = (int)(font.getLayout().getAscent() * 5.0f / 9.0f);
        } else {
            // Without a font the size falls back to 75.
            this.size = 5*15;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "BulletChunk, #" + this.value;
    }
}
