package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.views.BoxView;

import javax.swing.text.View;

/**
 * 
 * <p>
 * This is the representation of a FontSize value in a CSS value object.
 * </p>
 * 
 *
 */
public class FontSize extends HtmlAttribute {
    /**
     * Internal kinds: ABSOLUTE holds points in size, RELATIVE_NUMBER holds a step on the 1 to 7
     * HTML size table, UNIT delegates to lengthUnit.
     */
    private static final int ABSOLUTE = 0;
    private static final int RELATIVE_NUMBER = 1;
    private static final int UNIT = 2;
    private int type;
    private float size;
    private LengthUnit lengthUnit;

    /**
     * @param size the font size in points
     */
    public FontSize(int size) {
        super();
        type = UNIT;
        // lengthUnit is set first because size is read back from it after unit conversion.
        this.lengthUnit = new LengthUnit(size + "pt");
        this.size = lengthUnit.getValue();
        setString(size + "pt");
    }

    /**
     * @param size the font size
     * @param isPointSize - false- means its pixel
     */
    public FontSize(int size, boolean isPointSize) {
        super();
        type = UNIT;
        if (isPointSize) {
            this.lengthUnit = new LengthUnit(size + "pt");
            this.size = lengthUnit.getValue();
            setString(size + "pt");
        } else {
            this.lengthUnit = new LengthUnit(size + "px");
            this.size = lengthUnit.getValue();
            setString(size + "px");
        }
    }

    /**
     * Creates an empty value, used by the CSS parser.
     */
    public FontSize() {
        super();
    }

    /**
     * Return the size value for a view.
     * @param view the view
     * @return the font size in points
     */
    public float getValue( BoxView view ) {
        View parent = view.getParent();
        // A view without a BoxView parent resolves against a 12pt base.
        float fontSize = 12;
        if( parent != null && parent instanceof BoxView ) {
            fontSize = ( (BoxView)parent ).getFontSize();
        }
        return getValue( fontSize );
    }

    /**
     * Return the size value based on the parent size. 
     * @param parentFontSize the size of the parent font.
     * @return the size in pt 
     */
    public float getValue( float parentFontSize ) {
        switch( type ) {
            case RELATIVE_NUMBER:
                // A relative step is applied on the HTML size table, not in points: a 12pt parent
                // maps to table size 3, so "+2" gives table size 5, which is 18pt.
                int defaultTableSize = convertPointSizeToTableSize( parentFontSize );
                return convertTableSizeToPointSize( defaultTableSize + (int)size );
            case UNIT:
                if( lengthUnit.isAbsolute() ) {
                    return lengthUnit.getValue();
                }
                // Non-absolute units such as em or percent are factors of the parent size, e.g.
                // 1.5em on a 12pt parent gives 18.
                return parentFontSize * lengthUnit.getValue();
        }
        // ABSOLUTE values, and an empty instance whose type defaults to ABSOLUTE, return the
        // stored size unchanged.
        return size;
    }

    @Override
    protected AttributeValue parseCssValue( String text, boolean noLengthUnit ) {
        FontSize value = new FontSize();
        // Keywords are compared after lower-casing, so "LARGE" is accepted, and the lower-cased
        // text is what setString keeps.
        text = text.toLowerCase();
        if( "inherit".equals( text ) ) {
            return INHERIT;
        }
        if( text.equals( "xx-small" ) ) {
            value.size = convertTableSizeToPointSize( 1 );
            value.type = ABSOLUTE;
        } else if( text.equals( "x-small" ) ) {
            value.size = convertTableSizeToPointSize( 2 );
            value.type = ABSOLUTE;
        } else if( text.equals( "small" ) ) {
            value.size = convertTableSizeToPointSize( 3 );
            value.type = ABSOLUTE;
        } else if( text.equals( "medium" ) ) {
            value.size = convertTableSizeToPointSize( 4 );
            value.type = ABSOLUTE;
        } else if( text.equals( "large" ) ) {
            value.size = convertTableSizeToPointSize( 5 );
            value.type = ABSOLUTE;
        } else if( text.equals( "x-large" ) ) {
            value.size = convertTableSizeToPointSize( 6 );
            value.type = ABSOLUTE;
        } else if( text.equals( "xx-large" ) ) {
            value.size = convertTableSizeToPointSize( 7 );
            value.type = ABSOLUTE;
        } else if( text.equals( "larger" ) ) {
            // For larger and smaller, size holds the table step, not points.
            value.size = 1;
            value.type = RELATIVE_NUMBER;
        } else if( text.equals( "smaller" ) ) {
            value.size = -1;
            value.type = RELATIVE_NUMBER;
        } else {
            AttributeValue number = LengthUnit.PARSER.parseCssValue( text, noLengthUnit );
            if( number == null ) {
                // Text that is neither a keyword nor a length is rejected as a whole.
                return null;
            }
            value.lengthUnit = (LengthUnit)number;
            value.type = UNIT;
            value.size = value.lengthUnit.getValue();
        }
        value.setString( text );
        return value;
    }

