package com.inet.html.views;

import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.views.layouts.ILayouted;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * The box of an element after the CSS box model: margins, borders with style and color, paddings and background.
 */
public class BoxPainter implements IBoxPainter {

    private static final ColorValue TRANSPARENT = new ColorValue( new Color( 0, 0, 0, 0 ) );

    private static final CSS.Attribute[] PADDING = { CSS.Attribute.PADDING_TOP, CSS.Attribute.PADDING_LEFT, CSS.Attribute.PADDING_BOTTOM, CSS.Attribute.PADDING_RIGHT };

    private static final CSS.Attribute[] BORDER_WIDTH = { CSS.Attribute.BORDER_TOP_WIDTH, CSS.Attribute.BORDER_LEFT_WIDTH, CSS.Attribute.BORDER_BOTTOM_WIDTH, CSS.Attribute.BORDER_RIGHT_WIDTH };

    private static final CSS.Attribute[] BORDER_STYLE = { CSS.Attribute.BORDER_TOP_STYLE, CSS.Attribute.BORDER_LEFT_STYLE, CSS.Attribute.BORDER_BOTTOM_STYLE, CSS.Attribute.BORDER_RIGHT_STYLE };

    private static final CSS.Attribute[] BORDER_COLOR = { CSS.Attribute.BORDER_TOP_COLOR, CSS.Attribute.BORDER_LEFT_COLOR, CSS.Attribute.BORDER_BOTTOM_COLOR, CSS.Attribute.BORDER_RIGHT_COLOR };

    private final Element element;

    private final Insets margins = new Insets( 0, 0, 0, 0 );

    private final Insets borders = new Insets( 0, 0, 0, 0 );

    private final Insets styles = new Insets( 0, 0, 0, 0 );

    private Insets padding = new Insets( 0, 0, 0, 0 );

    /**
     * The border colors: top, left, bottom, right.
     */
    private final Color[] colors = new Color[4];

    private final ColorValue background;

    private final BackgroundPainter backgroundPainter;

    /**
     * Read the box of an element.
     * @param view the view the box is measured for; supplies the font size for em values
     * @param element the element with the styles
     * @param inline true for the box of an inline element, whose vertical margins take no space
     */
    protected BoxPainter( BoxView view, Element element, boolean inline ) {
        this.element = element;
        float base = getParentWidth( view );
        margins.top = inline ? 0 : length( view, AttributeFinder.MARGIN_TOP, base );
        margins.left = length( view, AttributeFinder.MARGIN_LEFT, base );
        margins.bottom = inline ? 0 : length( view, AttributeFinder.MARGIN_BOTTOM, base );
        margins.right = length( view, AttributeFinder.MARGIN_RIGHT, base );
        int[] values = new int[4];
        for( int i = 0; i < 4; i++ ) {
            values[i] = length( view, GenericFinder.getFinder( PADDING[i] ), base );
        }
        padding = new Insets( values[0], values[1], values[2], values[3] );
        ColorValue textColor = StyleResolver.getAttributeValue( element, AttributeFinder.COLOR );
        Color defaultColor = textColor != null ? textColor.getValue() : Color.BLACK;
        int[] widths = new int[4];
        int[] sideStyles = new int[4];
        for( int i = 0; i < 4; i++ ) {
            Object style = StyleResolver.getAttributeValue( element, GenericFinder.getFinder( BORDER_STYLE[i] ) );
            sideStyles[i] = style instanceof BorderStyleValue ? ( (BorderStyleValue)style ).getStyle() : BorderStyleValue.NONE;
            Object width = StyleResolver.getAttributeValue( element, GenericFinder.getFinder( BORDER_WIDTH[i] ) );
            if( sideStyles[i] == BorderStyleValue.NONE || sideStyles[i] == BorderStyleValue.HIDDEN ) {
                widths[i] = 0;
            } else if( width instanceof LengthUnit ) {
                widths[i] = Math.round( ( (LengthUnit)width ).calculateValue( base, view ) );
            } else {
                // medium
                widths[i] = 3;
            }
            Object color = StyleResolver.getAttributeValue( element, GenericFinder.getFinder( BORDER_COLOR[i] ) );
            colors[i] = color instanceof ColorValue ? ( (ColorValue)color ).getValue() : defaultColor;
        }
        applyHtmlTableBorders( widths, sideStyles );
        borders.set( widths[0], widths[1], widths[2], widths[3] );
        styles.set( sideStyles[0], sideStyles[1], sideStyles[2], sideStyles[3] );

        ColorValue bgColor = StyleResolver.getAttributeValue( element, AttributeFinder.BACKGROUND_COLOR );
        background = bgColor != null ? bgColor : TRANSPARENT;
        BackgroundPainter bg = new BackgroundPainter( element, view != null && view.getParent() != null ? view.getRenderContext() : null );
        backgroundPainter = bg.isRelevant() ? bg : null;
    }

