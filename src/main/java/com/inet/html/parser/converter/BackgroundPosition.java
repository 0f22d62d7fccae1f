/*
 * Parses background-position into a horizontal and a vertical length, mapping left, right, top,
 * bottom and center to 0%, 100% and 50%. A two-part value is handled in two steps. The first part
 * is parsed on a blank instance, which yields a fresh position. The second part is then fed to
 * that position, which is no longer blank. isBlank therefore decides whether a lone length or
 * center lands on the X or the Y axis, and toString turns matching lengths back into keywords.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * The background position value. Example for percentX and percentY:<br>
 * {@code background-position : 25% 75%;}
 */
public class BackgroundPosition extends MultiAttributeValue {

    private LengthUnit percentX;

    private LengthUnit percentY;

    /**
     * True until one part has been parsed; while true, a length or center goes to percentX,
     * afterwards to percentY.
     */
    private boolean isBlank = true;

    /**
     * Shared entry point; it stays blank because parsing on a blank instance always writes into a
     * new instance.
     */
    static final BackgroundPosition PARSER = new BackgroundPosition();

    /**
     * Default public constructor.
     */
    public BackgroundPosition() {
        super();
        percentX = new LengthUnit();
        percentY = new LengthUnit();
    }

    /**
     * @return the percentX
     */
    public LengthUnit getPercentX() {
        return percentX;
    }

    /**
     * @return the percentY
     */
    public LengthUnit getPercentY() {
        return percentY;
    }

    @Override
    protected AttributeValue parseCssValue( String value, boolean important ) {
        String lowerValue = value.toLowerCase().trim();
        // Value can be 2 length values, so we need to parse that seperatlly.
        if( "inherit".equals( lowerValue ) ) {
            return INHERIT;
        }
        BackgroundPosition pos = this;
        // Example: "25% 75%" parses "25%" into a new position's percentX, then applies "75%" to
        // that same position, which sets its percentY.
        if( lowerValue.indexOf( " " ) > 0 ) {
            String[] values = lowerValue.split( "[\\s\\t]+" );
            if( values != null && values.length == 2 ) {
                pos = (BackgroundPosition)pos.parseCssValue( values[0], important );
                if( pos != null ) {
                    // "center" after a vertical keyword is the horizontal part.
                    if( "center".equals( values[1] ) && ( "top".equals( values[0] ) || "bottom".equals( values[0] ) ) ) {
                        // Without this, "center" on the non-blank position would set percentY and
                        // overwrite the value from top or bottom; "top center" ends as X 50%, Y
                        // 0%.
                        pos.percentX = (LengthUnit)LengthUnit.PARSER.parseCssValue( "50%", important );
                        pos.setString( values[1] );
                    } else {
                        pos.parseCssValue( values[1], important );
                    }
                    return pos;
                }
            }
        }

        // A blank receiver or a failed first part gets a new instance, while an instance already
        // holding one part is updated in place, which is how the second part of a pair is applied.
        if( isBlank || pos == null ) {
            pos = new BackgroundPosition();
        }
        // Only used when the value is no keyword; a null result there rejects the value.
        LengthUnit valueLU = (LengthUnit)LengthUnit.PARSER.parseCssValue( value, important );
        if( lowerValue.equals( "left" ) ) {
            pos.percentX = (LengthUnit)LengthUnit.PARSER.parseCssValue( "0%", important );
        } else if( lowerValue.equals( "right" ) ) {
            pos.percentX = (LengthUnit)LengthUnit.PARSER.parseCssValue( "100%", important );
        } else if( lowerValue.equals( "center" ) ) {
            if( isBlank ) {
                pos.percentX = (LengthUnit)LengthUnit.PARSER.parseCssValue( "50%", important );
            } else {
                pos.percentY = (LengthUnit)LengthUnit.PARSER.parseCssValue( "50%", important );
            }
        } else if( lowerValue.equals( "top" ) ) {
            pos.percentY = (LengthUnit)LengthUnit.PARSER.parseCssValue( "0%", important );
        } else if( lowerValue.equals( "bottom" ) ) {
            pos.percentY = (LengthUnit)LengthUnit.PARSER.parseCssValue( "100%", important );
        } else {
            if( valueLU == null ) {
                return null;
            }
            if( isBlank ) {
                pos.percentX = valueLU;
            } else {
                pos.percentY = valueLU;
            }
        }

        pos.isBlank = false;
        pos.setString( value );
        return pos;
    }

    /**
     * No HTML attribute form exists for this value.
     */
    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if( percentX != null ) {
            // Keywords are written back only for lengths with type code 1 and value 0, 0.5 or 1;
            // other lengths print themselves, and a null length prints auto.
            if( percentX.getValue() == 0f && percentX.getType() == 1 ) {
                sb.append( "left" );
            } else if( percentX.getValue() == 0.5f && percentX.getType() == 1 ) {
                sb.append( "center" );
            } else if( percentX.getValue() == 1f && percentX.getType() == 1 ) {
                sb.append( "right" );
            } else if( !"null".equals( percentX.toString() ) ) {
                sb.append( percentX.toString() );
            }
        } else {
            sb.append( "auto" );
        }
        sb.append( " " );
        if( percentY != null ) {
            if( percentY.getValue() == 0f && percentY.getType() == 1 ) {
                sb.append( "top" );
            } else if( percentY.getValue() == 0.5f && percentY.getType() == 1 ) {
                sb.append( "center" );
            } else if( percentY.getValue() == 1f && percentY.getType() == 1 ) {
                sb.append( "bottom" );
            } else if( !"null".equals( percentY.toString() ) ) {
                sb.append( percentY.toString() );
            }
        } else {
            sb.append( "auto" );
        }
        return sb.toString();
    }

}