    @Override
    public AttributeValue parseHtmlValue( InetHtmlDocument doc, String text ) {
        try {
            FontSize value = new FontSize();
            // An empty string throws here; the catch turns that into a null result.
            char rs = text.charAt( 0 );
            value.setString( text );
            if( rs == '+' || rs == '-' ) {
                // Integer.parseInt accepts a leading minus but the plus is stripped first, so "+2"
                // and "-1" both become signed steps.
                value.size = Integer.parseInt( rs == '+' ? text.substring( 1 ) : text );
                value.type = RELATIVE_NUMBER;
            } else {
                int pt;
                LengthUnit lengthUnit = (LengthUnit)LengthUnit.PARSER.parseCssValue( text, false );
                value.type = ABSOLUTE;
                // The second assignment wins, so this value always ends up as UNIT.
                value.type = UNIT;
                if( lengthUnit != null ) {
                    // A number that parses as a length is truncated to an int and still used as a
                    // table index, e.g. "3" gives 12pt.
                    pt = (int)lengthUnit.getValue();
                } else {
                    pt = Integer.parseInt( text );
                }
                // size is left at zero on this path; getValue reads lengthUnit instead.
                value.lengthUnit = new LengthUnit( convertTableSizeToPointSize( pt ) + "pt" );
            }
            return value;
        } catch( Throwable th ) {
            th.printStackTrace();
        }
        return null;
    }

    /**
     * Return the point size for HTML size values. The font size always will be greater than zero!
     */
    private static final int convertTableSizeToPointSize( int i ) {
        // Indexes below 1 clamp to 8pt and indexes above 6 fall to 36pt, so the result is always
        // positive.
        if( i < 1 ) {
            i = 1;
        }
        switch( i ) {
            default:
                return 36;
            case 1:
                return 8;
            case 2:
                return 10;
            case 3:
                return 12;
            case 4:
                return 14;
            case 5:
                return 18;
            case 6:
                return 24;
        }
    }

    /**
     *  Used to calculate HTML size from a specified point size.
     *  @param i point size.
     *  @return HTML size.
     *  @see #convertTableSizeToPointSize
     */
    private static final int convertPointSizeToTableSize( float i ) {
        // The bounds lie between neighbouring table point sizes, so a table size converted to
        // points converts back to the same size.
        if( i < 9 ) {
            return 1;
        }
        if( i < 11 ) {
            return 2;
        }
        if( i < 13 ) {
            return 3;
        }
        if( i < 16 ) {
            return 4;
        }
        if( i < 21 ) {
            return 5;
        }
        if( i < 30 ) {
            return 6;
        }
        return 7;
    }

    @Override
    public boolean equals( Object o ) {
        if( o instanceof FontSize ) {
            FontSize value = (FontSize)o;
            // Two instances without a lengthUnit, such as keyword values, compare by size and type.
            if( value.lengthUnit == null ? lengthUnit != null : !value.lengthUnit.equals( lengthUnit ) ) {
                return false;
            }
            if( value.size != size ) {
                return false;
            }
            if( value.type != type ) {
                return false;
            }
            return true;
        }
        return false;
    }
}
