/*
 * Stores one prompt value with its description under a numeric type code, and converts it between
 * the forms the viewer needs. parseValue turns user text into the stored object using the shared
 * number, date, time and date-time formats. getValueString formats it back for display,
 * getStringRepresentation writes literal text such as Time(...) or quoted strings, and
 * getSQLTypedValue gives the SQL form. The codes used throughout are 6 and 7 for numbers held as
 * Double, 8 for Boolean, 9 and 15 for date and date-time held as Calendar, 10 for Time, 11 for
 * String and 14 for binary.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

/**
 * A PromptValue thats hold the data as well as the type information as well as the transportable representation of the object.
 */
class TypedPromptValue extends PromptValue
{
    /**
     * Null means no value; the type-specific casts below expect the class listed for each type
     * code.
     */
    private Object value;

    /**
     * @param type the type of this prompt value
     */
    public TypedPromptValue( int type )
    {
        super( type );
    }

    /**
     * Construct a prompt value.
     *
     * @param value the data to hold
     * @param description optional description for better understanding of this object
     * @param type the type of the data
     */
    public TypedPromptValue( Object value, String description, int type )
    {
        super( description, type );
        this.value = value;
    }

    /**
     * @param type the type of the string value
     * @param string the string value
     * @throws Exception parsing error
     */
    TypedPromptValue( int type, String string ) throws Exception
    {
        // The description is set to empty and the string is parsed at once, so a bad string makes
        // construction fail.
        super( "", type );
        parseValue( string );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * Set the value to a non default object.
     *
     * @param value the new value
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * get default value
     */
    @Override
    void initialize()
    {
        // Defaults are zero for numbers, false for booleans, the current moment for dates and
        // date-times, and an empty string for strings.
        Calendar cal = Calendar.getInstance();
        // Note: unresolved types remain null
        switch( getType() )
        {
            case 6: // number
            case 7: // currency
                value = new Double( 0 );
                break;
            case 8: // boolean
                value = Boolean.FALSE;
                break;
            case 9: // date
            case 15: // date time
                value = cal;
                break;
            case 10: // time
                // Time defaults keep the current clock time but move the date to the epoch day
                // with milliseconds cleared, so only the time of day is held.
                cal.set( Calendar.YEAR, 1970 );
                cal.set( Calendar.MONTH, 0 );
                cal.set( Calendar.DATE, 1 );
                cal.set( Calendar.MILLISECOND, 0 );
                value = new Time( cal.getTime().getTime() );
                break;
            case 11: // string
                value = "";
                break;
        }
    }

    /**
     * @param string string value to parse
     * @throws Exception conversion fails
     */
    void parseValue( String string ) throws Exception
    {
        // For every type but string, null or empty text means no value; a string prompt keeps the
        // text as is, even when empty.
        if( getType() != 11 )
        {
            if( string == null || string.length() == 0 )
            {
                value = null;
                return;
            }
        }
        // type holds the localized name of the expected type, set before parsing so the error
        // message can name it; any parse or cast failure becomes a ViewerException with that name.
        String type = "";
        try
        {
            switch( getType() )
            {
                case 6:
                case 7:
                    type = MessageLookup.getMessage("prompt.type_number");
                    Number num = NUMBERFORMAT.parse( string );
                    // The parsed Number is widened to Double, the class getStringRepresentation
                    // casts to.
                    value = new Double( num.doubleValue() );
                    break;
                case 8:
                    type = MessageLookup.getMessage("prompt.type_boolean");
                    value = Boolean.valueOf( string );
                    break;
                case 9:
                    {
                        type = MessageLookup.getMessage("prompt.type_date");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(
                            (java.util.Date)DATEFORMAT.parseObject( string ) );
                        setValue( cal );
                        break;
                    }
                case 10:
                    {
                        type = MessageLookup.getMessage("prompt.type_time");
                        java.util.Date date = (java.util.Date)TIMEFORMAT.parseObject( string );
                        setValue( new Time( date.getTime() ) );
                        break;
                    }
                case 15:
                    {
                        type = MessageLookup.getMessage("prompt.type_datetime");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(
                            (java.util.Date)DATETIMEFORMAT.parseObject( string ) );
                        setValue( cal );
                        break;
                    }
                case 11:
                    type = MessageLookup.getMessage("prompt.type_string");
                    value = string;
                    break;
                case 14:
                    // Binary values are not parsed; the stored value is left unchanged, as it is
                    // for any type not listed.
                    type = MessageLookup.getMessage("prompt.type_binary");
                    break;
            }
        }
        catch( Exception e )
        {
            throw new ViewerException(
                MessageLookup.getMessage("prompt.invalid_value") + ". " + MessageLookup.formatMessage("prompt.expected_type", type), e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueString()
    {
        if( getValue() == null )
        {
            return "";
        }

        // The type is reduced modulo 128 here, so code 134 is formatted as a number (6);
        // getStringRepresentation and getSQLTypedValue switch on the raw code.
        switch( getType() % 128 )
        {
            case 6:
            case 7:
                return NUMBERFORMAT.format( getValue() );
            case 8:
                // Booleans show localized true and false texts; a non-Boolean value falls through
                // to toString.
                if( value instanceof Boolean )
                {
                    if( ((Boolean)value).booleanValue() )
                    {
                        return MessageLookup.getMessage("prompt.true");
                    }
                    else
                    {
                        return MessageLookup.getMessage("prompt.false");
                    }
                }
                break;
            case 9:
                return DATEFORMAT.format( ((Calendar)getValue()).getTime() );
            case 10:
                return TIMEFORMAT.format( getValue() );
            case 15:
                {
                    // tmpDateformat is the same shared DATETIMEFORMAT object, so the output format
                    // chosen below stays set on that shared instance after this call.
                    Format tmpDateformat = DATETIMEFORMAT;
                    if( ((Calendar)getValue()).get( Calendar.SECOND ) == 0 )
                    {
                        // No seconds for "09.07.07 17:23" but for "10:20.52"
                        DATETIMEFORMAT.setOutputFormat( PromptValue.DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS );
                    }
                    else
                    {
                        DATETIMEFORMAT.setOutputFormat( PromptValue.DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS );
                    }
                    return tmpDateformat.format( ((Calendar)getValue()).getTime() );
                }
        }
        return value.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStringRepresentation()
    {
        if( getValue() == null )
        {
            // A null value is written as '' for strings and as empty text for any other type.
            if( getType() == 11 ) /* Empty is only a valid value at string parameters */
            {
                return "''";
            }
            return "";
        }
        String result = "";

        switch( getType() )
        {
            case 8:
                result = ((Boolean)getValue()).toString();
                break;
            case 6:
            case 7:
                Double numValue = (Double)getValue();
                // Infinite numbers are written as the quoted markers '<' and '>'; finite ones use
                // Double.toString, so 2.5 gives 2.5.
                if( numValue.doubleValue() == Double.POSITIVE_INFINITY )
                {
                    result = "'<'";
                }
                else if( numValue.doubleValue() == Double.NEGATIVE_INFINITY )
                {
                    result = "'>'";
                }
                else
                {
                    result = numValue.toString();
                }
                break;
            case 9:
                Date dateValue = ((Calendar)getValue()).getTime();
                // The Date getters give years since 1900 and zero-based months, hence the +1900
                // and +1.
                int year = dateValue.getYear() + 1900;
                int month = dateValue.getMonth() + 1;
                int date = dateValue.getDate();
                result = "Date(" + year + "," + month + "," + date + ")";
                break;
            case 15:
                Date dateValueTS = ((Calendar)getValue()).getTime();
                int yearTS = dateValueTS.getYear() + 1900;
                int monthTS = dateValueTS.getMonth() + 1;
                int dateTS = dateValueTS.getDate();
                int hour = dateValueTS.getHours();
                int minute = dateValueTS.getMinutes();
                int sec = dateValueTS.getSeconds();
                // Components come from the Date in the default time zone and are not zero-padded,
                // so nine hours five minutes appears as 9,5 in the text.
                result = "DateTime(" + yearTS + "," + monthTS + "," + dateTS + "," + hour + "," + minute + "," + sec
                    + ")";
                break;
            case 10:
                Time value = (Time)getValue();
                int hours = value.getHours();
                int minutes = value.getMinutes();
                int seconds = value.getSeconds();
                result = "Time(" + hours + "," + minutes + "," + seconds + ")";
                break;
            case 11:
                String str = getValueString();
                // Single quotes are doubled and the text is wrapped in quotes, so it's becomes
                // 'it''s'.
                String newString = str.replaceAll( "'", "''" );
                result = "'" + newString + "'";
                break;
            case 14:
                // Binary values return String.valueOf of the value instead of going through
                // result.
                return String.valueOf( this.value );
        }
        // Any type code not listed yields empty text.
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getSQLTypedValue()
    {
        if( value == null )
        {
            return value;
        }
        switch( getType() )
        {
            case 9:
                // Dates become a java.util.Date and date-times a java.sql.Timestamp of the same
                // instant; other types return the stored object.
                return ((Calendar)value).getTime();
            case 15:
                return new Timestamp( ((Calendar)value).getTime().getTime() );
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object otherValue )
    {
        if( !( otherValue instanceof TypedPromptValue ) ) return false;
        TypedPromptValue other = (TypedPromptValue)otherValue;

        boolean equalValues = false, equalTextValues = false;
        // Values and descriptions are compared null-safely; the type code is not part of equality.
        equalValues =  other.value == null ? value == null : other.value.equals( value );
        String otherText = other.getDescription();
        equalTextValues = otherText == null ? getDescription() == null : otherText.equals( getDescription() );

        return equalValues && equalTextValues;
    }
}
