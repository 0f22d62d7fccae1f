package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.utils.Logger;
import com.inet.html.views.BoxView;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.util.Hashtable;

import javax.swing.text.View;

/**
 * 
 * <p>
 * This is the representation of a LengthUnit value in a CSS value object.
 * </p>
 * 
 *
 */
public class LengthUnit extends HtmlAttribute {

    final static LengthUnit PARSER = new LengthUnit();
    private final static Hashtable<String, Float> UNITS = new Hashtable<String, Float>();
    private static float logicalInch;
    static {
        // The screen resolution is used as logical inch on Windows only, elsewhere 96 dpi.
        float logicalResolution;
        try {
            logicalResolution = Toolkit.getDefaultToolkit().getScreenResolution();
        } catch( HeadlessException e ) {
            logicalResolution = 96;
        }
        logicalInch = 96;
        try {
            String os = System.getProperty( "os.name" );
            if( os != null && os.toLowerCase().contains( "windows" ) ) {
                logicalInch = logicalResolution;
            }
        } catch( SecurityException e ) {
            // ignore
        }

        putUnits();
    }

    /**
     * Fills the factors from each unit to pixels for the current logical inch.
     */
    private static void putUnits() {
        // Factors from each unit to pixels; at 96 dpi, 12pt is 16px.
        UNITS.put( "pt", new Float( logicalInch / 72f ) );
        UNITS.put( "px", new Float( 1f ) );
        UNITS.put( "mm", new Float( logicalInch / 25.4f ) );
        UNITS.put( "cm", new Float( logicalInch / 2.54 ) );
        UNITS.put( "pc", new Float( logicalInch / 6f ) );
        UNITS.put( "in", new Float( logicalInch ) );
    }

    /**
     * Sets the resolution used as logical inch for the conversion of units to pixels, instead of the screen
     * resolution.
     * @param dpi the pixels per inch, for example 96
     */
    public static void setSystemDPI( float dpi ) {
        logicalInch = dpi;
        putUnits();
    }

    private float value;
    private int type;
    private boolean isAsterisk;

    /**
     * Unit is AUTO, value not defined.
     */
    public final static int AUTO = -1;
    /**
     * ABSOLUTE Unit.
     */
    public final static int ABSOLUTE = 0;
    /**
     * REALTIVE Unit.
     */
    public final static int REALTIVE = 1;

    /**
     * EM Unit, Value dependent of font size.
     */
    public final static int EM = 2;

    /**
     * EX Unit, Value dependent of font size.
     */
    public final static int EX = 3;

    /**
     * @param string the CSS length to parse
     */
    public LengthUnit(String string) {
        LengthUnit unit = (LengthUnit)parseCssValue( string, false );
        if( unit != null ) {
            setString( string );
            type = unit.type;
            value = unit.value;
            isAsterisk = unit.isAsterisk;
        }
    }

    /**
     * @param i the absolute value
     */
    public LengthUnit(int i) {
        this( Integer.toString( i ), i, ABSOLUTE );
    }

    LengthUnit() {
    }

    LengthUnit(String string, float value, int type) {
        setString( string );
        this.value = value;
        this.type = type;
    }

    /**
     * Conversion of pixels to points based on the logical inch.
     * @param px the size in pixel
     * @return the size in points
     */
    public static float getPTforPX( float px ) {
        // The result is rounded to a whole number, e.g. 13px at 96 dpi gives 9.75, which becomes
        // 10.
        return Math.round( px * 72f / logicalInch );
    }

    /**
     * Conversion of points to pixel based on the logical inch.
     * @param pt the size in points
     * @return the size in pixel
     */
    public static float getPXforPT( float pt ) {
        return Math.round( pt * logicalInch / 72f );
    }

    /**
     * @return the value
     */
    public float getValue() {
        return value;
    }

    /**
     * Returns if the value is absolute.
     * @return if absolute
     */
    public boolean isAbsolute() {
        return type == ABSOLUTE;
    }

    /**
     * Returns if the value is AUTO.
     * @return if it is a AUTO value.
     */
    public boolean isAuto() {
        return type == AUTO;
    }

