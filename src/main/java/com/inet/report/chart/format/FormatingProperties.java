package com.inet.report.chart.format;

import com.inet.report.formula.FormulaUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Container for basic formatting properties. The formating properties are:
 * <UL>
 * <LI>The time zone
 * <LI>the locale
 * <LI>the numeral language
 * </UL>
 *
 */
public class FormatingProperties implements Serializable, Cloneable {
    /**
     * Never null after construction: both constructor paths fall back to the JVM defaults.
     */
    private TimeZone    timeZone;
    private Locale      locale;
    /**
     * -1 is the value used by the no-argument constructor.
     */
    private int numeralLanguage = -1;
    
    /**
     * Creates a set of properties initialised with the default time zone and
     * locale.
     *
     */
    public FormatingProperties() {
        this( null, null, -1 );

    }

    /**
     * Creates a set of properties with a given time zone and locale.
     *
     * @param timeZone the time zone. If a null is passed, the default time zone
     *            is taken.
     * @param locale the locale. If a null is passed, the default locale is
     *            taken.
     * @param numeralLanguage the language to use for number characters.
     */
    public FormatingProperties( TimeZone timeZone, Locale locale, int numeralLanguage ) {
        if( timeZone == null ) {
            timeZone = TimeZone.getDefault();
        }
        this.timeZone = timeZone;

        if( locale == null ) {
            locale = Locale.getDefault();
        }
        this.locale = locale;
        this.numeralLanguage = numeralLanguage;
    }

    /**
     * Returns the time zone.
     *
     * @return the time zone.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Returns the locale.
     *
     * @return the locale.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the first day of a week.
     *
     * @return Returns the first day of a week.
     */
    public int getFirstDayOfWeek() {
        // Taken from FormulaUtils and not from the locale or time zone held here.
        return FormulaUtils.getFirstDayOfWeek();
    }

    /**
     * Returns the numeral language.
     * @return the numeral language.
     */
    public int getNumeralLanguage() {
        return numeralLanguage;
    }

    /**
     * Returns a copy of this object.
     *
     * @return a clone.
     */
    @Override
    public Object clone() {
        try{
            // A shallow copy; TimeZone and Locale references are shared with the original.
            return super.clone();
        } catch(CloneNotSupportedException ex){
            // Cannot occur since the class implements Cloneable, but callers that cast the result
            // would receive null.
            return null;
        }
    }
    
    
}
