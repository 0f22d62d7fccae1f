/*
 * Holds one prompt value whose Java type depends on the type code: Calendar for 9 and 15,
 * java.sql.Time for 10, Double for 6 and 7, Boolean for 8 and String for 11. parseValue turns
 * entered text into that object using the shared static formats of PromptValue. getValueString
 * turns it back into display text, getStringRepresentation builds a formula literal, and
 * getSQLTypedValue converts calendars for SQL. Only the int-only constructor fills a default
 * through initValue, which the super constructor calls.
 */
package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

/**
 * This class is used to parse and format prompt values. It stores a object and has some convenience method to get the correct
 * formatted string according to the objects type.
 */
@JsonData
@PublicApi
class SinglePromptValue extends PromptValue {

    private static final long serialVersionUID = 514213561173096L;

    /**
     * Has no initializer on purpose: field initializers run after super() returns, so one here
     * would overwrite the default that initValue stores during the PromptValue(int) constructor.
     */
    private Object            value;

    /**
     * PromptValue(int) calls initValue, so value starts with the default for this type.
     */
    public SinglePromptValue(int type ) {
        super(type);
    }
    
    /**
     * Defines a new PromptValue
     * 
     * @param value value
     * @param desc value description
     * @param type PromptValue type numberic or date
     */
    public SinglePromptValue( Object value, String desc, int type ) {
        // This super constructor does not call initValue, so value is exactly what the caller
        // passes, possibly null.
        super(desc,type);
        this.value = value;
    }

    /**
     * Defines a new PromptValue
     * 
     * @param type PromptValue type numberic or date
     * @param obj value object, which should be parsed
     * @exception java.lang.Exception exception while parsing the value
     */
    SinglePromptValue( int type, String obj ) throws Exception {
        // A failed parse throws a ViewerException from parseValue, so no object is created.
        super("",type); 
        parseValue( obj );
    }

    /**
     * Returns the current value
     * 
     * @return value - Object
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets the prompt value
     * @param object default value
     */
    public void setValue( Object object ) {
        value = object;
    }
    
    /**
     * Initialize the prompt value
     */
    void initValue() {
        // The calendar holds the current time, so types 9 and 15 default to now. Types without a
        // case here, such as 14, keep value null.
        Calendar cal = Calendar.getInstance();
        switch( getType() ) {
            case 8:
                value = Boolean.FALSE;
                break;
            case 9:
                value = cal;
                break;
            case 10:
                // A time default keeps today's hours, minutes and seconds but moves the date to 1
                // January 1970 with milliseconds cleared.
                cal.set( Calendar.YEAR, 1970 );
                cal.set( Calendar.MONTH, Calendar.JANUARY );
                cal.set( Calendar.DATE, 1 );
                cal.set( Calendar.MILLISECOND, 0 );
                value = new Time( cal.getTime().getTime() );
                break;
            case 15:
                value = cal;
                break;
            case 6:
            case 7:
                value = new Double( 0.0 );
                break;
            case 11:
                value = ""; //$NON-NLS-1$
                break;
        }
    }

    /**
     * Parse the field text
     * 
     * @param obj field text string
     * @exception Exception parse exception
     */
    void parseValue( String obj ) throws Exception {
        // For every type but 11, empty or null text clears the value instead of failing.
        if( getType() != 11 && (obj == null || obj.length() == 0) ) {
            value = null;
            return;
        }
        // The localized type name is set before parsing in each case, so a failure can name the
        // expected type.
        String expected = ""; //$NON-NLS-1$
        try {
            switch( getType() ) {
                // Type 14 only records the expected name and leaves value unchanged.
                case 14:
                    expected = com.inet.viewer.i18n.Messages.getMsg( "prompt.type_binary" );
                    break;
                case 8:
                    expected = com.inet.viewer.i18n.Messages.getMsg( "prompt.type_boolean" );
                    value = Boolean.valueOf( obj );
                    break;
                case 9:
                {
                    expected = com.inet.viewer.i18n.Messages.getMsg( "prompt.type_date" );

                    Calendar cal = Calendar.getInstance();
                    // The cast assumes parseObject yields a java.util.Date. Any other result
                    // throws ClassCastException, which the catch below wraps.
                    cal.setTime( (java.util.Date)DATEFORMAT.parseObject( obj ) );
                    setValue( cal );
                }
                    break;
                case 15:
                {
                    expected = com.inet.viewer.i18n.Messages.getMsg( "prompt.type_datetime" );

                    Calendar cal = Calendar.getInstance();
                    cal.setTime( (java.util.Date)DATETIMEFORMAT.parseObject( obj ) );
                    setValue( cal );
                }
                    break;
                case 10:
                {
                    expected = com.inet.viewer.i18n.Messages.getMsg( "prompt.type_time" );
                    java.util.Date d = (java.util.Date)TIMEFORMAT.parseObject( obj );
                    setValue( new Time( d.getTime() ) );
                }
                    break;
                case 11:
                    expected = com.inet.viewer.i18n.Messages.getMsg( "prompt.type_string" );
                    value = obj;
                    break;
                case 6:
                case 7:
                    expected = com.inet.viewer.i18n.Messages.getMsg( "prompt.type_number" );
                    // NumberFormat.parse(String) reads from the start and may ignore trailing
                    // text, so "12abc" is stored as 12.0. A Long result is widened to Double as
                    // well.
                    value = new Double( NUMBERFORMAT.parse( obj ).doubleValue() );
                    break;
            }
        } catch( Exception e ) {
            // Every parse or cast failure becomes a ViewerException that names the expected type
            // and keeps the cause.
            throw new ViewerException( com.inet.viewer.i18n.Messages.getMsg( "prompt.invalid_value" ) + ". " + com.inet.viewer.i18n.Messages.getFormattedMsg( "prompt.expected_type", expected ), e );
        }
    }

