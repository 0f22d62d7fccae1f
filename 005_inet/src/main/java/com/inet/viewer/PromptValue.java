package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.Messages;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * This abstract class defines the values of a prompt field.
 * 
 */

@JsonData
@PublicApi
public abstract class PromptValue implements Serializable {

    /**
     * Fixed serial id, so serialized prompt values stay compatible while the field layout is
     * unchanged.
     */
    private static final long         serialVersionUID        = 1414213562373095L;

    private String                    description             = "";

    private int                       type;

    private boolean                   onlyDescription;

    /**
     * NUMBERFORMAT is used for all numberic data
     */
    public static NumberFormat        NUMBERFORMAT            = NumberFormat.getInstance();

    /**
     * DATEFORMAT is used for single dates
     */
    public static final Format        DATEFORMAT;

    /**
     * DATETIME_FOUR_DIGIT_YEAR is forced to have YYYY format for years.
     */
    public static final Format        DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS;

    public static final Format        DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS;

    /**
     * DATETIMEFORMAT is used for single datetimes
     */
    public static final Format        DATETIMEFORMAT;

    /**
     * TIMEFORMAT is used for single times
     */
    public static final Format        TIMEFORMAT;

    static {
        // Tried for parsing in the order given: short, short with a four-digit year, then medium.
        // fourDigitYear changes the instance it is given, so each call gets a fresh DateFormat.
        DATEFORMAT = new FallbackDateFormat(new Format[]{DateFormat.getDateInstance(DateFormat.SHORT),
                fourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)), DateFormat.getDateInstance(DateFormat.MEDIUM)},
                fourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)));
        // These two must be assigned before DATETIMEFORMAT below, which lists them among its
        // candidates. A static final cannot be read before it is assigned.
        DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS = fourDigitYear(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM));
        DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS = fourDigitYear(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));

        // Candidates go from date-time forms with seconds to forms without seconds, and finally to
        // date-only forms. A bare date typed into a date-time prompt therefore still parses.
        DATETIMEFORMAT = new FallbackDateFormat(new Format[]{DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM),
                DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
                DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM),
                DateFormat.getDateInstance(DateFormat.SHORT), fourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)),
                DateFormat.getDateInstance(DateFormat.MEDIUM)}, DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS);

        // Medium time comes first, so a time that includes seconds is tried before the short form.
        TIMEFORMAT = new FallbackDateFormat(
                new Format[]{DateFormat.getTimeInstance(DateFormat.MEDIUM), DateFormat.getTimeInstance(DateFormat.SHORT)},
                DateFormat.getTimeInstance(DateFormat.MEDIUM));
    }

    /**
     * Widens a two-digit year in the pattern to four digits, e.g. "M/d/yy" becomes "M/d/yyyy". The
     * given instance itself is changed and returned. Patterns that already hold "yyyy", have no
     * "yy", or belong to a non-SimpleDateFormat are returned as they are.
     */
    static DateFormat fourDigitYear( DateFormat df ) {
        if( df instanceof SimpleDateFormat ) {
            String pa = ((SimpleDateFormat)df).toPattern();
            if( pa.indexOf( "yyyy" ) == -1 ) {
                int idx = pa.indexOf( "yy" );
                if( idx != -1 ) {
                    // Inserts a second "yy" directly before the first, which turns "yy" into
                    // "yyyy".
                    pa = pa.substring( 0, idx ) + "yy" + pa.substring( idx );
                    ((SimpleDateFormat)df).applyPattern( pa );
                }
            }
        }
        return df;
    }

    /**
     * Initializes the global formats
     */
    private static void initFormats() {
        // Every constructor runs this against the shared static instance.
        // NumberFormat.getInstance() allows only 3 fraction digits by default, so without this
        // 1.23456 would be shown as "1.235".
        NUMBERFORMAT.setMaximumFractionDigits( 99 );
        NUMBERFORMAT.setMaximumIntegerDigits( 99 );
    }

    /**
     * Returns the value as string according to the type of the <code>PromptValue</code>
     * 
     * @return the string representation of the value.
     */
    abstract String getValueString();

    /**
     * Returns the value as string according to the type of the <code>PromptValue</code>
     * 
     * @param promptValue PromptValue
     * @return the string representation of the value.
     */
    static String getValueString( PromptValue promptValue ) {
        // A missing value is shown as the localized "none" text rather than failing.
        if( promptValue == null ) {
            return Messages.getMsg( "prompt.none" );
        }
        return promptValue.getValueString();
    }

    /**
     * Returns the value as string to be used as a prompt value for Cystal Reports.
     * 
     * @return A String representing the value, to be used in the prompting dialog.
     */
    public abstract String getStringRepresentation();

    /**
     * Returns the value as new current data type
     * 
     * @return the current value object
     */
    public abstract Object getValue();

    /**
     * Initialize the prompt value
     */
    abstract void initValue();

    /**
     * Initialize the prompt value
     * 
     * @param type PromptValue type numberic or date
     */
    public PromptValue( int type ) {
        // type must be set first because initValue() reads getType(). initValue() runs before any
        // subclass field initializers, so a subclass must not give the field it fills here an
        // initializer, or that value is overwritten.
        this.type = type;
        initValue();
        initFormats();
    }

    /**
     * Defines a new PromptValue
     * 
     * @param desc value description
     * @param type PromptValue type numberic or date
     */
    public PromptValue( String desc, int type ) {
        // This constructor skips initValue(), so the subclass value stays unset until it is
        // assigned.
        this.description = desc;
        this.type = type;
        initFormats();
    }

    /**
     * Produces "value - description" when a description exists, just the description when
     * onlyDescription is set, and just the value when the description is null or empty.
     */
    public String toString() {
        String des = ""; //$NON-NLS-1$
        String value = getValueString();
        if( getDescription() != null && getDescription().length() > 0 ) {
            if( !isOnlyDescription() ) {
                des = value + " - "; //$NON-NLS-1$
            }
            des += getDescription();
        } else {
            des = value;
        }
        return des;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    /**
     * if this method returns true the getValueString-Method does not return a default value but a user defined value given by the
     * setDescription(String text) method
     * 
     * @return onlyDescription if it is true then the value stored separately to the String is not returned by the toString method
     */
    public boolean isOnlyDescription() {
        return onlyDescription;
    }

    /**
     * sets the onlyDescription boolean to the given one. If set to true the getValueString method does not return a defined value but
     * a user defined value given by the setDescription(String text) method
     * 
     * @param b boolean value to set internal onlyDescription
     */
    public void setOnlyDescription( boolean b ) {
        onlyDescription = b;
    }
    
    /**
     * Returns the value typed for SQL generation.
     * 
     * @return the correct type to match the type for generated SQL statements
     */
    public abstract Object getSQLTypedValue();
}