    @Override
    protected AttributeValue parseCssValue( String text, boolean noLengthUnit ) {
        if( "inherit".equalsIgnoreCase( text ) ) {
            return INHERIT;
        }
        LengthUnit unit = new LengthUnit();
        unit.setString( text );
        if( "auto".equalsIgnoreCase( text ) ) {
            unit.type = AUTO;
            return unit;
        }
        // A plain "0" keeps the defaults: ABSOLUTE with value 0.
        if( "0".equals( text ) ) {
            return unit;
        }
        if( "*".equals( text ) ) {
            unit.isAsterisk = true;
            unit.type = REALTIVE;
            unit.value = 1;
            return unit;
        }

        int i = text.length();
        if( text.endsWith( "%" ) ) {
            try {
                // A percentage is stored as a fraction, e.g. "50%" becomes 0.5 with type REALTIVE.
                unit.value = Float.parseFloat( text.substring( 0, i - 1 ) ) / 100f;
                unit.type = REALTIVE;
                return unit;
            } catch( Throwable th ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( th );
                }
                /* ignore error */
            }
        }
        // Every unit suffix is two letters, so shorter text can only be a unitless integer.
        if( text.length() < 3 ) {
            try {
                unit.value = Integer.parseInt( text );
                return unit;
            } catch( NumberFormatException pe ) {
                return null;
            }
        }
        String com = text.substring( i - 2, i ).toLowerCase();
        String startValue = text.substring( 0, i - 2 );
        if( startValue.length() > 0 && startValue.indexOf( ',' ) >= 0 ) {
            // A comma is accepted as the decimal separator, e.g. "1,5em".
            startValue = startValue.replace( ',', '.' );
        }
        Float r = UNITS.get( com );
        try {
            if( r != null ) {
                // Units from the table become ABSOLUTE pixels, the default type.
                unit.value = Float.parseFloat( startValue ) * r.floatValue();
                return unit;
            }
            if( com.equals( "em" ) ) {
                unit.value = Float.parseFloat( startValue );
                unit.type = EM;
                return unit;
            }
            if( com.equals( "ex" ) ) {
                // ex is stored as half an em and typed EM, so calculateValue never reaches its EX
                // branch for parsed values.
                unit.value = Float.parseFloat( startValue ) * 0.5f;
                unit.type = EM;
                return unit;
            }
        } catch( Throwable th ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( th );
            }
            /* ignore error */
        }
        try {
            // The last fallback accepts a unitless integer as pixels, e.g. "10".
            unit.value = Integer.parseInt( text );
            unit.type = ABSOLUTE;
            return unit;
        } catch( NumberFormatException pe ) {
            return null;
        }
    }

    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument doc, String text ) {
        try {
            LengthUnit value = new LengthUnit();
            value.setString( text );
            if( "*".equals( text ) ) {
                value.isAsterisk = true;
                value.type = REALTIVE;
                value.value = 1;
                return value;
            }
            int i = text.length();
            try {
                if( text.endsWith( "%" ) ) {
                    value.value = Float.parseFloat( text.substring( 0, i - 1 ) ) / 100f;
                    value.type = REALTIVE;
                    return value;
                }
                // HTML also accepts a leading percent sign, e.g. "%20" gives 0.2.
                if( text.startsWith( "%" ) ) {
                    value.value = Float.parseFloat( text.substring( 1 ) ) / 100f;
                    value.type = REALTIVE;
                    return value;
                }
                value.value = Integer.parseInt( text );
                value.type = ABSOLUTE;
                return value;
            } catch( NumberFormatException pe ) {
                // not a valid HTML length
            }
        } catch( Throwable th ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( th );
            }
            /* ignore error */
        }
        return null;
    }

    /**
     * Returns the type of the unit.
     * 
     * @return integer value of the unit
     */
    public int getType() {
        return type;
    }

    /**
     * @return the isAsterisk
     */
    public boolean isAsterisk() {
        return isAsterisk;
    }

    /**
     * Calculates the value of the unit based on the type.
     * 
     * @param t
     *            the base to calculate in case of percentage
     * @param view the view that supplies the font size for EM and EX units
     * @return the calculated value of this unit
     */
    public float calculateValue( float t, View view ) {
        switch( type ) {
            case ABSOLUTE:
                return value;
            case REALTIVE:
                return value * t;
            case EM:
                float size = 16;
                if( view != null ) {
                    // EM and EX need a BoxView; any other non-null view fails the cast.
                    size = ( (BoxView)view ).getFontSize();
                }
                return value * size;
            case EX:
                size = 16;
                if( view != null ) {
                    size = ( (BoxView)view ).getFontSize();
                }
                // EX is 0.6 of the font size here, while the parser maps ex to 0.5em.
                return value * size * 0.6f;

        }
        return 0;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof LengthUnit ) {
            LengthUnit unit = (LengthUnit)obj;
            if( unit.type != type ) {
                return false;
            }
            if( unit.value != value ) {
                return false;
            }
            if( unit.isAsterisk != isAsterisk ) {
                return false;
            }
            return true;
        }
        return false;
    }
}