    /**
     * Returns the value as string according to the type of the class
     * 
     * @return string representation of value
     */
    public String getValueString() {
        if( getValue() == null ) {
            return ""; //$NON-NLS-1$
        }
        // Taking the type modulo 128 drops higher bits, so type 137 is shown as a date (137 % 128
        // = 9). The other switches in this class use the raw type.
        switch( getType() % 128 ) {
            case 8:
                // A non-Boolean value in a boolean prompt is shown as false.
                if( value instanceof Boolean ) {
                    if( ((Boolean)value).booleanValue() ) {
                        return com.inet.viewer.i18n.Messages.getMsg( "prompt.true" );
                    } else {
                        return com.inet.viewer.i18n.Messages.getMsg( "prompt.false" );
                    }
                } else {
                    return com.inet.viewer.i18n.Messages.getMsg( "prompt.false" );
                }
            case 9:
                return DATEFORMAT.format( ((Calendar)getValue()).getTime() );
            case 15:
                Format inputFormat = PromptValue.DATETIMEFORMAT;
                int seconds = ((Calendar)getValue()).get(Calendar.SECOND);
                // setFormatter is called on the shared static DATETIMEFORMAT, so the choice made
                // here also affects every later use of that instance. For example, a time with 0
                // seconds selects the pattern without seconds.
                if(seconds == 0) {
                    ((FallbackDateFormat)PromptValue.DATETIMEFORMAT).setFormatter(PromptValue.DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS);
                } else {
                    ((FallbackDateFormat)PromptValue.DATETIMEFORMAT).setFormatter(PromptValue.DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS);
                }

                return inputFormat.format( ((Calendar)getValue()).getTime() );
            case 10:
                // A Time is a java.util.Date, so it is formatted directly without a calendar
                // conversion.
                return TIMEFORMAT.format( getValue() );
            case 6:
            case 7:
                return NUMBERFORMAT.format( getValue() );
            default:
                return value.toString();
        }
    }

    /**
     * Returns the value as string to be used as a prompt value for Crystal Reports.
     * 
     * @return A String representing the value, to be used in the prompting dialog.
     */
    public String getStringRepresentation() {
        if( getValue() == null ) {
            // A null string value becomes an empty quoted literal, and any other null becomes
            // empty text.
            return getType() == 11 ? "''" : ""; //$NON-NLS-1$ //$NON-NLS-2$
        }
        String str = ""; //$NON-NLS-1$
        switch( getType() ) {
            case 14:
                return String.valueOf( value );
            case 8:
                str = ((Boolean)getValue()).toString();
                break;
            case 9:
                Date d = ((Calendar)getValue()).getTime();
                // The Date getters count years from 1900 and months from 0, so 1900 and 1 are
                // added to get the calendar year and a 1-based month.
                str = "Date(" + (d.getYear() + 1900) + "," + (d.getMonth() + 1) + "," + d.getDate() + ")"; //$NON-NLS-1$
                break;
            case 15:
                d = ((Calendar)getValue()).getTime();
                str = "DateTime(" + (d.getYear() + 1900) + "," + (d.getMonth() + 1) + "," + d.getDate() //$NON-NLS-1$
                        + "," + d.getHours() + "," + d.getMinutes() + "," + d.getSeconds() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case 10:
                Time t = (Time)getValue();
                str = "Time(" + t.getHours() + "," + t.getMinutes() + "," + t.getSeconds() + ")"; //$NON-NLS-1$
                break;
            case 11:
                str = getValueString();
                // Single quotes are doubled before quoting, so a'b becomes 'a''b'.
                str = str.replaceAll( "'", "''" ); //$NON-NLS-1$ //$NON-NLS-2$
                str = "'" + str + "'"; //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case 6:
            case 7:
                // The cast assumes a Double, which initValue and parseValue both store. Positive
                // infinity becomes '<' and negative infinity becomes '>'.
                Double num = (Double)getValue();
                if( num.doubleValue() == Double.POSITIVE_INFINITY ) {
                    str = "'<'"; //$NON-NLS-1$
                } else if( num.doubleValue() == Double.NEGATIVE_INFINITY ) {
                    str = "'>'"; //$NON-NLS-1$
                } else {
                    // Double.toString does not depend on the locale, unlike getValueString: 1.5
                    // gives "1.5" and 10000000.0 gives "1.0E7".
                    str = num.toString();
                }
                break;
        }
        return str;
    }

    @Override
    public Object getSQLTypedValue() {
        if (this.value == null) {
            return this.value;
        }
        switch ( getType() ) {
        case 9:
            // A date becomes a java.util.Date and a datetime becomes a Timestamp with the same
            // milliseconds. All other types are returned unchanged.
            return ((Calendar)this.value).getTime();
        case 15:
            return new Timestamp(((Calendar)this.value).getTime().getTime());
        }
        return this.value;
    }
    
    @Override
    public boolean equals( Object obj ) {
        // Only the value and the description are compared. The type and the onlyDescription flag
        // are not.
        if( !(obj instanceof SinglePromptValue) )
            return false;
        SinglePromptValue ob = (SinglePromptValue)obj;
        // The comparison is null-safe, so two null values count as equal.
        boolean equalsValue = ob.value == null ? value == null : ob.value.equals( value );
        String otherDescription = ob.getDescription();
        String thisDescription = getDescription();
        boolean equalsDescription = otherDescription == null ? thisDescription == null : otherDescription.equals( thisDescription );
        return equalsValue && equalsDescription;
    }
}
