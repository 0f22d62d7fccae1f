package com.inet.report.layout;

/**
 * Chunk of a bullet point.
 */
public class BulletChunk extends Chunk {

    /**
     * In twips, which is a quarter inch.
     */
    public static final int DEFAULT_SYMBOL_WIDTH = 360;

    private int value;

    /**
     * Starts equal to DEFAULT_SYMBOL_WIDTH and only the getter reads it.
     */
    private int symbolWidth = DEFAULT_SYMBOL_WIDTH;

    private int heightOffset;

    private FontContext context;

    private int bulletType;

    public int getValue() {
        return value;
    }

    public FontContext getFontContext() {
        return context;
    }

    public int getHeightOffset() {
        return heightOffset;
    }

    /**
     * @return bulletType
     */
    public int getBulletType() {
        return bulletType;
    }

    public int getSymbolWidth() {
        return symbolWidth;
    }

    /**
     * Create a bullet Chunk object.
     * @param value bullet symbol index
     * @param bulletType bullet type index
     * @param listLevel depth level of the liste
     * @param context Fontcontext for the bullets
     */
    public BulletChunk(int value, int bulletType, int listLevel, FontContext context) {
        // Chunk leaves chunkType at 0, so each subclass constructor has to set it.
        chunkType = BULLET_CHUNK;
        this.value = value;
        // symbolWidth already holds 360 here, because field initializers run before the
        // constructor body.
        setWidth(symbolWidth);
        this.bulletType = bulletType;
        this.context = context;
        if (context != null) {
            // 5/9 of the ascent <- normally the circle position in lettes like A,B,C
            heightOffset = (int)((context.getFontLayout().getAscent()) * 5f / 9f);
        } else {
            heightOffset = 75; // default value without a font context
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "BulletChunk, #" + value;
    }

}
