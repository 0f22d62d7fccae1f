// Stand-in for the EchoPointNG library class echopointng.BorderEx, which no served artifact offers. It
// holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;

/**
 * A border that can have another size, color and style on each side. Echo2 draws a border with
 * one size, color and style; those of the top side are used for it.
 */
public class BorderEx extends Border {

    private static final long serialVersionUID = 1L;

    private final Extent[] sizes = new Extent[4];

    private final Color[] colors = new Color[4];

    private final int[] styles = new int[4];

    /**
     * A solid border of 1 pixel.
     * @param color the color
     */
    public BorderEx( Color color ) {
        this( 1, color );
    }

    /**
     * A solid border.
     * @param size the size in pixels
     * @param color the color
     */
    public BorderEx( int size, Color color ) {
        this( new Extent( size ), color, STYLE_SOLID );
    }

    /**
     * @param size the size
     * @param color the color
     * @param style the style, one of the STYLE constants of Border
     */
    public BorderEx( Extent size, Color color, int style ) {
        this( size, color, style, size, color, style, size, color, style, size, color, style );
    }

    /**
     * A border with its own size, color and style on each side, in the order top, right, bottom,
     * left.
     * @param topSize size of the top side
     * @param topColor color of the top side
     * @param topStyle style of the top side
     * @param rightSize size of the right side
     * @param rightColor color of the right side
     * @param rightStyle style of the right side
     * @param bottomSize size of the bottom side
     * @param bottomColor color of the bottom side
     * @param bottomStyle style of the bottom side
     * @param leftSize size of the left side
     * @param leftColor color of the left side
     * @param leftStyle style of the left side
     */
    public BorderEx( Extent topSize, Color topColor, int topStyle, Extent rightSize, Color rightColor, int rightStyle,
                     Extent bottomSize, Color bottomColor, int bottomStyle, Extent leftSize, Color leftColor,
                     int leftStyle ) {
        super( topSize, topColor, topStyle );
        sizes[0] = leftSize;
        sizes[1] = topSize;
        sizes[2] = rightSize;
        sizes[3] = bottomSize;
        colors[0] = leftColor;
        colors[1] = topColor;
        colors[2] = rightColor;
        colors[3] = bottomColor;
        styles[0] = leftStyle;
        styles[1] = topStyle;
        styles[2] = rightStyle;
        styles[3] = bottomStyle;
    }

    /**
     * @return the size of the left side
     */
    public Extent getLeftSize() {
        return sizes[0];
    }

    /**
     * @return the size of the right side
     */
    public Extent getRightSize() {
        return sizes[2];
    }

    /**
     * @return the size of the bottom side
     */
    public Extent getBottomSize() {
        return sizes[3];
    }

    /**
     * @return the color of the left side
     */
    public Color getLeftColor() {
        return colors[0];
    }

    /**
     * @return the color of the right side
     */
    public Color getRightColor() {
        return colors[2];
    }

    /**
     * @return the color of the bottom side
     */
    public Color getBottomColor() {
        return colors[3];
    }

    /**
     * @return the style of the left side
     */
    public int getLeftStyle() {
        return styles[0];
    }

    /**
     * @return the style of the right side
     */
    public int getRightStyle() {
        return styles[2];
    }

    /**
     * @return the style of the bottom side
     */
    public int getBottomStyle() {
        return styles[3];
    }
}
