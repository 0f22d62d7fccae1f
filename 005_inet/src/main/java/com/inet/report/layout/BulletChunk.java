package com.inet.report.layout;

import com.inet.font.layout.FontContext;

/**
 * a Bullet displayed on a list line
 * */
public class BulletChunk extends LayoutChunk {
    private int bulletNumber;   //  for numbered lists> numbers displayed in list
    private int bulletWidth = 360;  // bullet width
    private int bulletSize;
    private FontContext context;


    public int getBulletNumber() {
        return bulletNumber;
    }


    public FontContext getContext() {
        return context;
    }

    public int getBulletSize() {
        return bulletSize;
    }

    private int level;

    public int getLevel() {
        return level;
    }
    public int getBulletWidth() {
        return bulletWidth;
    }


    // creates a new instance of a BulletChunk with the given fonts' metrics.
    public BulletChunk( int _bulletNumber, int _level, int _indent, FontContext context ) {
        // Type 3 marks a bullet chunk. TextChunk uses 1.
        type = 3;
       bulletNumber = _bulletNumber;
        // The width is the fixed 360, whatever the font.
        setWidth( bulletWidth );
        level = _level;
        this.context = context;
        if (context!=null)
        {
        // Five ninths of the ascent, truncated. Example: ascent 180 gives 100.
        bulletSize = (int)(context.getFontLayout().getAscent() * 5.0F / 9.0F);
        } else
        {
            // Used when no font context is given.
            bulletSize = 75; // default size without a font
        }

    }

    /**
     * returns a string description of this item for debug purposes
     * @return the String
     * */
    @Override
    public String toString() {
    return "BulletChunk, #"+bulletNumber;
    }

}
