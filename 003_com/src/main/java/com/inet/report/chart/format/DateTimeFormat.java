package com.inet.report.chart.format;

import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.ChartUtils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Formatter for date values, built from a date and a time pattern constant.
 */
public class DateTimeFormat extends DateFormat implements ChartFormat
{

    /** The full pattern constant. */
    public static final String PATTERN_CONSTANT_FULL = "DateTimeFormat.PATTERN_FULL";
    /** The long pattern constant. */
    public static final String PATTERN_CONSTANT_LONG = "DateTimeFormat.PATTERN_LONG";
    /** The medium pattern constant. */
    public static final String PATTERN_CONSTANT_MEDIUM = "DateTimeFormat.PATTERN_MEDIUM";
    /** The short pattern constant. */
    public static final String PATTERN_CONSTANT_SHORT = "DateTimeFormat.PATTERN_SHORT";

    /** The pattern constant for the date format "d. MMMM yyyy". */
    public static final String PATTERN_CONSTANT_DATE_D_MMMM_YYYY = "d. MMMM yyyy";
    /** The pattern constant for the date format "yyyy". */
    public static final String PATTERN_CONSTANT_DATE_YYYY = "yyyy";
    /** The pattern constant for the date format "MMMM yyyy". */
    public static final String PATTERN_CONSTANT_DATE_MMMM_YYYY = "MMMM yyyy";
    /** The pattern constant for the date format "MMM yy". */
    public static final String PATTERN_CONSTANT_DATE_MMM_YY = "MMM yy";
    /** The pattern constant for the date format "MMMM". */
    public static final String PATTERN_CONSTANT_DATE_MMMM = "MMMM";
    /** The pattern constant for the date format "EEEE". */
    public static final String PATTERN_CONSTANT_DATE_EEEE = "EEEE";
    /** The pattern constant for the time format "mm". */
    public static final String PATTERN_CONSTANT_TIME_MM = "mm";
    /** The pattern constant for the time format "ss". */
    public static final String PATTERN_CONSTANT_TIME_SS = "ss";

    /**
     * Replaced, never mutated, by the setters below. The clone copies it so two formats do not
     * share one instance.
     */
    private FormatingProperties formatingProperties = new FormatingProperties();
    /**
     * Lazily built from getPattern(). Every setter that changes pattern input resets it to null so
     * the next format() rebuilds it.
     */
    private SimpleDateFormat simpleFormat;
    /**
     * With both constants SHORT by default, output is the locale's short date pattern, a space,
     * then its short time pattern.
     */
    private String datePatternConstant = PATTERN_CONSTANT_SHORT;
    private String timePatternConstant = PATTERN_CONSTANT_SHORT;

    /**
     * Creates a new DateTimeFormat.
     */
    public DateTimeFormat()
    {
    }

    /**
     * Returns the date pattern constant.
     * 
     * @return A string, may be <code>null</code>.
     * @see #setDatePatternConstant(String)
     */
    public String getDatePatternConstant()
    {
        return this.datePatternConstant;
    }

    /**
     * Sets the pattern constant for a date component of the date format.
     * 
     * @param datePatternConstant The pattern for the date component.
     * @see #getDatePatternConstant()
     */
    public void setDatePatternConstant( String datePatternConstant )
    {
        this.datePatternConstant = datePatternConstant;
        this.simpleFormat = null;
    }

    /**
     * Returns the time pattern constant.
     * 
     * @return A string, may be <code>null</code>.
     * @see #setTimePatternConstant(String)
     */
    public String getTimePatternConstant()
    {
        return this.timePatternConstant;
    }

    /**
     * Sets the pattern constant for a time component of the date format.
     * 
     * @param timePatternConstant The pattern for the time component.
     * @see #getTimePatternConstant()
     */
    public void setTimePatternConstant( String timePatternConstant )
    {
        this.timePatternConstant = timePatternConstant;
        this.simpleFormat = null;
    }

    /**
     * Sets the locale.
     * 
     * @param locale The locale.
     * @see FormatingProperties
     */
    public void setLocale( Locale locale )
    {
        if( locale == null )
        {
            throw ChartUtils.checkNotNull( "locale" );
        }
        // Keeps the current time zone and replaces only the locale.
        setFormatingProperties( new FormatingProperties( this.formatingProperties.getTimeZone(), locale ) );
    }

    /**
     * Sets the formatting properties.
     * 
     * @param props the properties.
     * @see FormatingProperties
     */
    public void setFormatingProperties( FormatingProperties props )
    {
        if( props == null )
        {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        this.formatingProperties = props;
        this.simpleFormat = null;
    }

    @Override
    public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPos )
    {
        if( this.simpleFormat == null )
        {
            this.simpleFormat = new SimpleDateFormat( getPattern(), this.formatingProperties.getLocale() );
            if( this.formatingProperties.getTimeZone() != null )
            {
                this.simpleFormat.setTimeZone( this.formatingProperties.getTimeZone() );
            }
        }
        return this.simpleFormat.format( date, toAppendTo, fieldPos );
    }