    /**
     * The border attribute of a table gives the table an outset border of that width and its cells a 1 pixel inset
     * border, the cellpadding attribute gives the cells a padding, as long as the styles set none.
     */
    private void applyHtmlTableBorders( int[] widths, int[] sideStyles ) {
        Object tag = element.getAttributes().getAttribute( StyleConstants.NameAttribute );
        boolean noStyle = sideStyles[0] == 0 && sideStyles[1] == 0 && sideStyles[2] == 0 && sideStyles[3] == 0;
        if( tag == HTML.Tag.TABLE ) {
            int border = getHtmlInt( element.getAttributes(), HTML.Attribute.BORDER, -1 );
            if( border > 0 && noStyle ) {
                for( int i = 0; i < 4; i++ ) {
                    widths[i] = border;
                    sideStyles[i] = BorderStyleValue.OUTSET;
                    colors[i] = Color.GRAY;
                }
            }
        } else if( tag == HTML.Tag.TD || tag == HTML.Tag.TH ) {
            Element table = element.getParentElement();
            while( table != null && table.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.TABLE ) {
                table = table.getParentElement();
            }
            if( table == null ) {
                return;
            }
            if( getHtmlInt( table.getAttributes(), HTML.Attribute.BORDER, -1 ) > 0 && noStyle ) {
                for( int i = 0; i < 4; i++ ) {
                    widths[i] = 1;
                    sideStyles[i] = BorderStyleValue.INSET;
                    colors[i] = Color.GRAY;
                }
            }
            int cellPadding = getHtmlInt( table.getAttributes(), HTML.Attribute.CELLPADDING, -1 );
            if( cellPadding >= 0 && !hasStyle( PADDING ) ) {
                padding = new Insets( cellPadding, cellPadding, cellPadding, cellPadding );
            }
        }
    }

