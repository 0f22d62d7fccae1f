package com.inet.font.layout;

/**
 * Font metrics for fixed width fonts like Courier.
 */
public class FixedWidthLayout extends MetricsLayout {

    private final int width;

    /**
     * Create new instance.
     * @param base font to base this layout from.
     */
    public FixedWidthLayout( AbstractFontLayout base )
    {
        super(base);
        // Fixed advance is 0.6 of the size, rounded to nearest: size 240 gives (1440+5)/10 = 144.
        width = (6 * getSize() + 5) / 10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int c )
    {
        // Control characters below 32 take no width.
        if(c < 32) {
            return 0;
        }
        return width;
    }

}