    /**
     * A known constant expands to the locale's DateFormat pattern. Any other non-null string is
     * used verbatim as a SimpleDateFormat pattern, and null omits that part. Example: date "yyyy"
     * with time PATTERN_SHORT gives "yyyy", a space, then the locale's short time pattern. Both
     * null gives an empty pattern.
     */
    private String getPattern()
    {
        StringBuffer pattern = new StringBuffer();

        int dateStyle = toDateStyle( this.datePatternConstant );
        int timeStyle = toDateStyle( this.timePatternConstant );
        if( dateStyle != -1 )
        {
            pattern.append( ( (SimpleDateFormat)DateFormat.getDateInstance( dateStyle, this.formatingProperties.getLocale() ) ).toPattern() );
            // timeStyle != -1 already implies a non-null time constant, so the space is added
            // exactly when a time part follows.
            if( timeStyle != -1 || this.timePatternConstant != null )
            {
                pattern.append( ' ' );
            }
        }
        else if( this.datePatternConstant != null )
        {
            pattern.append( this.datePatternConstant );
            if( timeStyle != -1 || this.timePatternConstant != null )
            {
                pattern.append( ' ' );
            }
        }
        if( timeStyle != -1 )
        {
            pattern.append( ( (SimpleDateFormat)DateFormat.getTimeInstance( timeStyle, this.formatingProperties.getLocale() ) ).toPattern() );
        }
        else if( this.timePatternConstant != null )
        {
            pattern.append( this.timePatternConstant );
        }
        return pattern.toString();
    }

    /**
     * -1 marks "not a style constant". DateFormat.FULL through SHORT are 0 to 3, so it cannot
     * collide with a real style.
     */
    private static int toDateStyle( String patternConstant )
    {
        if( patternConstant == null )
        {
            return -1;
        }
        else if( patternConstant.equals( PATTERN_CONSTANT_FULL ) )
        {
            return DateFormat.FULL;
        }
        else if( patternConstant.equals( PATTERN_CONSTANT_LONG ) )
        {
            return DateFormat.LONG;
        }
        else if( patternConstant.equals( PATTERN_CONSTANT_MEDIUM ) )
        {
            return DateFormat.MEDIUM;
        }
        else if( patternConstant.equals( PATTERN_CONSTANT_SHORT ) )
        {
            return DateFormat.SHORT;
        }
        return -1;
    }

    /**
     * @see java.text.DateFormat#parse(String, ParsePosition)
     */
    @Override
    public Date parse( String source, ParsePosition pos )
    {
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * Save current properties of the Element from "Format"
     * 
     * @param propertiesToSave Properties buffer
     * @param indent indentation
     */
    @Override
    public void saveProperties( StringBuffer propertiesToSave, int indent )
    {
        // The type attribute comes from getName(), so subclasses that override it are written
        // under their own type.
        ChartPropertyIo.writeOpenTag( propertiesToSave, indent, "Format", "type", this.getName() );

        // A null constant is omitted. readProperties turns an absent element back into null, so
        // null round-trips.
        if( getDatePatternConstant() != null )
        {
            ChartPropertyIo.writeElement( propertiesToSave, indent + 1, "DatePatternConstant", getDatePatternConstant() );
        }

        if( getTimePatternConstant() != null )
        {
            ChartPropertyIo.writeElement( propertiesToSave, indent + 1, "TimePatternConstant", getTimePatternConstant() );
        }

        ChartPropertyIo.writeCloseTag( propertiesToSave, indent, "Format", null, true );
    }

    /**
     * Read properties from element and save it in our save structure to save in xml file
     * 
     * @param props xml properties element
     */
    @Override
    public void readProperties( Element props )
    {
        String value;
        // Both start as null, so a missing or empty element clears that part rather than keeping
        // the current value or the SHORT default. A Format holding only DatePatternConstant
        // therefore formats the date part alone.
        String datePatternConstantLocal = null;
        String timePatternConstantLocal = null;

        NodeList vals = props.getChildNodes();

        for( int f = 0; f < vals.getLength(); f++ )
        {
            if( vals.item( f ) instanceof Element )
            {
                Element child = (Element)vals.item( f );
                String name = child.getNodeName();
                if( name.equals( "DatePatternConstant" ) )
                {
                    value = child.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        datePatternConstantLocal = value;
                    }

                }
                else if( name.equals( "TimePatternConstant" ) )
                {
                    value = child.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        timePatternConstantLocal = value;
                    }
                }
            }
        }

        // Assigned through the setters so the cached SimpleDateFormat is discarded.
        setDatePatternConstant( datePatternConstantLocal );
        setTimePatternConstant( timePatternConstantLocal );
    }

    /**
     * Written as the "type" attribute of the Format element. Subclasses override this to be saved
     * under their own type.
     */
    protected String getName()
    {
        return "DateTimeFormat";
    }

    /**
     * The clone method provides a way to create a new object that is initialized to the current state of the object on
     * which it was called.
     * 
     * @return a copy of this object
     */
    @Override
    public DateTimeFormat clone()
    {
        // The cached SimpleDateFormat is not copied, so the clone builds its own on first use.
        DateTimeFormat clone = new DateTimeFormat();
        clone.datePatternConstant = datePatternConstant;
        clone.timePatternConstant = timePatternConstant;
        clone.formatingProperties = (FormatingProperties)formatingProperties.clone();
        return clone;
    }


}