    /**
     * Whether the element's own style or a rule sets one of the properties.
     */
    private boolean hasStyle( CSS.Attribute[] attributes ) {
        for( CSS.Attribute attribute : attributes ) {
            if( element.getAttributes().isDefined( attribute ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read an integer HTML attribute like border="1"; an attribute without a value counts as 1.
     * @param attrs the attributes
     * @param key the attribute
     * @param defaultValue the value if the attribute is missing or not a number
     * @return the value
     */
    static int getHtmlInt( AttributeSet attrs, Object key, int defaultValue ) {
        Object value = attrs.getAttribute( key );
        if( value == null ) {
            return defaultValue;
        }
        String text = value.toString().trim();
        if( text.length() == 0 ) {
            return 1;
        }
        int end = 0;
        while( end < text.length() && Character.isDigit( text.charAt( end ) ) ) {
            end++;
        }
        if( end == 0 ) {
            return text.equalsIgnoreCase( "border" ) ? 1 : defaultValue;
        }
        try {
            return Integer.parseInt( text.substring( 0, end ) );
        } catch( NumberFormatException ex ) {
            return defaultValue;
        }
    }

    private static float getParentWidth( BoxView view ) {
        if( view != null ) {
            View parent = view.getParent();
            if( parent instanceof ILayouted && ( (ILayouted)parent ).getLayout() != null ) {
                return ( (ILayouted)parent ).getLayout().getCurrentWidth();
            }
        }
        return 0;
    }

    private int length( BoxView view, AttributeFinder<?> finder, float base ) {
        Object value = StyleResolver.getAttributeValue( element, finder );
        if( value instanceof LengthUnit && !( (LengthUnit)value ).isAuto() ) {
            return Math.round( ( (LengthUnit)value ).calculateValue( base, view ) );
        }
        return 0;
    }

    /**
     * Create the box of an inline element around the content of a view, e.g. the box of a span around its text.
     * @param parent the block the view is laid out in
     * @param view the view with the content
     * @param elem the inline element
     * @return the box
     */
    public static IBoxPainter createBoxPainter( BoxView parent, BoxView view, Element elem ) {
        if( elem == null ) {
            return new BlankBoxPainter();
        }
        return new BoxPainter( parent, elem, true );
    }

    /**
     * Create the box of the element of a view itself.
     * @param view the view
     * @return the box
     */
    public static IBoxPainter createRootPainter( BoxView view ) {
        Element elem = view.getElement();
        if( elem == null ) {
            return new BlankBoxPainter();
        }
        return new BoxPainter( view, elem, !view.isBlock() );
    }

    /**
     * Draw one border line or a text decoration.
     * @param g the graphics
     * @param x the left edge
     * @param y the top edge
     * @param w the length of a horizontal line, 0 for a vertical line
     * @param h the length of a vertical line, 0 for a horizontal line
     * @param style the border style, e.g. {@link BorderStyleValue#SOLID}
     * @param thickness the width of the line
     */
    public static void drawBorderLine( Graphics2D g, float x, float y, float w, float h, int style, float thickness ) {
        if( thickness <= 0 || style == BorderStyleValue.NONE || style == BorderStyleValue.HIDDEN ) {
            return;
        }
        boolean horizontal = h == 0;
        float length = horizontal ? w : h;
        switch( style ) {
            case BorderStyleValue.DOTTED:
            case BorderStyleValue.DASHED:
                float dash = style == BorderStyleValue.DOTTED ? thickness : thickness * 3;
                for( float pos = 0; pos < length; pos += dash * 2 ) {
                    float part = Math.min( dash, length - pos );
                    fill( g, horizontal, x, y, pos, part, thickness );
                }
                break;
            case BorderStyleValue.DOUBLE:
                if( thickness >= 3 ) {
                    float line = thickness / 3;
                    fill( g, horizontal, x, y, 0, length, line );
                    if( horizontal ) {
                        fill( g, true, x, y + thickness - line, 0, length, line );
                    } else {
                        fill( g, false, x + thickness - line, y, 0, length, line );
                    }
                    break;
                }
                fill( g, horizontal, x, y, 0, length, thickness );
                break;
            default:
                fill( g, horizontal, x, y, 0, length, thickness );
        }
    }

    private static void fill( Graphics2D g, boolean horizontal, float x, float y, float pos, float length, float thickness ) {
        if( horizontal ) {
            g.fill( new Rectangle2D.Float( x + pos, y, length, thickness ) );
        } else {
            g.fill( new Rectangle2D.Float( x, y + pos, thickness, length ) );
        }
    }

    /**
     * The color of a border side; inset, outset, groove and ridge borders are darker on one side.
     * @param side 0 top, 1 left, 2 bottom, 3 right
     * @return the color
     */
    private Color getBorderColor( int side ) {
        Color color = colors[side];
        int style = getStyle( side );
        boolean topLeft = side < 2;
        switch( style ) {
            case BorderStyleValue.INSET:
            case BorderStyleValue.GROOVE:
                return topLeft ? color.darker() : color.brighter();
            case BorderStyleValue.OUTSET:
            case BorderStyleValue.RIDGE:
                return topLeft ? color.brighter() : color.darker();
            default:
                return color;
        }
    }

    private int getStyle( int side ) {
        switch( side ) {
            case 0:
                return styles.top;
            case 1:
                return styles.left;
            case 2:
                return styles.bottom;
            default:
                return styles.right;
        }
    }

    /**
     * The widths the borders are painted with.
     * @return the border widths
     */
    protected Insets getPaintBorders() {
        return borders;
    }

    @Override
    public boolean isRelevant() {
        return backgroundPainter != null || getTotalWidthGain() > 0 || getTotalHeightGain() > 0;
    }

    @Override
    public void paint( Graphics g, Rectangle r, int type, BoxView view ) {
        paint( g, r.x, r.y, r.width, r.height, type, view );
    }

    @Override
    public void paint( Graphics g, int x, int y, int width, int height, int type, BoxView view ) {
        boolean left = type == 0 || type == 1;
        boolean right = type == 0 || type == 3;
        int bx = x + ( left ? margins.left : 0 );
        int by = y + margins.top;
        int bw = width - ( left ? margins.left : 0 ) - ( right ? margins.right : 0 );
        int bh = height - margins.top - margins.bottom;
        if( bw <= 0 || bh <= 0 ) {
            return;
        }
        if( backgroundPainter != null ) {
            backgroundPainter.paint( g, bx, by, bw, bh );
        }
        if( !( g instanceof Graphics2D ) ) {
            return;
        }
        Graphics2D g2 = (Graphics2D)g;
        Insets paint = getPaintBorders();
        Color old = g.getColor();
        if( paint.top > 0 ) {
            g2.setColor( getBorderColor( 0 ) );
            drawBorderLine( g2, bx, by, bw, 0, styles.top, paint.top );
        }
        if( paint.bottom > 0 ) {
            g2.setColor( getBorderColor( 2 ) );
            drawBorderLine( g2, bx, by + bh - paint.bottom, bw, 0, styles.bottom, paint.bottom );
        }
        if( left && paint.left > 0 ) {
            g2.setColor( getBorderColor( 1 ) );
            drawBorderLine( g2, bx, by, 0, bh, styles.left, paint.left );
        }
        if( right && paint.right > 0 ) {
            g2.setColor( getBorderColor( 3 ) );
            drawBorderLine( g2, bx + bw - paint.right, by, 0, bh, styles.right, paint.right );
        }
        g.setColor( old );
    }

    @Override
    public int getLeftBorderPadding() {
        return margins.left + borders.left + padding.left;
    }

    @Override
    public int getRightBorderPadding() {
        return margins.right + borders.right + padding.right;
    }

    @Override
    public int getTopBorderPadding() {
        return margins.top + borders.top + padding.top;
    }

    @Override
    public int getBottomBorderPadding() {
        return margins.bottom + borders.bottom + padding.bottom;
    }

    @Override
    public int getTotalWidthGain() {
        return getLeftBorderPadding() + getRightBorderPadding();
    }

    @Override
    public int getTotalHeightGain() {
        return getTopBorderPadding() + getBottomBorderPadding();
    }

    @Override
    public Insets getMargins() {
        return (Insets)margins.clone();
    }

    @Override
    public Insets setMargins() {
        return margins;
    }

    @Override
    public Insets getBorderInsets() {
        return (Insets)borders.clone();
    }

    @Override
    public Insets setBorderInsets() {
        return borders;
    }

    @Override
    public Insets setBorderStyles() {
        return styles;
    }

    @Override
    public Insets getPadding() {
        return (Insets)padding.clone();
    }

    @Override
    public void setPadding( Insets padding ) {
        this.padding = (Insets)padding.clone();
    }

    @Override
    public ColorValue getBackgroundValue() {
        return background;
    }
}
